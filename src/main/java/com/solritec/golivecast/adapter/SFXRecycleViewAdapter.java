/*
 * Lists SFX item titles and tracks a single selected row. A tap updates mSelectedRowIndex and
 * notifies the listener with the bound item. It then calls notifyItemChanged on the previous and
 * new positions so onBindViewHolder repaints both with the right background.
 */
package com.solritec.golivecast.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;
import com.solritec.golivecast.listitem.SFXListItem;
import com.solritec.golivecast.viewholder.SFXViewHolder;

import java.util.List;

/**
 * <p>SFX(効果音)を一覧表示するためのViewHolderアダプタ</p>
 *
 */
public class SFXRecycleViewAdapter extends RecyclerView.Adapter<SFXViewHolder> {
    private List<SFXListItem> mSFXList;
    /**
     * Index of the outlined row, or -1 before any tap.
     */
    private int mSelectedRowIndex = -1;
    private OnRecyclerClickListener mListener;

    public SFXRecycleViewAdapter(List<SFXListItem> sfxList) {
        mSFXList = sfxList;
    }

    @Override
    public SFXViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sfx_item,
                parent, false);
        return new SFXViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SFXViewHolder holder, int position) {
        final SFXListItem item = mSFXList.get(position);

        holder.mTitleView.setText(item.mTitle);
        // Repainted on every bind because holders are reused across positions.
        if (mSelectedRowIndex == position)
            holder.mTitleView.setBackgroundResource(R.drawable.stroke_selectedbackground);
        else
            holder.mTitleView.setBackgroundResource(R.drawable.stroke_background);
        holder.mTitleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The old row must be refreshed here, before the index changes, or it would keep
                // its outline.
                if (mSelectedRowIndex >= 0)
                    notifyItemChanged(mSelectedRowIndex);
                mSelectedRowIndex = holder.getAdapterPosition();
                if (mListener != null)
                    mListener.onClickListener(item);
                // Rebinding the new row applies the selected drawable, since its position now
                // equals the index.
                notifyItemChanged(mSelectedRowIndex);
            }
        });
    }

    @Override
    public int getItemCount() { return mSFXList.size(); }

    public void setOnItemClickListener(OnRecyclerClickListener listener) {
        mListener = listener;
    }
}
