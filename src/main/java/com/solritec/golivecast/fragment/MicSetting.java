/*
 * Reverb slider for the microphone path. It shows AudiopipelineManager.gReverbEffectRate as a
 * percent and writes every change back to that static field, to the audio pipeline and to default
 * SharedPreferences under ReverbRate.
 */
package com.solritec.golivecast.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.audiopipeline.AudiopipelineManager;

public class MicSetting extends Fragment {

    private SeekBar mReverbBar;
    public MicSetting() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mic_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mReverbBar = view.findViewById(R.id.reverbBar);
        // A rate of 0.3 shows as progress 30. It is set before the listener is attached, so
        // opening the screen saves nothing.
        mReverbBar.setProgress((int)(AudiopipelineManager.gReverbEffectRate * 100));
        mReverbBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Fires for changes made by code as well as user drags, since fromUser is not checked.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 30 becomes 0.3f. The static field is written before SetEffectRate is
                // called, and that call is passed no value.
                AudiopipelineManager.gReverbEffectRate = (float)progress / 100.0f;
                AudiopipelineManager.gAudiopipelineManager.SetEffectRate();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
                SharedPreferences.Editor editor = pref.edit();
                // Saved with apply on every progress step, so a drag writes many times; apply does
                // not block the UI thread.
                editor.putFloat("ReverbRate", AudiopipelineManager.gReverbEffectRate);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onAttach(Context context) { super.onAttach(context); }

    @Override
    public void onDetach() { super.onDetach(); }
}
