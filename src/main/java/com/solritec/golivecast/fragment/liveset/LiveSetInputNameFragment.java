/*
 * Edits the title of one LiveSetInfo. SetTargetLiveSetInfo and SetOwnerFragment must be called
 * before the view is created, because onViewCreated reads the title and onPause writes it back and
 * notifies the owner. Each pause commits the current text: an empty field becomes "New LiveSet",
 * the manager's SetName runs, and the owning list saves and refreshes.
 */
package com.solritec.golivecast.fragment.liveset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.LiveSet.LiveSetInfo;
import com.solritec.golivecast.R;

public class LiveSetInputNameFragment extends Fragment {
	private EditText mNameEditText;
	private LiveSetInfo mTargetLiveSetInfo;
	private LiveSetFragment mOwnerFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_set_input_name, container, false);
    }
    public void SetOwnerFragment(LiveSetFragment ownerFragment)
    {
    	mOwnerFragment = ownerFragment;
    }
    public void SetTargetLiveSetInfo(LiveSetInfo liveSetInfo)
    {
    	mTargetLiveSetInfo = liveSetInfo;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String name = "";
        // A null title shows as an empty field rather than the text "null".
        if(mTargetLiveSetInfo.mTitle != null)
        {
        	name = mTargetLiveSetInfo.mTitle;
        }
        mNameEditText = view.findViewById(R.id.livesetname_editText);
        mNameEditText.setText(name);
    }
    @Override
    public void onPause() {
        super.onPause();   
        String name = mNameEditText.getText().toString();
        // An empty field falls back to the same default title used when the set was created.
        if(name.length() <= 0)
        {
        	name = "New LiveSet";
        }
        // The object's title is set first, so both SetName and the owner's save see the new name.
        mTargetLiveSetInfo.mTitle = name;
    	BroadcastActivity.gBroadcastActivity.GetLiveSetManager().SetName(mTargetLiveSetInfo);
    	mOwnerFragment.OnNotify_ChangedName();
    	// Called on every pause, after the name is committed.
    	BroadcastActivity.gBroadcastActivity.hideSystemUI();
    }
}
