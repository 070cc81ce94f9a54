/*
 * Screen for choosing where and how to broadcast, with a single-choice list of live services,
 * record-versus-live radios, a start/stop toggle and a volume slider. Every choice is written both
 * to static fields of BroadcastActivity and to default SharedPreferences. UpdateButton and
 * UpdateSNSCheck redraw the controls from those fields. While gBroadcasting is set, changing the
 * service or the mode is refused with a message. Starting or stopping goes through a
 * ConfirmDialog, whose callback either runs the activity's ExecRecordBroadcast or restores the
 * toggle.
 */
package com.solritec.golivecast.fragment;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.audiopipeline.AudiopipelineManager;
import com.solritec.golivecast.dialog.ConfirmDialog;
import com.solritec.golivecast.dialog.ConfirmDialogCallback;
import com.solritec.golivecast.dialog.MessageDialog;
import com.solritec.golivecast.midi.GoLivecastMidiManager;
import com.solritec.golivecast.sns.LiveServiceBase;

import java.util.List;

public class BroadcastSetting extends Fragment {
    /**
     * The constructor and onResume set it and onPause clears it, so after the first pause it is
     * non-null only while this fragment is resumed.
     */
    public static BroadcastSetting gBroadcastSetting;

    private ListView mSNSListView;
    private ToggleButton mRecordButton;
    private RadioButton mRecordModeButton;
    private RadioButton mLiveModeButton;
    /**
     * The confirm dialog awaiting an answer; both callback branches clear it.
     */
    public ConfirmDialog m_pConDlg = null;

    public BroadcastSetting() {
        super();
        gBroadcastSetting = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        gBroadcastSetting = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        gBroadcastSetting = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_broadcast_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // List rows follow the order of GetServices, so a row position indexes serviceName and
        // matches the loop in UpdateSNSCheck.
        List<LiveServiceBase> services = BroadcastActivity.gBroadcastActivity.GetOutputManager().GetServices();
        String[] serviceName = new String[services.size()];
        for(int i = 0 ; i  < services.size(); i++)
            serviceName[i] = services.get(i).GetServiceName();

        mSNSListView = view.findViewById(R.id.sns_listview);
        // Record mode needs no service, so the list is hidden but keeps its space.
        mSNSListView.setVisibility(BroadcastActivity.gRecordMode ? View.INVISIBLE : View.VISIBLE);
        mSNSListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(BroadcastActivity.gBroadcastActivity, android.R.layout.simple_list_item_single_choice, serviceName);
        mSNSListView.setAdapter(arrayAdapter);

        mSNSListView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The service can't change mid-broadcast. The message is shown only while the fragment
            // is added, since getParentFragmentManager needs that.
            if(BroadcastActivity.gBroadcasting) {
                Resources res = getResources();
                MessageDialog msgDlg = new MessageDialog();
                msgDlg.SetMessage(res.getString(R.string.msg_muststopbroadcast));
                if(isAdded()) msgDlg.show(getParentFragmentManager(), "");
                return;
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
            SharedPreferences.Editor editor = pref.edit();
            // The chosen name goes to the static field and is saved under BroadcastServiceType
            // with apply, which writes asynchronously.
            BroadcastActivity.gBroadcastServiceType = serviceName[position];
            editor.putString("BroadcastServiceType", BroadcastActivity.gBroadcastServiceType);
            editor.apply();

            BroadcastActivity.gBroadcastActivity.ShowSetting(0, null);
            BroadcastActivity.gBroadcastActivity.OpenSNSSetting();
        });

        mRecordButton = view.findViewById(R.id.record_toggleButton);
        mRecordButton.setOnClickListener(v -> {
            // A ToggleButton flips its own checked state before this listener runs. So when the
            // GoLivecast MIDI device is not found, the tap is undone by restoring the state from
            // gBroadcasting.
            if(!GoLivecastMidiManager.gMIDIManager.FoundGoLivecastMIDI()) {
                mRecordButton.setChecked(BroadcastActivity.gBroadcasting);
                return;
            }

            // Disabled until a dialog button is tapped, so repeated taps can't stack dialogs.
            mRecordButton.setEnabled(false);

            Resources res = getResources();
            String message = "";
            // The message follows the current state. Broadcasting in record mode asks to stop
            // recording, and idle in live mode asks to start the live stream; the other two cases
            // follow the same pattern.
            if(BroadcastActivity.gBroadcasting) {
                if(BroadcastActivity.gRecordMode) message = res.getString(R.string.msg_stoprecording);
                else message = res.getString(R.string.msg_stoplivestream);
            }
            else {
                if(BroadcastActivity.gRecordMode) message = res.getString(R.string.msg_startrecording);
                else message = res.getString(R.string.msg_startlivestream);
            }
            ConfirmDialog pConDlg = new ConfirmDialog();
            m_pConDlg = pConDlg;
            pConDlg.SetMessage(message);
            pConDlg.SetPositiveButtonTitle("Yes");
            pConDlg.SetNegativeButtonTitle("No");
            pConDlg.SetCallback(new ConfirmDialogCallback() {
                @Override
                public void OnNotify_Positive() {
                    // The toggle already shows the new state from the tap, so only the action runs
                    // here.
                    BroadcastActivity.gBroadcastActivity.ExecRecordBroadcast();
                    mRecordButton.setEnabled(true);
                    m_pConDlg = null;
                }

                @Override
                public void OnNotify_Negative() {
                    // Refused: the toggle flipped on tap, so it is reset from gBroadcasting, which
                    // did not change.
                    UpdateButton();
                    mRecordButton.setEnabled(true);
                    m_pConDlg = null;
                }
            });
            if(isAdded()) pConDlg.show(getParentFragmentManager(), "");
        });

