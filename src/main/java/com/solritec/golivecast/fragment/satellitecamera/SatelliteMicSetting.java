/*
 * Sets the satellite camera's microphone gain with a seek bar whose progress is the gain times
 * 100, written straight into the audio encoder's static gain field. Each move updates that shared
 * gain, asks the owning activity to refresh its mic button, and stores the gain in the default
 * shared preferences. The owner comes from the constructor, or from onAttach when the framework
 * rebuilds the fragment.
 */
package com.solritec.golivecast.fragment.satellitecamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.R;
import com.solritec.golivecast.SatelliteCameraActivity;

import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastAudioEncoder;

public class SatelliteMicSetting extends Fragment {

    /**
     * Must be set before any seek bar change, because the listener calls it without a null check;
     * onAttach casts the host context, so the host must be a SatelliteCameraActivity.
     */
    private SatelliteCameraActivity mOwnerActivity;
    private SeekBar mGainBar;

    public SatelliteMicSetting(SatelliteCameraActivity parent)
    {
        super();
        mOwnerActivity = parent;
    }

    /**
     * The framework re-creates the fragment through this one (rotation, process restore); onAttach
     * then sets the owner.
     */
    public SatelliteMicSetting()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_satellite_mic_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGainBar = view.findViewById( R.id.gainBar );
        // Set before the listener is attached, so showing the stored gain does not write it back;
        // a gain of 0.756 becomes progress 75 by truncation.
        mGainBar.setProgress( (int)(TL_INetCastAudioEncoder.gAudioRecordGain * 100.0f) );
        mGainBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){}
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                TL_INetCastAudioEncoder.gAudioRecordGain = progress / 100.0f;
                mOwnerActivity.UpdateMicImageButton();

                // apply writes in the background, and the key SatelliteMicGainLevel then holds the
                // gain as a float, for example 0.37 after progress 37.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( SatelliteCameraActivity.gSatelliteCameraActivity );
                SharedPreferences.Editor ed= sp.edit();
                ed.putFloat( "SatelliteMicGainLevel", TL_INetCastAudioEncoder.gAudioRecordGain );
                ed.apply();
            }
        } );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOwnerActivity = (SatelliteCameraActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
