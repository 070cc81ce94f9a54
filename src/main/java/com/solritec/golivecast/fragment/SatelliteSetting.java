/*
 * Controls how the satellite camera's picture is placed in the broadcast, with four layout buttons
 * and an exchange toggle. A layout tap sets the activity's camera mode, repaints the buttons from
 * BroadcastActivity.gSatelliteCameraLayout and stores any non-off choice in shared preferences.
 * The exchange toggle flips the global GLRender.gExchangeMode and sends the result to both the
 * satellite player and the renderer. The fragment also shows the connected host name and enables
 * exchange only while a host name is present.
 */
package com.solritec.golivecast.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.videopipeline.GLRender;

public class SatelliteSetting extends Fragment implements View.OnClickListener {
    /**
     * Set by the constructor, so it always refers to the latest instance.
     */
    public static SatelliteSetting gSatelliteSetting = null;
    public static SatelliteSetting GetSharedInstance() {
        if (gSatelliteSetting != null) return gSatelliteSetting;
        return new SatelliteSetting();
    }

    private TextView mConnectedHostTextView;
    private ImageButton mFullButton;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private ImageButton mExchangeButton;
    private ImageButton mOffButton;

    public SatelliteSetting() {
        gSatelliteSetting = this;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_satellite_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mConnectedHostTextView = view.findViewById(R.id.connected_host_textView);
        mOffButton = view.findViewById(R.id.layout_off_imageButton);
        mOffButton.setOnClickListener(this);
        mLeftButton = view.findViewById(R.id.layout_left_imageButton);
        mLeftButton.setOnClickListener(this);
        mRightButton = view.findViewById(R.id.layout_right_imageButton);
        mRightButton.setOnClickListener(this);
        mFullButton = view.findViewById(R.id.layout_full_imageButton);
        mFullButton.setOnClickListener(this);
        mExchangeButton = view.findViewById(R.id.exchange_imageButton);
        mExchangeButton.setOnClickListener(this);

        mConnectedHostTextView.setText(OpeningActivity.gSatellitePlayer.GetConnectedServerName());

        UpdateLayoutButton();
    }

    @Override
    public void onClick(View view) {
        // Exchange only flips the global flag and pushes it out; the camera layout stays as it is.
        if (view == mExchangeButton) {
            GLRender.gExchangeMode = !GLRender.gExchangeMode;
            UpdateExchangeMode();
            return;
        }

        // Layout numbers are off 0, left 1, right 2, full 3; a view matching none of them counts
        // as off.
        int layoutnum = 0;
        if (view == mLeftButton) layoutnum = 1;
        if (view == mRightButton) layoutnum = 2;
        if (view == mFullButton) layoutnum = 3;

        BroadcastActivity.gBroadcastActivity.SetSatelliteCameraMode(layoutnum);
        OnNotify_ChangedSatelliteCameraLayout();

        // Off is never saved, so the stored preference and gSatelliteCameraLayoutStored keep the
        // last non-off layout, e.g. left then off leaves 1 stored.
        if (layoutnum != 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("SatelliteCameraLayout", layoutnum);
            editor.apply();
            BroadcastActivity.gSatelliteCameraLayoutStored = layoutnum;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        UpdateLayoutButton();
        UpdateHostInformation();
    }

    public void OnNotify_ChangedSatelliteCameraLayout() {
        // Reads the layout the activity ended up with rather than the button tapped, so the
        // highlight matches the real state.
        int layoutnum = BroadcastActivity.gSatelliteCameraLayout;
        UpdateLayoutButton();

        // Switching to off also resends the exchange state, since with layout 0 the renderer is
        // sent -1 even when exchange is on.
        if(layoutnum == 0) {
            UpdateExchangeMode();
        }
    }

    public void UpdateExchangeMode() {
        if (mExchangeButton != null) {
            if (GLRender.gExchangeMode) mExchangeButton.setImageResource(R.drawable.layout_change_selected);
            else mExchangeButton.setImageResource(R.drawable.layout_change);
        }
        if (OpeningActivity.gSatellitePlayer != null) {
            // Status 3 stands for exchange; otherwise the current layout is sent, e.g. layout 2
            // sends 2 when exchange is off and 3 when it is on.
            OpeningActivity.gSatellitePlayer.SetSatelliteCameraStatus(GLRender.gExchangeMode ? 3 : BroadcastActivity.gSatelliteCameraLayout);
        }
        if (GLRender.gGLRender != null) {
            // With exchange on, the renderer gets the layout minus one (left 1 gives 0, full 3
            // gives 2); with exchange off it gets -1.
            GLRender.gGLRender.RequestChangeCameraLayout(GLRender.gExchangeMode ? BroadcastActivity.gSatelliteCameraLayout-1 : -1);
        }
    }

    public void UpdateHostInformation() {
        if (OpeningActivity.gSatellitePlayer != null) {
            String hostname = OpeningActivity.gSatellitePlayer.GetConnectedServerName();
            if (mConnectedHostTextView != null) {
                mConnectedHostTextView.setText(hostname);
            }
            // An empty server name counts as not connected, which disables the exchange button.
            boolean is_conected = hostname.length() > 0;
            if (mExchangeButton != null) mExchangeButton.setEnabled(is_conected);
        }
    }

    public void UpdateLayoutButton() {
        // The buttons are bound together in onViewCreated, so checking one shows whether the view
        // exists yet.
        if (mOffButton == null) return;

        // All four buttons are reset first so only one stays highlighted; a layout value outside 0
        // to 3 leaves none highlighted.
        mOffButton.setImageResource(R.drawable.layout_off);
        mLeftButton.setImageResource(R.drawable.layout_left);
        mRightButton.setImageResource(R.drawable.layout_right);
        mFullButton.setImageResource(R.drawable.layout_full);
        switch (BroadcastActivity.gSatelliteCameraLayout) {
            case 0:
                mOffButton.setImageResource(R.drawable.layout_off_selected);
                break;
            case 1:
                mLeftButton.setImageResource(R.drawable.layout_left_selected);
                break;
            case 2:
                mRightButton.setImageResource(R.drawable.layout_right_selected);
                break;
            case 3:
                mFullButton.setImageResource(R.drawable.layout_full_selected);
                break;
        }

    }

}
