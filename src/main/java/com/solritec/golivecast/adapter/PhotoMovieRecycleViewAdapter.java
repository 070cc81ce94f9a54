/*
 * Fills a grid of thumbnails, each with an optional duration text. Taps on a thumbnail pass its
 * item to the listener. No selection state is kept, so nothing is redrawn on tap.
 */
package com.solritec.golivecast.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;
import com.solritec.golivecast.listitem.PhotoMovieListItem;
import com.solritec.golivecast.viewholder.PhotoMovieViewHolder;

import java.util.List;

/**
 * <p>動画のサムネイルを一覧表示するためのViewHolderアダプタ</p>
 *
 */
public class PhotoMovieRecycleViewAdapter extends RecyclerView.Adapter<PhotoMovieViewHolder> {
    private List<PhotoMovieListItem> mPhotoMovieList;
    /**
     * Set through setOnItemClickListener; null until then.
     */
    private OnRecyclerClickListener mListener;

    public PhotoMovieRecycleViewAdapter(List<PhotoMovieListItem> photomovieList) {
        mPhotoMovieList = photomovieList;
    }

    @Override
    public PhotoMovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.imagethumbnailgrid_items,
               parent, false);
        return new PhotoMovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoMovieViewHolder holder, int position) {
        final PhotoMovieListItem item = mPhotoMovieList.get(position);

        // A missing duration clears the text, so a recycled holder does not keep the previous
        // item's value.
        if (item.mDuration != null)
            holder.mTitleView.setText(item.mDuration);
        else
            holder.mTitleView.setText("");
        holder.mThumbnailView.setImageBitmap(item.mBitmap);
        // Only the image receives clicks; the duration text has no handler.
        holder.mThumbnailView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With no listener registered, taps are ignored.
                if (mListener != null)
                    mListener.onClickListener(item);
            }
        });
    }

    @Override
    public int getItemCount() { return mPhotoMovieList.size(); }

    public void setOnItemClickListener(OnRecyclerClickListener listener) {
        mListener = listener;
    }
}
