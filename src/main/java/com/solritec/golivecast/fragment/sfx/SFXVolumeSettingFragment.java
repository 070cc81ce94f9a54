/*
 * Child screen of SFXSettingFragment that sets one sound effect's volume with a seek bar and plays
 * the sound at each new level. It reads the volume and path from its arguments and shows the
 * volume to two decimals. On done it writes the final volume back into the same arguments before
 * calling the owner, which reads the volume and removes this fragment. The preview pool is built
 * on the first bar move and released in onPause.
 */
package com.solritec.golivecast.fragment.sfx;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.R;

public class SFXVolumeSettingFragment extends Fragment {
    private float mVolume;
    private String mPath;
    private SeekBar mVolumeBar;
    private TextView mVolumeTextView;
    private Button mDoneButton;
    /**
     * Must be set through SetOwner before the done button is used, since the done handler calls it
     * directly.
     */
    private SFXSettingFragment mOwner;
    private SoundPool mSoundPool;
    private int mPreviewPlayerID;
    private int mPreviewStreamID;

    public void SetOwner( SFXSettingFragment owner )
    {
        mOwner = owner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sfxvolume_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle argument = getArguments();
        // The arguments bundle must be set before the view is created, as SFXSettingFragment does
        // when it opens this screen.
        mVolume = argument.getFloat("volume");
        mPath = argument.getString("path");

        mVolumeBar = view.findViewById( R.id.sfx_volume_seekBar );
        // Progress is set before the listener exists and before the text view is looked up, so
        // this first update cannot reach the listener; a volume of 0.5 shows as progress 50.
        mVolumeBar.setProgress( (int)( mVolume * 100.0f ) );
        mVolumeBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                mVolume = progress / 100.0f;
                // Two decimals, so progress 7 shows as 0.07.
                mVolumeTextView.setText( String.format( "%1.2f", mVolume ) );
                SetPreviewVolume();
            }
            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {}
            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {}
        } );
        mVolumeTextView = view.findViewById( R.id.volume_textView );
        mVolumeTextView.setText( String.format( "%1.2f", mVolume ) );

        SFXVolumeSettingFragment fragment = this;
        mDoneButton = view.findViewById( R.id.sfxvolume_done_button );
        mDoneButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Stops and unloads the preview before returning, so no sound continues after the
                // owner removes this fragment.
                if( mPreviewPlayerID != 0 ) {
                    mSoundPool.stop( mPreviewStreamID );
                    mSoundPool.unload( mPreviewPlayerID );
                    mPreviewPlayerID = 0;
                }
                // The volume travels back through the arguments bundle, which the owner reads in
                // OnNotify_DoneSFXVolumeSetting.
                getArguments().putFloat("volume", mVolume );
                mOwner.OnNotify_DoneSFXVolumeSetting( fragment );
            }
        } );

        // Swallow taps so they don't reach the views underneath
        View bgView = view.findViewById(R.id.sfxvolume_bg_view);
        bgView.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {

            }
        } );
    }

    private void SetPreviewVolume()
    {
        // The pool and the sample are both created lazily on the first bar move.
        if( mSoundPool == null ) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage( AudioAttributes.USAGE_GAME)
                    .setContentType( AudioAttributes.CONTENT_TYPE_SPEECH )
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes( audioAttributes )
                    .setMaxStreams( 1 )
                    .build();
            // The first preview starts once the file has loaded; play below is too early for it.
            mSoundPool.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener(){
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if( status == 0 ) mPreviewStreamID = soundPool.play( sampleId, mVolume, mVolume, 0, 0, 1.0f );
                }
            });

            if( mPath != null ) {
                mPreviewPlayerID = mSoundPool.load( mPath, 1 );
            }
        }
        // Each move stops the previous stream and plays the sample again from its start at the new
        // volume.
        if( mSoundPool != null ) {
            mSoundPool.stop( mPreviewStreamID );
            mPreviewStreamID = mSoundPool.play( mPreviewPlayerID, mVolume, mVolume, 0, 0, 1.0f );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releasing the pool ends playback and frees the sample; the ID is reset so the done
        // handler skips its stop and unload.
        if( mSoundPool != null ) {
            mSoundPool.release();
            mSoundPool = null;
            mPreviewPlayerID = 0;
        }
    }
}
