package com.solritec.golivecast.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;

/**
 * One row of the Telop list: a single title.
 */
public class TelopViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitleView;

    public TelopViewHolder(View itemView) {
        super(itemView);
        mTitleView = itemView.findViewById(R.id.telop_item_textView);
    }
}
