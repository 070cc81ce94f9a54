package com.solritec.golivecast.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;

/**
 * One row of the LiveSet list: a single title.
 */
public class LiveSetViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitleView;

    public LiveSetViewHolder(View itemView) {
        super(itemView);
        mTitleView = itemView.findViewById(R.id.liveset_item_textView);
    }
}
