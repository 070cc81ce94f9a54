/*
 * Shows music titles in a RecyclerView with one highlighted row. Each tap records the tapped row's
 * current adapter position and hands the tapped MusicListItem to the registered listener. It then
 * has the previous and new rows rebound so the highlight moves.
 */
package com.solritec.golivecast.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.R;
import com.solritec.golivecast.listitem.MusicListItem;
import com.solritec.golivecast.viewholder.MusicViewHolder;

import java.util.List;

/**
 * <p>Musicを一覧表示するためのViewHolderアダプタ。</p>
 *
 */
public class MusicRecycleViewAdapter extends RecyclerView.Adapter<MusicViewHolder> {
    private List<MusicListItem> mMusicList;
    /**
     * -1 until the first tap; afterwards the adapter position last tapped.
     */
    private int mSelectedRowIndex = -1;
    private OnRecyclerClickListener mListener;

    public MusicRecycleViewAdapter(List<MusicListItem> musicList) {
        mMusicList = musicList;
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_item,
                parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        // The item is captured here, so the click handler reports the item bound to this holder.
        final MusicListItem item = mMusicList.get(position);

        holder.mTitleView.setText(item.mTitle);
        // Setting either drawable on every bind keeps reused holders from showing a stale
        // highlight.
        if (mSelectedRowIndex == position)
            holder.mTitleView.setBackgroundResource(R.drawable.stroke_selectedbackground);
        else
            holder.mTitleView.setBackgroundResource(R.drawable.stroke_background);
        holder.mTitleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Skipped while nothing is selected, so there is no row -1 to refresh.
                if (mSelectedRowIndex >= 0)
                    notifyItemChanged(mSelectedRowIndex);
                mSelectedRowIndex = holder.getAdapterPosition();
                if (mListener != null)
                    mListener.onClickListener(item);
                notifyItemChanged(mSelectedRowIndex);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMusicList.size();
    }

    public void setOnItemClickListener(OnRecyclerClickListener listener) {
        mListener = listener;
    }
}
