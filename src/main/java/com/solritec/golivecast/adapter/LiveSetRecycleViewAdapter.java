/*
 * Lists live set titles as tappable rows and keeps one row selected. Binding outlines the row
 * whose position matches mSelectedRowIndex. A tap moves that index, passes the tapped item to the
 * listener, and rebinds the old and new rows so only one stays outlined.
 */
package com.solritec.golivecast.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.LiveSet.LiveSetInfo;
import com.solritec.golivecast.R;
import com.solritec.golivecast.viewholder.LiveSetViewHolder;

import java.util.List;

/**
 * <p>Live Setを一覧表示するためのViewHolderアダプタ</p>
 *
 */

public class LiveSetRecycleViewAdapter extends RecyclerView.Adapter<LiveSetViewHolder> {
    private List<LiveSetInfo> mLiveSetList;
    /**
     * Position of the outlined row; -1 means nothing is selected.
     */
    private int mSelectedRowIndex = -1;
    private OnRecyclerClickListener mListener;

    public LiveSetRecycleViewAdapter(List<LiveSetInfo> liveSetList) {
        mLiveSetList = liveSetList;
    }

    @Override
    public LiveSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_liveset_item,
                parent, false);
        return new LiveSetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LiveSetViewHolder holder, int position) {
        final LiveSetInfo item = mLiveSetList.get(position);

        holder.mTitleView.setText(item.mTitle);
        // Both branches set a background because a recycled holder may still show the outline of
        // an earlier row.
        if (mSelectedRowIndex == position)
            holder.mTitleView.setBackgroundResource(R.drawable.stroke_selectedbackground);
        else
            holder.mTitleView.setBackgroundResource(R.drawable.stroke_background);
        holder.mTitleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moving from row 2 to row 5 rebinds row 2 plain first, then row 5 outlined.
                if (mSelectedRowIndex >= 0)
                    notifyItemChanged(mSelectedRowIndex);
                // Taken at tap time, not from the bound position, because rows may have moved
                // since binding.
                mSelectedRowIndex = holder.getAdapterPosition();
                if (mListener != null)
                    mListener.onClickListener(item);
                notifyItemChanged(mSelectedRowIndex);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLiveSetList.size();
    }

    public void setOnItemClickListener(OnRecyclerClickListener listener) {
        mListener = listener;
    }
}
