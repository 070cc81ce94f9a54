/*
 * Waiting screen for the satellite camera, with one button that opens the satellite setup
 * activity. The constructor records each new instance in a static field, and GetSharedInstance
 * hands that instance back, building a new one only when none exists yet. The button disables
 * itself when tapped, and onResume enables it again.
 */
package com.solritec.golivecast.fragment.satellitecamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.SatelliteSetupActivity;

/**
 * The satellite camera's waiting screen, shown while no host is connected; it only offers a
 * button to open the satellite setup screen.
 */
public class SatelliteCameraWaitingFragment extends Fragment {

    /**
     * Holds the most recently constructed instance; only the constructor sets it, and nothing here
     * clears it.
     */
    public static SatelliteCameraWaitingFragment gSatelliteCameraWaitingFragment;
    public static SatelliteCameraWaitingFragment GetSharedInstance()
    {
        if( gSatelliteCameraWaitingFragment != null ) {
            return gSatelliteCameraWaitingFragment;
        }
        return new SatelliteCameraWaitingFragment();
    }

    private Button mSetupButton;

    public SatelliteCameraWaitingFragment() {
        gSatelliteCameraWaitingFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_satellite_camera_waiting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSetupButton = view.findViewById(R.id.satellitesetting_button);
        mSetupButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v )
            {
                // Disabled before the activity starts so a second tap during the transition does
                // nothing.
                mSetupButton.setEnabled( false );

                // The intent uses the opening activity's application, so that activity's static
                // reference must already be set when the button is tapped.
                Intent intent = new Intent( OpeningActivity.gOpeningActivity.getApplication(), SatelliteSetupActivity.class );
                startActivity( intent );
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the setup screen, the button opens it again.
        mSetupButton.setEnabled( true );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
