package com.solritec.golivecast.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;

/**
 * One row of the SFX list: a single title.
 */
public class SFXViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitleView;

    public SFXViewHolder(View itemView) {
        super(itemView);
        mTitleView = itemView.findViewById(R.id.sfx_item_textView);
    }
}
