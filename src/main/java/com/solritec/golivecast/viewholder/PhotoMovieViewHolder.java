/*
 * Looks up the cell's thumbnail and text views once, when the holder is built, so the adapter
 * fills them on every bind without searching the layout again.
 */
package com.solritec.golivecast.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;

/**
 * One cell of the photo/movie grid: a thumbnail and the movie's duration.
 */
public class PhotoMovieViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitleView;
    public ImageView mThumbnailView;

    public PhotoMovieViewHolder(View itemView) {
        super(itemView);
        mThumbnailView = itemView.findViewById(R.id.thumbnailgrid_imageView);
        mTitleView = itemView.findViewById(R.id.thumbnailgrid_textView);
    }
}
