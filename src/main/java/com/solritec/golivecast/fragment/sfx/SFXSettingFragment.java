/*
 * Lets the user pick a sound effect for a media item from the files in the SFX folder, preview it,
 * set its volume and save the choice. SetParameter copies the item's path, title and volume into
 * working fields. List taps replace the path and title and play a preview, and a child volume
 * fragment returns a new volume through OnNotify_DoneSFXVolumeSetting. The done button writes all
 * three back onto the item. The folder is scanned when the view is built and again in each
 * onResume, while onPause releases the preview player and empties the list.
 */
package com.solritec.golivecast.fragment.sfx;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.adapter.OnRecyclerClickListener;
import com.solritec.golivecast.adapter.SFXRecycleViewAdapter;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.listitem.SFXListItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SFXSettingFragment extends Fragment {
    private RecyclerView mRecyclerView;
    /**
     * Created once and afterwards only cleared and refilled, because the adapter keeps this same
     * list reference; replacing the list would leave the adapter showing the old one.
     */
    private List<SFXListItem> mFileList;
    private SFXRecycleViewAdapter mAdapter;
    private Button mVolumeButton;
    private Button mDoneButton;

    /**
     * Working copies of the item's settings, held until the done button writes them back;
     * mSelectedPath is an empty string when the item has no media Uri.
     */
    private float mVolume;
    private String mTitle;
    private String mSelectedPath;
    private GoLiveMediaItem mTargetMediaItem;

    private SoundPool mSoundPool;
    /**
     * Sample ID of the loaded preview, with 0 meaning nothing is loaded; the stop and unload paths
     * test it and reset it, and onPause resets it after releasing the pool.
     */
    private int mPreviewPlayerID;
    private int mPreviewStreamID;

    /**
     * Must be called before the view's buttons are used, since the volume and done handlers read
     * the fields it fills and the done handler writes to targetItem.
     */
    public void SetParameter( GoLiveMediaItem targetItem )
    {
        mTargetMediaItem = targetItem;
        if( targetItem.GetMediaUri() != null ) {
            mSelectedPath = targetItem.GetMediaUri().getPath();
        } else {
            mSelectedPath = "";
        }
        mTitle = targetItem.GetMediaTitle();
        mVolume = targetItem.GetVolume();
    }

    /**
     * Stops the preview stream and frees its sample; with ID 0 it does nothing, which also covers
     * a pool that was never created.
     */
    private void StopPreview()
    {
        if( mPreviewPlayerID != 0 ) {
            mSoundPool.stop( mPreviewStreamID );
            mSoundPool.unload( mPreviewPlayerID );
            mPreviewPlayerID = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sfxsetting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById( R.id.sfx_recyclerview );
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BroadcastActivity.gBroadcastActivity );
        mRecyclerView.setHasFixedSize( true );
        mRecyclerView.setLayoutManager( linearLayoutManager );

        // A listing failure is rethrown as an unchecked exception instead of being handled here.
        try {
            SearchSFXFolder( BroadcastActivity.gBroadcastActivity );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        mAdapter = new SFXRecycleViewAdapter( mFileList );
        mRecyclerView.setAdapter( mAdapter );
        mAdapter.setOnItemClickListener( new OnRecyclerClickListener(){
            @Override
            public void onClickListener(Object boundObject)
            {
                OnNotify_SelectedItem((SFXListItem)boundObject );
            }
        } );

        SFXSettingFragment selffragment = this;
        mVolumeButton = view.findViewById( R.id.volume_button );
        mVolumeButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View view )
            {
                // Both buttons stay hidden while the volume child is shown;
                // OnNotify_DoneSFXVolumeSetting makes them visible again.
                mVolumeButton.setVisibility( View.INVISIBLE );
                mDoneButton.setVisibility( View.INVISIBLE );

                // Stopped first so this fragment's preview does not play on top of the child's own
                // preview.
                StopPreview();

                SFXVolumeSettingFragment volumeSettingFragment = new SFXVolumeSettingFragment();
                volumeSettingFragment.SetOwner( selffragment );

                // The child reads the current volume and path from these arguments and writes the
                // new volume back into the same bundle before notifying this fragment.
                Bundle args = new Bundle();
                args.putFloat( "volume", mVolume );
                args.putString( "path", mSelectedPath );
                volumeSettingFragment.setArguments( args );

                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace( R.id.child_fragment, volumeSettingFragment );
                transaction.addToBackStack( null );
                transaction.commit();
            }
        } );

        mDoneButton = view.findViewById( R.id.sfx_done_button );
        mDoneButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View view )
            {
                // The pad function is called on the item before its SFX, title and volume are
                // replaced; the thumbnail is then built from the new values, and the activity is
                // notified last.
                StopPreview();
                BroadcastActivity.gBroadcastActivity.ExecPadFunction( mTargetMediaItem, false );
                mTargetMediaItem.AssignSFX( Uri.fromFile( new File( mSelectedPath ) ) );
                mTargetMediaItem.SetMediaTitle( mTitle );
                mTargetMediaItem.SetVolume( mVolume );
                mTargetMediaItem.CreateThumbnailImage();
                BroadcastActivity.gBroadcastActivity.OnNotify_DoneMediaSetting( selffragment, mTargetMediaItem );
            }
        } );
    }

    public void OnNotify_DoneSFXVolumeSetting(Fragment removeTarget )
    {
        // The child stored its final volume in its own arguments bundle, so the volume is read
        // back here before the child is removed.
        mVolume = removeTarget.getArguments().getFloat("volume");

        FragmentManager childManager = getChildFragmentManager();
        childManager.beginTransaction()
                .remove( removeTarget )
                .commit();

        mVolumeButton.setVisibility( View.VISIBLE );
        mDoneButton.setVisibility( View.VISIBLE );
    }

    private void OnNotify_SelectedItem( SFXListItem selectedItem )
    {
        // Only the path and title change on selection; the volume stays as last set, and the
        // preview plays at that volume.
        mSelectedPath = selectedItem.mFile.getAbsolutePath();
        mTitle = selectedItem.mTitle;
        SetPreviewAudio();
    }

    private void SetPreviewAudio()
    {
        // The pool is created on first use with room for a single stream.
        if( mSoundPool == null ) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage( AudioAttributes.USAGE_MEDIA)
                    .setContentType( AudioAttributes.CONTENT_TYPE_MUSIC )
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes( audioAttributes )
                    .setMaxStreams( 1 )
                    .build();
            mSoundPool.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener(){
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Loading is asynchronous, so playback starts here at the current mVolume,
                    // with no loop and at normal rate, once the sample has loaded (status 0).
                    if( status == 0 ) mPreviewStreamID = soundPool.play( sampleId, mVolume, mVolume, 0, 0, 1.0f );
                }
            });
        }
        if( mSoundPool != null ) {
            // The previous sample is stopped and unloaded first, so only one preview sample is
            // loaded at a time.
            if( mPreviewPlayerID != 0 ) {
                mSoundPool.stop( mPreviewStreamID );
                mSoundPool.unload( mPreviewPlayerID );
                mPreviewPlayerID = 0;
            }
            if( mSelectedPath != null ) {
                // The returned sample ID is what StopPreview, onPause or the next selection later
                // releases.
                mPreviewPlayerID = mSoundPool.load( mSelectedPath, 1 );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt here because onPause emptied it, and the adapter is notified because
        // its items changed in place.
        try {
            SearchSFXFolder( BroadcastActivity.gBroadcastActivity );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the pool frees every loaded sample, so only the ID needs resetting; the next
        // selection builds a fresh pool.
        if( mSoundPool != null ) {
            mSoundPool.release();
            mSoundPool = null;
            mPreviewPlayerID = 0;
        }
        FreeItemList();
    }

    /**
     * Each item is released before the list is cleared; before the first scan the list is null and
     * this returns at once.
     */
    private void FreeItemList()
    {
        if( mFileList == null ){ return; }

        for( int i = 0 ; i < mFileList.size() ; i++ ) {
            SFXListItem freeItem = mFileList.get( i );
            freeItem.release();
        }
        mFileList.clear();
    }

    private void SearchSFXFolder(Context context) throws IOException
    {
        // Old items are released first so a rescan does not duplicate entries.
        FreeItemList();

        if( mFileList == null ) {
            mFileList = new ArrayList<>();
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Resources resources = getResources();

        File sfxdir = OpeningActivity.gOpeningActivity.GetSFXDir();
        File[] listfile = sfxdir.listFiles();
        if( listfile != null ) {
            String displayName;
            SFXListItem item;
            // Only regular files are listed, in the order listFiles returns them; a null listing
            // leaves the list empty.
            for (int index = 0; index < listfile.length; index++) {
                if( ! listfile[index].isFile() ){ continue; }

                item = new SFXListItem();
                item.mFile = listfile[ index ];
                item.mUri = Uri.fromFile( listfile[ index ] );
                mFileList.add( item );

                // Display name comes from a string resource named after the file, falling back to the file name
                int id = resources.getIdentifier( listfile[index].getName(), "string", OpeningActivity.gOpeningActivity.getPackageName());
                // getIdentifier gives 0 when no string resource has the file's name, and an empty
                // resource string also falls back, so a file with no matching resource shows its
                // plain file name.
                displayName = ( id != 0 ) ? resources.getString( id ) : null;
                if( (displayName == null) || (displayName.length() <= 0) ) {
                    displayName = listfile[ index ].getName();
                }
                item.mTitle = displayName;
            }
        }
        mediaMetadataRetriever.release();
    }
}
