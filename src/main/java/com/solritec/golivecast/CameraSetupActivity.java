/*
 * Shows the camera settings screen as a preference fragment that fills the activity's content view
 * with the preferences declared in R.xml.camera_setup, which the preference framework reads and
 * writes in the app's default shared preferences.
 */
package com.solritec.golivecast;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Camera settings, kept as booleans under "FrontCamera", "InCameraMirroring" and "BeautyFilter",
 * which OpeningActivity.LoadUserSetting reads when this screen closes.
 */
public class CameraSetupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // a fresh start; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new CameraSetupFragment()).commit();
        }
    }

    public static class CameraSetupFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.camera_setup);
        }
    }
}
