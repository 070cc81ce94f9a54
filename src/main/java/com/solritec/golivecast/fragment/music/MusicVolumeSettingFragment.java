/*
 * Lets the user set a volume for one music file with a seek bar and hear it at that level. It
 * reads the volume and path from its arguments and maps progress to volume as progress divided by
 * 100. Each change restarts the preview at the new level. Done stops the preview, writes the
 * volume back into the same arguments Bundle and calls the owner set by SetOwner, which must be
 * set first.
 */
package com.solritec.golivecast.fragment.music;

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

public class MusicVolumeSettingFragment extends Fragment {
    /**
     * Called when Done is pressed, so SetOwner must be called before the fragment is shown.
     */
    private MusicSettingFragment mOwner;
    private String mPath;
    private float mVolume;
    private SeekBar  mVolumeBar;
    private TextView mVolumeTextView;
    private SoundPool mSoundPool;
    /**
     * 0 means no sample is loaded.
     */
    private int mPreviewPlayerID;
    private int mPreviewStreamID;
    private Button mDoneButton;

    public void SetOwner( MusicSettingFragment owner ){
        mOwner = owner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_volume_setting, container, false);
    }
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();

        mVolume = args.getFloat("volume");
        mPath   = args.getString("path");

        mVolumeBar = view.findViewById(R.id.music_volume_seekBar);
        // A volume of 0.5 gives progress 50. The progress is set before the listener is attached,
        // so the initial value starts no preview.
        mVolumeBar.setProgress( (int)(mVolume * 100.0f) );
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 75 gives 0.75, which is shown as "0.75".
                mVolume = (float)progress/100.0f;
                mVolumeTextView.setText( String.format("%1.2f",mVolume) );
                SetPreviewVolume();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mVolumeTextView = view.findViewById(R.id.music_volume_textView);
        mVolumeTextView.setText( String.format("%1.2f", mVolume)  );

        final MusicVolumeSettingFragment fragment = this;
        mDoneButton = view.findViewById(R.id.musicvolume_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mPreviewPlayerID != 0 ){
                    if( mSoundPool != null ){
                        mSoundPool.stop(mPreviewStreamID);
                        mSoundPool.unload(mPreviewPlayerID);
                    }
                    mPreviewPlayerID = 0;
                }
                // The owner reads the volume from this same Bundle.
                getArguments().putFloat("volume",mVolume);
                mOwner.OnNotify_DoneMusicVolumeSetting(fragment);
            }
        });
        View vw = view.findViewById( R.id.view7 );
        // An empty listener makes this view clickable, so taps on it are consumed and do not reach
        // views behind it.
        vw.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The first call creates the pool and loads the path. Every call stops the current stream and
     * plays the sample again from the start at mVolume on both channels, with no loop.
     */
    private void SetPreviewVolume() {
        if( mSoundPool == null ) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage( AudioAttributes.USAGE_GAME )
                    .setContentType( AudioAttributes.CONTENT_TYPE_SPEECH )
                    .build();

            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();
            // The first preview starts once the file has loaded; play below is too early for it.
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if( status == 0 ) mPreviewStreamID = soundPool.play( sampleId, mVolume, mVolume, 0, 0, 1.0F );
                }
            });

            if( mPath != null ) {
                mPreviewPlayerID = mSoundPool.load( mPath, 1);
            }
        }
        if( mSoundPool != null ) {
            mSoundPool.stop( mPreviewStreamID );
            mPreviewStreamID = mSoundPool.play( mPreviewPlayerID, mVolume, mVolume, 0, 0, 1.0F );
        }
    }

    @Override
    public void  onPause() {
        super.onPause();

        // A later change recreates the pool and loads the file again.
        if( mSoundPool != null ){
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
