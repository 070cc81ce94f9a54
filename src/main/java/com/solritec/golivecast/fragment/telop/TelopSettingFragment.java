/*
 * Shows the telop files found in the telop directory as a swipeable RecyclerView list and opens a
 * TelopLayoutFragment child editor, either for a new item or for a tapped one. SearchTelopFolder
 * clears and refills the one mFileList object the adapter was given, so notifyDataSetChanged after
 * it refreshes the view. The editor reports back through OnNotify_CancelLayoutSetting or
 * OnNotify_DoneLayoutSetting. The done path copies the result into mTargetMediaItem, which
 * SetParameter must set first, and passes it to BroadcastActivity.
 */
package com.solritec.golivecast.fragment.telop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.adapter.OnRecyclerClickListener;
import com.solritec.golivecast.adapter.TelopRecycleViewAdapter;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.listitem.TelopListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TelopSettingFragment extends Fragment {
    /**
     * Entries shown by the adapter. This fragment owns their bitmaps and recycles them through
     * FreeItemList. The list object is created once, then only cleared and refilled.
     */
    private List<TelopListItem> mFileList;
    private Button mNewButton;
    private RecyclerView mRecyclerView;

    private TelopRecycleViewAdapter mAdapter;

    /**
     * Set by SetParameter and overwritten with the editor's result in OnNotify_DoneLayoutSetting,
     * so it must be set before an edit finishes.
     */
    private GoLiveMediaItem mTargetMediaItem;

    public void SetParameter(GoLiveMediaItem item){
        mTargetMediaItem = item;
    }

    /**
     * Recycles every item's bitmap, then empties the list. It does nothing before the first
     * SearchTelopFolder call has created the list.
     */
    private void FreeItemList(){
        if(mFileList == null)return;
        for(int i=0;i<mFileList.size();i++){
            mFileList.get(i).release();
        }
        mFileList.clear();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Bitmaps are freed on every pause, and the list stays empty until SearchTelopFolder fills
        // it again in onResume.
        FreeItemList();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilds the list that onPause emptied by reloading every file from disk.
        SearchTelopFolder();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_telop_setting,container,false);
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNewButton = view.findViewById(R.id.telop_new_button);
        mNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the editor with the text NEW and a null file, as opposed to a tapped
                // entry, which passes its source file.
                GoLiveMediaItem newItem = new GoLiveMediaItem();
                newItem.AssignTelop("NEW");
                OpenTelopLayout(newItem, null);
            }
        });

        // Must run before the adapter is built so that mFileList is non-null when it is handed
        // over. Together with onResume, this scans the folder twice on first display.
        SearchTelopFolder();

        mRecyclerView = view.findViewById(R.id.telop_recyclerview);
        LinearLayoutManager  layoutManager = new LinearLayoutManager(BroadcastActivity.gBroadcastActivity);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);

        TelopRecycleViewAdapter adapter = new TelopRecycleViewAdapter(mFileList);
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnRecyclerClickListener() {
            @Override
            public void onClickListener(Object object) {
                OnNotify_SelectedItem((TelopListItem) object);
            }
        });

        // The callback sets no drag flags and only RIGHT as the swipe direction, so items can be
        // swiped right to delete but never dragged.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The position is read before removal. RemoveAtIndex deletes the file and the
                // entry, and then the adapter is told that this same position is gone.
                int position = viewHolder.getAdapterPosition();
                RemoveAtIndex(position);
                adapter.notifyItemRemoved(position);
            }

            // Draw Background.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView =viewHolder.itemView;
                    Paint paint = new Paint();
                    // dX is the rightward offset. A red strip from the item's left edge to dX
                    // fills the uncovered area, with the delete icon at its left. For example,
                    // with dY 0 the icon's top sits (24 - 0) / 2 = 12 px below the item top.
                    if(dX > 0){
                        paint.setARGB(255,255,0,0);
                        c.drawRect(itemView.getLeft(),itemView.getTop(),dX,itemView.getBottom(),paint);
                        Bitmap bitmap = BitmapFactory.decodeResource(BroadcastActivity.gBroadcastActivity.getResources(), R.drawable.ic_action_delete);
                        c.drawBitmap(bitmap, itemView.getLeft(), itemView.getTop() + (24.0f - dY)/2, paint);
                    }

                    // Lets the base class apply the swipe offset to the item view.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // Reordering is not supported, so no move is ever reported.
                return false;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Removes the editor child fragment and shows the list and the New button again, which
     * OpenTelopLayout had hidden.
     */
    public void OnNotify_CancelLayoutSetting(TelopLayoutFragment telopLayoutFragment){
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(telopLayoutFragment);
        fragmentTransaction.commit();

        mNewButton.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    public void OnNotify_DoneLayoutSetting(TelopLayoutFragment telopLayoutFragment,GoLiveMediaItem goLiveMediaItem){
        // Rescans the folder so the list matches the files on disk after editing.
        SearchTelopFolder();
        mAdapter.notifyDataSetChanged();
        // mTargetMediaItem receives the edited values and a fresh thumbnail. Only then is the
        // editor closed and BroadcastActivity notified with the item.
        mTargetMediaItem.Copy(goLiveMediaItem);
        mTargetMediaItem.CreateThumbnailImage();
        OnNotify_CancelLayoutSetting(telopLayoutFragment);

        BroadcastActivity.gBroadcastActivity.OnNotify_DoneMediaSetting(this, mTargetMediaItem);

    }


    /**
     * Builds an editor item from the tapped entry. The bitmap is copied because the entry's own
     * bitmap is recycled on the next pause or rescan, which would leave the editor holding a
     * recycled image.
     */
    private void OnNotify_SelectedItem(TelopListItem item){

        GoLiveMediaItem goLiveMediaItem = new GoLiveMediaItem();
        goLiveMediaItem.AssignTelop(item.mTelopText);
        goLiveMediaItem.SetTelopImage(item.mBitmap.copy(item.mBitmap.getConfig(), item.mBitmap.isMutable()));
        goLiveMediaItem.SetTelopColor(item.mTextColor);
        goLiveMediaItem.SetTelopFontSize(item.mTextFontSize);
        goLiveMediaItem.SetTelopHAlign(item.mTextHLayoutType);
        goLiveMediaItem.SetTelopVAlign(item.mTextVLayoutType);
        goLiveMediaItem.SetTelopBGMode(item.mTextBGMode);
        OpenTelopLayout(goLiveMediaItem, item.mFile);
    }

    /**
     * Deletes the backing file, recycles the bitmap, then drops the entry. The caller notifies the
     * adapter.
     */
    private void RemoveAtIndex(int index) {
        TelopListItem item = mFileList.get(index);
        item.mFile.delete();
        item.release();

        mFileList.remove(index);
    }

    /**
     * Hides the list and the button, then places a new TelopLayoutFragment, owned by this
     * fragment, into telop_layout_child_fragment. The file is null for a new telop and the source
     * file for an existing one. The transaction goes on the back stack.
     */
    private void OpenTelopLayout(GoLiveMediaItem goLiveMediaItem, File file){

        mNewButton.setVisibility(View.INVISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        TelopLayoutFragment newFragment = new TelopLayoutFragment();
        newFragment.SetOwner(this);
        newFragment.SetTargetMediaItem(goLiveMediaItem, file);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.telop_layout_child_fragment, newFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Reloads every regular file in the telop directory as a TelopListItem and keeps its File so a
     * swipe can delete it. Subdirectories are skipped. Files that Load returns null for are
     * deleted after the scan. listFiles gives null when the directory is missing or unreadable,
     * leaving the list empty, and its order is not guaranteed.
     */
    private void SearchTelopFolder(){
        List<File> deleteFileList = new ArrayList<File>();
        FreeItemList();
        if(mFileList == null) {
            mFileList = new ArrayList<TelopListItem>();
        }

        File telopDir = OpeningActivity.gOpeningActivity.GetTelopDir();
        File[] telopFiles = telopDir.listFiles();
        if(telopFiles != null) {
            for (int i = 0; i < telopFiles.length; i++) {
                if (telopFiles[i].isFile()) {
                    TelopListItem item = TelopListItem.Load(OpeningActivity.gOpeningActivity, telopFiles[i].getAbsolutePath());
                    if (item != null) {
                        item.mFile = telopFiles[i];
                        mFileList.add(item);
                    } else {
                        deleteFileList.add(telopFiles[i]);
                    }
                }
            }
        }

        for(int i=0;i<deleteFileList.size();i++){
            deleteFileList.get(i).delete();
        }
    }

}
