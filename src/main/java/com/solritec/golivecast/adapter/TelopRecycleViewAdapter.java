/*
 * Lists telop titles as clickable rows without any selection highlight. A tap only forwards the
 * item bound to that row to the registered listener, which decides what happens next.
 */
package com.solritec.golivecast.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;
import com.solritec.golivecast.listitem.TelopListItem;
import com.solritec.golivecast.viewholder.TelopViewHolder;

import java.util.List;

/**
 * <p>Telopを一覧表示するためのViewHolderアダプタ</p>
 *
 */

public class TelopRecycleViewAdapter extends RecyclerView.Adapter<TelopViewHolder> {
    private List<TelopListItem> mTelopList;
    private OnRecyclerClickListener mListener;

    public TelopRecycleViewAdapter(List<TelopListItem> telopList) {
        mTelopList = telopList;
    }

    @Override
    public TelopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.telop_item,
                parent, false);
        return new TelopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TelopViewHolder holder, int position) {
        // Captured once per bind; a holder rebound to another position gets a new click handler
        // with the new item.
        final TelopListItem item = mTelopList.get(position);

        holder.mTitleView.setText(item.mTitle);
        holder.mTitleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Taps made before a listener is set do nothing.
                if (mListener != null)
                    mListener.onClickListener(item);
            }
        });
    }

    @Override
    public int getItemCount() { return mTelopList.size(); }

    /**
     * Can be called after rows are bound, because the handlers read mListener at tap time.
     */
    public void setOnItemClickListener(OnRecyclerClickListener listener) {
        mListener = listener;
    }
}
