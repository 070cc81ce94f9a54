package com.solritec.golivecast.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;

/**
 * One row of the Music list: a single title.
 */
public class MusicViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitleView;

    public MusicViewHolder(View itemView) {
        super(itemView);
        mTitleView = itemView.findViewById(R.id.music_item_textView);
    }
}
