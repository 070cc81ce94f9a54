/*
 * Shows the satellite settings screen as a preference fragment built from R.xml.satellite_setup;
 * the preference framework keeps the chosen values in the app's default shared preferences.
 */
package com.solritec.golivecast;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Satellite camera settings. The quality is kept as a String under "satellitequality", the form
 * OpeningActivity.SetSatelliteCameraQuality parses.
 */
public class SatelliteSetupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager brings back the old fragment, so a new one is added
        // only on a fresh start to avoid two copies.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SatelliteSetupFragment()).commit();
        }
    }

    public static class SatelliteSetupFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.satellite_setup);
        }
    }
}
