/*
 * Edits the custom RTMP URL and stream key kept by CustomRTMPService.gCustomRTMPService. The
 * fields are filled from the service when the view is created and written back on each pause, so
 * edits reach the service only when this page pauses. After writing the values back, the method
 * also hides the system UI.
 */
package com.solritec.golivecast.fragment.livesetting;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.CustomRTMPService;

public class SNSCustomFragment extends Fragment {
	
	private EditText mURLTextView;
	private EditText mStreamKeyTextView;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snscustom, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);

		mURLTextView = view.findViewById(R.id.snscustom_url_editText);
		// The fields show the values currently held by the service each time the view is rebuilt.
		mURLTextView.setText(CustomRTMPService.gCustomRTMPService.GetRTMPURL());

		mStreamKeyTextView = view.findViewById(R.id.snscustom_streamkey_editText);
		mStreamKeyTextView.setText(CustomRTMPService.gCustomRTMPService.GetStreamKey());
		
	}
	@Override
	public void onPause() {
		super.onPause();
		CustomRTMPService customRTMPService = CustomRTMPService.gCustomRTMPService; 
		// The text is stored exactly as typed; empty strings are passed through unchanged.
		customRTMPService.SetRTMPURL(mURLTextView.getText().toString());
		customRTMPService.SetStreamKey(mStreamKeyTextView.getText().toString());
		BroadcastActivity.gBroadcastActivity.hideSystemUI();
	}
}