        mRecordModeButton = view.findViewById(R.id.record_radioButton);
        mLiveModeButton = view.findViewById(R.id.live_radioButton);
        mRecordModeButton.setOnClickListener(v -> SetRecordMode(true));
        mLiveModeButton.setOnClickListener(v -> SetRecordMode(false));

        SeekBar volumeBar = view.findViewById(R.id.broadcastvolume_seekBar);
        // The volume is a 0-to-1 fraction shown as a percent, e.g. 0.8 gives progress 80. It is
        // set before the listener is attached, so this does not trigger a save.
        volumeBar.setProgress((int)(BroadcastActivity.gBroadcastVolume * 100));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress step, whether from the user or from code. Progress 80
                // becomes 0.8f, is pushed to the audio pipeline at once and is saved under
                // BroadcastVolume.
                BroadcastActivity.gBroadcastVolume = (float)progress / 100.0f;
                AudiopipelineManager.gAudiopipelineManager.SetBroadcastVolume(BroadcastActivity.gBroadcastVolume);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity).edit();
                editor.putFloat("BroadcastVolume", BroadcastActivity.gBroadcastVolume);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Brings the toggle, radios and list checks in line with the stored state.
        UpdateButton();
        UpdateSNSCheck();
    }

    /**
     * Record (to a file) or live; saved under "RecordMode". Like the service, it can't be changed
     * during a broadcast.
     */
    private void SetRecordMode(boolean record) {
        if(BroadcastActivity.gBroadcasting) {
            MessageDialog msgDlg = new MessageDialog();
            msgDlg.SetMessage(getResources().getString(R.string.msg_muststopbroadcast));
            if(isAdded()) msgDlg.show(getParentFragmentManager(), "");
        } else {
            BroadcastActivity.gRecordMode = record;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity).edit();
            editor.putBoolean("RecordMode", record);
            editor.apply();
            mSNSListView.setVisibility(record ? View.INVISIBLE : View.VISIBLE);
        }
        // Runs on both branches, so a radio tapped during a broadcast is reset to the unchanged
        // mode.
        UpdateButton();
    }

    /**
     * Lets callers outside this fragment resync the toggle and radios from the static state.
     */
    public void BroadcastWasCanceled() {
        UpdateButton();
    }

    /**
     * The labels depend on the mode: record start/stop or broadcast start/stop. The toggle's
     * checked state, which picks the on or off label, mirrors gBroadcasting, and exactly one radio
     * is checked.
     */
    private void UpdateButton() {
        Resources res = getResources();
        if(BroadcastActivity.gRecordMode) {
            mRecordButton.setTextOff(res.getString(R.string.output_record_start));
            mRecordButton.setTextOn(res.getString(R.string.output_record_stop));
        } else {
            mRecordButton.setTextOff(res.getString(R.string.output_broadcast_start));
            mRecordButton.setTextOn(res.getString(R.string.output_broadcast_stop));
        }
        mRecordButton.setChecked(BroadcastActivity.gBroadcasting);
        mRecordModeButton.setChecked(BroadcastActivity.gRecordMode);
        mLiveModeButton.setChecked(!BroadcastActivity.gRecordMode);
    }

    /**
     * Checks the row whose service name equals gBroadcastServiceType and unchecks the others; if
     * no name matches, no row is checked.
     */
    private void UpdateSNSCheck() {
        List<LiveServiceBase> services = BroadcastActivity.gBroadcastActivity.GetOutputManager().GetServices();
        for(int i = 0; i < services.size(); i++) {
            LiveServiceBase service = services.get(i);
            String servicename = service.GetServiceName();
            boolean check = servicename.equals(BroadcastActivity.gBroadcastServiceType);
            mSNSListView.setItemChecked(i, check);
        }
    }
}
