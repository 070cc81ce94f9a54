/*
 * Shows the live sets held by the activity's LiveSetManager as a list and lets the user select,
 * create, reorder and delete them. Tapping a row hands that LiveSetInfo to the activity through
 * CloseLiveSetFragment. The create button first adds a set to the manager, then opens a child
 * fragment to name it, and that child calls OnNotify_ChangedName when it pauses. Drags and right
 * swipes change the manager, save it, and only then notify the adapter, so adapter positions are
 * used directly as manager indices.
 */
package com.solritec.golivecast.fragment.liveset;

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
import com.solritec.golivecast.LiveSet.LiveSetInfo;
import com.solritec.golivecast.LiveSet.LiveSetManager;
import com.solritec.golivecast.R;
import com.solritec.golivecast.adapter.LiveSetRecycleViewAdapter;
import com.solritec.golivecast.adapter.OnRecyclerClickListener;

public class LiveSetFragment extends Fragment {
	/**
	 * Read by GetSharedInstance; it is not set anywhere in this class.
	 */
	private static LiveSetFragment gLiveSetFragment = null;
	
	private RecyclerView mRecyclerView;
    private LiveSetRecycleViewAdapter mAdapter;
    private Button mCreateButton;
	
    /**
     * Returns gLiveSetFragment when it is set; otherwise it builds a new fragment, which is not
     * stored, so each call made while the field is null returns a different object.
     */
    public static LiveSetFragment GetSharedInstance()
	{
		if (gLiveSetFragment == null)
		{
			return new LiveSetFragment();
		}
		return gLiveSetFragment;
	}
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_set, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mRecyclerView = view.findViewById(R.id.liveset_recyclerview);
        // The activity's static instance serves as the context here, and also below for the
        // manager and resources.
        LinearLayoutManager layoutManager = new LinearLayoutManager(BroadcastActivity.gBroadcastActivity);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter is built on the manager's live-set array, and MoveData and RemoveAtIndex
        // treat adapter positions as indices into that same manager.
        mAdapter = new LiveSetRecycleViewAdapter(BroadcastActivity.gBroadcastActivity.GetLiveSetManager().GetLiveSetArray());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new OnRecyclerClickListener() {
            @Override
            public void onClickListener(Object object) {
            	// The adapter hands back a plain Object, which is cast to LiveSetInfo before the
            	// activity is notified.
            	OnNotify_SelectedItem((LiveSetInfo)object);
            }
        });
        mCreateButton = view.findViewById(R.id.newliveset_button);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				// The set is added to the manager under the default title before any name is
				// entered; the naming fragment falls back to the same title when the field is left
				// empty.
				final LiveSetInfo newLiveSetInfo = BroadcastActivity.gBroadcastActivity.GetLiveSetManager().NewLiveSet("New LiveSet");
        		LiveSetInputNameFragment fragment = new LiveSetInputNameFragment();
        		fragment.SetTargetLiveSetInfo(newLiveSetInfo);
        		// Gives the child a way back to this fragment, so its onPause can make the list
        		// save and refresh.
        		fragment.SetOwnerFragment(LiveSetFragment.this);
        		FragmentManager         manager = getChildFragmentManager();
        		FragmentTransaction     tx = manager.beginTransaction();
        		tx.replace(R.id.liveset_baselayout, fragment);
        		// With the back stack entry, Back pops the naming fragment, and its onPause then
        		// writes the name.
        		tx.addToBackStack(null);
        		tx.commit();
			}
        });
    
        // Drag up/down to reorder, swipe right to delete
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder destViewHolder) {
            	int fromPos = fromViewHolder.getAdapterPosition();
                int toPos = destViewHolder.getAdapterPosition();
                // Rows of different view types are not swapped, so the data and the adapter stay
                // unchanged.
                if(fromViewHolder.getItemViewType() != destViewHolder.getItemViewType()){return true;}
                // The data moves first and the adapter is told afterwards; for example, fromPos 3
                // and toPos 2 moves manager item 3 to index 2, saves, and then animates row 3 into
                // slot 2.
                MoveData(fromPos, toPos);
            	mAdapter.notifyItemMoved(fromPos, toPos);
            	return true;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int currentPos = viewHolder.getAdapterPosition();
            	// The manager entry is removed and saved before notifyItemRemoved, so the adapter
            	// already sees the shorter list when it updates.
            	RemoveAtIndex(currentPos);
                mAdapter.notifyItemRemoved(currentPos);
            }
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipes get the painted background, and only right swipes are enabled, so
                // dX > 0 is the visible case.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;
                    Paint paint = new Paint();
                    if (dX > 0){
                        // Red background with a delete icon behind the swiped item
                        paint.setARGB(255, 255, 0, 0);
                        // Fills from the item's left edge out to dX, the strip uncovered as the
                        // row slides right.
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX,itemView.getBottom(), paint);
                        Bitmap bm = BitmapFactory.decodeResource(BroadcastActivity.gBroadcastActivity.getResources(), R.drawable.ic_action_delete);
                        // The icon sits at the item's left edge; with dY 0 it is drawn 12 pixels
                        // below the item's top.
                        c.drawBitmap(bm, itemView.getLeft(), itemView.getTop()+(24-dY)/2, paint);                    
                    }
                }
                // Swiped and dragged items alike are moved with the finger here.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }).attachToRecyclerView(mRecyclerView);

    }
    /**
     * Saves the manager, then rebinds every row, because the renamed set can be any row of the
     * list.
     */
    public void OnNotify_ChangedName()
    {
    	BroadcastActivity.gBroadcastActivity.GetLiveSetManager().Save();
        mAdapter.notifyDataSetChanged();
    }
    private void OnNotify_SelectedItem(LiveSetInfo liveSetInfo)
    {
    	// The activity receives the chosen set together with this fragment and handles closing it.
    	BroadcastActivity.gBroadcastActivity.CloseLiveSetFragment(this, liveSetInfo);
    }
    private void MoveData(int fromPosition, int toPosition)
    {
    	// Every reorder is saved at once, so the stored order follows each drag step.
    	LiveSetManager liveSetManager = BroadcastActivity.gBroadcastActivity.GetLiveSetManager();
    	liveSetManager.MoveLiveSetFrom(fromPosition, toPosition);
    	liveSetManager.Save();
    }
    private void RemoveAtIndex(int index)
    {
    	// The deletion is saved right away and is not kept anywhere for undo.
    	LiveSetManager liveSetManager = BroadcastActivity.gBroadcastActivity.GetLiveSetManager();
    	liveSetManager.RemoveLiveSetAtIndex(index);
    	liveSetManager.Save();
    }
}
