/*
 * Shows the audio files in the app's music folder as a swipeable list and lets the user pick one,
 * preview it, set its volume and then store the choice in a media item. Titles come from a string
 * resource named after the file, else the file's title metadata, else the file name. SetParameter
 * supplies the target item and seeds the pending path, title and volume, which later steps change.
 * Tapping a row selects and previews the file, swiping right deletes it from disk, and the volume
 * button opens MusicVolumeSettingFragment as a child, which reports back through
 * OnNotify_DoneMusicVolumeSetting. Done copies the pending values into the target item and hands
 * it to the broadcast activity.
 */
package com.solritec.golivecast.fragment.music;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.adapter.MusicRecycleViewAdapter;
import com.solritec.golivecast.adapter.OnRecyclerClickListener;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.listitem.MusicListItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicSettingFragment extends Fragment {
    /**
     * The item being edited; Done and RemoveAtIndex both use it, so SetParameter must run before
     * the user can press either.
     */
    private GoLiveMediaItem mTargetMediaItem;
    private RecyclerView mRecyclerView;
    private MusicRecycleViewAdapter mAdapter;
    /**
     * The same List instance is given to the adapter, so it is refilled in place and never
     * replaced; replacing it would leave the adapter showing a stale list.
     */
    private List<MusicListItem> mFileList;
    private Button mVolumeButton;
    private Button mLibraryButton;
    private Button mDoneButton;

    /**
     * Pending choice, copied into the target item only when Done is pressed.
     */
    private String mSelectedPath;
    private String mSelectedTitle;
    private float mVolume;
    private SoundPool mSoundPool;
    /**
     * Sample ID returned by SoundPool.load, with 0 meaning nothing is loaded; the stream ID below
     * comes from play and is what stop needs.
     */
    private int mPreviewPlayerID;
    private int mPreviewStreamID;

    /**
     * Releases each item before clearing the list but keeps the list object, which the adapter
     * still holds; does nothing before the first scan.
     */
    private void FreeItemList(){
        if( mFileList == null ) return;
        for( int i = 0; i < mFileList.size(); i++){
            mFileList.get(i).release();
        }
        mFileList.clear();
    }

    /**
     * Also used by RemoveAtIndex to reset the pending choice. A target with no URI gives an empty
     * path rather than null.
     */
    public void SetParameter( GoLiveMediaItem mediaItem ){
        mTargetMediaItem = mediaItem;
        if( mTargetMediaItem.GetMediaUri() != null )
            mSelectedPath    = mTargetMediaItem.GetMediaUri().getPath();
        else
            mSelectedPath   = "";
        mSelectedTitle   = mTargetMediaItem.GetMediaTitle();
        mVolume          = mTargetMediaItem.GetVolume();
    }

    /**
     * The ID is cleared even when the pool is already gone after onPause, so a later preview does
     * not try to unload a sample from a new pool.
     */
    private void StopPreview(){
        if( mPreviewPlayerID != 0 ) {
            if( mSoundPool != null ) {
                mSoundPool.stop(mPreviewStreamID);
                mSoundPool.unload(mPreviewPlayerID);
            }
            mPreviewPlayerID = 0;
        }
    }

    @Override
    public void  onResume() {
        super.onResume();
        // onPause emptied the list, so it is rebuilt here; onViewCreated has already run and
        // created mAdapter by this point.
        try {
            SearchMusicFolder(BroadcastActivity.gBroadcastActivity);
        }
        catch(IOException ex) {
            // A failed scan is rethrown unchecked and stops the app.
            throw new RuntimeException(ex);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void  onPause() {
        super.onPause();

        // The pool is released on pause; SetPreviewAudio builds a new one on the next selection.
        if( mSoundPool != null ){
            mSoundPool.release();
            mSoundPool = null;
        }
        FreeItemList();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_setting, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.music_recycleview);
        LinearLayoutManager manager = new LinearLayoutManager( BroadcastActivity.gBroadcastActivity  );
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(manager);

        // The scan runs before the adapter is built, so the adapter starts with a filled list.
        try {
            SearchMusicFolder(BroadcastActivity.gBroadcastActivity);
        }
        catch(IOException ex) {
            throw new RuntimeException(ex);
        }

        mAdapter = new MusicRecycleViewAdapter( mFileList );
        mRecyclerView.setAdapter( mAdapter  );
        mAdapter.setOnItemClickListener(new OnRecyclerClickListener() {
            @Override
            public void onClickListener(Object item) {
                // The adapter passes the clicked row as Object, so it is cast back here.
                OnNotify_SelectedItem( (MusicListItem)item );
            }
        });

        // Inside the anonymous listeners `this` is the listener, so the fragment is captured here
        // for the calls that need it.
        final MusicSettingFragment selffragment = this;
        mVolumeButton = view.findViewById(R.id.music_volume_button);
        mVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons stay hidden while the child is shown, and
                // OnNotify_DoneMusicVolumeSetting makes them visible again. The list preview is
                // stopped because the child plays its own.
                mVolumeButton.setVisibility(View.INVISIBLE);
                mLibraryButton.setVisibility(View.INVISIBLE);
                mDoneButton.setVisibility(View.INVISIBLE);
                StopPreview();
                MusicVolumeSettingFragment volumeFragment = new MusicVolumeSettingFragment( );
                volumeFragment.SetOwner( selffragment );
                Bundle args = new Bundle();
                // MusicVolumeSettingFragment reads these keys, then writes the new volume back
                // under "volume" in the same Bundle.
                args.putFloat("volume", mVolume );
                args.putString( "path", mSelectedPath );
                volumeFragment.setArguments(args);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.child_fragment, volumeFragment );
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        mLibraryButton = view.findViewById(R.id.show_musiclibrary_button);
        mLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled state is set only once at view creation, so the click also checks
                // the broadcasting flag in case it changed since then.
                if( !BroadcastActivity.gBroadcasting )
                    BroadcastActivity.gBroadcastActivity.OpenMusicLibraryActivity( selffragment );
            }
        });
        mLibraryButton.setEnabled( !BroadcastActivity.gBroadcasting );
        mDoneButton = view.findViewById(R.id.musicsetting_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopPreview();
                // The pending path is a plain file path, so it is wrapped as a file URI. The
                // thumbnail is made after the music, title and volume are set, and only then is
                // the activity notified.
                mTargetMediaItem.AssignMusic( Uri.fromFile( new File(mSelectedPath) ) );
                mTargetMediaItem.SetMediaTitle( mSelectedTitle );
                mTargetMediaItem.SetVolume( mVolume );
                mTargetMediaItem.CreateThumbnailImage();
                BroadcastActivity.gBroadcastActivity.OnNotify_DoneMediaSetting( selffragment, mTargetMediaItem );
            }
        });

        // No drag directions and swipe to the right only.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback( 0, ItemTouchHelper.RIGHT )
                {
                    // Reordering by drag is disabled
                    @Override
                    public boolean onMove( RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target )
                    {
                        return false;
                    }

                    @Override
                    public void onSwiped( RecyclerView.ViewHolder viewHolder, int direction)
                    {
                        // The row is removed from mFileList before the adapter is told, so the
                        // list and the adapter stay in step.
                        int index = viewHolder.getAdapterPosition();
                        RemoveAtIndex( index );
                        mAdapter.notifyItemRemoved( index );
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                            boolean isCurrentlyActive) {
                        // Only swipes get the background. dX is positive while the row moves
                        // right, so a red strip is drawn from the row's left edge to dX, with the
                        // delete icon at its left.
                        if( actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                        {
                            View itemView = viewHolder.itemView;
                            Paint paint = new Paint();
                            if( dX > 0 ){
                                paint.setARGB( 255,255,0,0 );
                                c.drawRect( itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), paint );
                                Bitmap icon = BitmapFactory.decodeResource(BroadcastActivity.gBroadcastActivity.getResources(), R.drawable.ic_action_delete);
                                c.drawBitmap(icon, itemView.getLeft(), itemView.getTop() + (24.0f - dY) / 2, paint);
                            }
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        }
                    }

                }) ;
        // Attach the item touch helper to the recycler view
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

    }

    /**
     * Deletes the file from disk, not just the row. The path check works because
     * OnNotify_SelectedItem stores the same absolute path form.
     */
    private void RemoveAtIndex(int index) {
        MusicListItem item = mFileList.get( index );
        item.mFile.delete();
        item.release();
        // A deleted selection goes back to the target item's own, so Done cannot assign it.
        if( item.mFile.getAbsolutePath().equals( mSelectedPath ) ) SetParameter( mTargetMediaItem );
        mFileList.remove( index );
    }

    /**
     * Selecting a row only changes the pending choice; the target item is unchanged until Done.
     */
    private void OnNotify_SelectedItem( MusicListItem item ){
        mSelectedPath   = item.mFile.getAbsolutePath();
        mSelectedTitle  = item.mTitle;
        SetPreviewAudio();
    }

    /**
     * Builds a one-stream pool the first time it is called. Each call unloads the previous sample
     * and loads the new file, and the listener plays it once it has loaded, at mVolume on both
     * channels, with no loop and at normal rate.
     */
    private void SetPreviewAudio(){
        if( mSoundPool == null ) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage( AudioAttributes.USAGE_MEDIA )
                    .setContentType( AudioAttributes.CONTENT_TYPE_MUSIC )
                    .build();

            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // A sample that failed to load (status not 0) is not played.
                    if( status == 0 ) mPreviewStreamID = soundPool.play( sampleId, mVolume, mVolume, 0, 0, 1.0F );
                }
            });

        }
        if( mSoundPool != null ){
            if( mPreviewPlayerID != 0 ){
                mSoundPool.stop(mPreviewStreamID);
                mSoundPool.unload(mPreviewPlayerID);
                mPreviewPlayerID = 0;
            }

            if( mSelectedPath != null ) {
                // load only queues the file; playback starts in onLoadComplete.
                mPreviewPlayerID = mSoundPool.load( mSelectedPath, 1 );
            }
        }
    }

    // 音量設定完了
    public void OnNotify_DoneMusicVolumeSetting( MusicVolumeSettingFragment fragment ) {
        // The child stored its final volume in its own arguments before calling this method.
        mVolume = fragment.getArguments().getFloat("volume");
        // Removing the child without popping the back stack leaves the transaction entry in place.
        getChildFragmentManager().beginTransaction().remove( fragment ).commit();
        mVolumeButton.setVisibility(View.VISIBLE);
        mLibraryButton.setVisibility(View.VISIBLE );
        mDoneButton.setVisibility(View.VISIBLE);
    }

    //音楽ファイルを取得
    private void SearchMusicFolder( Context context ) throws IOException{
        // Releases the old items and reuses the list object that the adapter holds.
        FreeItemList();
        if( mFileList == null){
            mFileList = new ArrayList<>();
        }

        // One retriever is shared by every file and released on both ways out.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Resources resources = getResources();

        File dir = OpeningActivity.gOpeningActivity.GetMusicDir();
        File[] list = dir.listFiles();
        // listFiles returns null when the folder is missing or cannot be read; the list is then
        // left empty.
        if( list == null) {
            mmr.release();
            return;
        }

        for( int i = 0; i < list.length; i++ ){
            // Subfolders are skipped.
            if( !list[i].isFile() ) continue;
            MusicListItem item = new MusicListItem();
            item.mFile = list[i];
            item.mUri = Uri.fromFile(list[i]);

            // getIdentifier returns 0 when no string resource has the file's name; getString then
            // throws NotFoundException, which is caught and leaves the name null. A file named
            // intro with a string resource intro gets that string as its title.
            int stringId = resources.getIdentifier( list[i].getName(), "string", OpeningActivity.gOpeningActivity.getPackageName() );
            String localizedFilename = null;
            try {
                localizedFilename = resources.getString(stringId);
            }catch(Resources.NotFoundException ex){}
            String title = null;
            if( localizedFilename == null ){
                // Any failure while reading metadata is ignored, and the file name is used as the
                // title.
                try{
                    mmr.setDataSource( context.getApplicationContext(), item.mUri);
                    title = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE);
                }
                catch(Exception e){ }
                if( title == null ) {
                    title = list[i].getName();
                }
            }
            else{
                title = localizedFilename;
            }
            item.mTitle = title;
            mFileList.add( item );
        }

        mmr.release();

    }

}
