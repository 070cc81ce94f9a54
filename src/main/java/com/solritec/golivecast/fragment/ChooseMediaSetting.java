/*
 * Popup list from which the user picks a kind of media for a pad: photo/movie, text, sound effect
 * or music. A tap on a row is turned into a GoLiveMediaItem type and passed to the owning
 * PadSetting. A tap on the background view asks the owner to hide this popup. The owner must be
 * set with setOwner; without it, both kinds of tap do nothing.
 */
package com.solritec.golivecast.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.adapter.TitleImageArrayAdapter;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.listitem.TitleImageListItem;

import java.util.ArrayList;
import java.util.List;

public class ChooseMediaSetting extends Fragment {
    private final String LOG_TAG = "ChooseMediaSetting";

    /**
     * Receives the selection and hide requests. It is a plain field, so it is null again if the
     * system re-creates the fragment through its no-argument constructor.
     */
    private PadSetting mOwner;
    private View mBGView;
    private ListView mListView;

    public ChooseMediaSetting() {
        super();
    }
    public void setOwner(PadSetting owner) { mOwner = owner; }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_choose_media_setting, group, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap on the background view asks the owner to hide the popup.
        mBGView = view.findViewById(R.id.bg_view);
        mBGView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( mOwner != null ) mOwner.OnNotify_HideChooseMediaSetting();
            }
        });
        mListView = view.findViewById(R.id.choosemedialistview);

        Resources res = getResources();
        List<TitleImageListItem> list = new ArrayList<TitleImageListItem>();
        // The row order here must match the position switch in onItemClickListener.
        list.add(new TitleImageListItem(R.drawable.padaasign_photo_movie, res.getString(R.string.choosemediasetting_photomovie)));
        list.add(new TitleImageListItem(R.drawable.padaasign_text, res.getString(R.string.choosemediasetting_text)));
        list.add(new TitleImageListItem(R.drawable.padaasign_sound_effects, res.getString(R.string.choosemediasetting_soundeffect)));
        list.add(new TitleImageListItem(R.drawable.padaasign_music, res.getString(R.string.choosemediasetting_music)));
        TitleImageArrayAdapter adapter = new TitleImageArrayAdapter(BroadcastActivity.gBroadcastActivity, R.layout.imagetitle_item, list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(onItemClickListener);
    }

    // Maps the list position to the pad assign type
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 (photo/movie) yields type 0, which has no named constant, and any
            // position past 3 also falls through with 0. For example, tapping the third row
            // (position 2) sends GoLiveMediaType_SFX.
            int type = 0;
            switch( position ) {
                case 0: type = 0; break;
                case 1: type = GoLiveMediaItem.GoLiveMediaType_Text; break;
                case 2: type = GoLiveMediaItem.GoLiveMediaType_SFX; break;
                case 3: type = GoLiveMediaItem.GoLiveMediaType_Music; break;
            }
            if( mOwner != null ) {
                mOwner.OnNotify_ChooseMediaSettingSelected(type);
            }
        }
    };
}
