/*
 * Handles the Twitcasting login for TwitcastingRTMPService.gTwitcastingRTMPService. When the view
 * is created, a stored token is verified; with no token, the login activity opens at once.
 * AOuth2ConnectionActivity gets the login URL and state, and through its static mCallback it calls
 * OnSNSConnectionClose with the token, which stores it and verifies again. If verification yields
 * a display name, the RTMP URL is queried; if not, the OAuth data is revoked. The button shows
 * logout with the user name, or login.
 */
package com.solritec.golivecast.fragment.livesetting;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.ISNSCommunicationCallback;
import com.solritec.golivecast.sns.TwitcastingRTMPService;
import com.solritec.golivecast.sns.activity.AOuth2ConnectionActivity;

import sg.quavatra.tl_restlibrary.ITL_RESTCallback;

public class SNSTwitcastingFragment extends Fragment implements ISNSCommunicationCallback {

	private Button mLoginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snstwitcasting, container, false);
    }

	@Override
	public void onViewCreated(View baseView, Bundle savedInstanceState) {
		super.onViewCreated(baseView, savedInstanceState);
		final TwitcastingRTMPService svr = TwitcastingRTMPService.gTwitcastingRTMPService;
		mLoginButton = baseView.findViewById(R.id.sns_twitcasting_loginbutton);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String display_name = svr.GetDisplayName();
				// A non-empty display name counts as logged in: the logout page opens in a
				// browser, the local OAuth data is revoked, and the button is refreshed at once.
				if (display_name != null && display_name.length() > 0) {
					OpenLogoutBrowser();
					svr.RevokeOAuth();
					UpdateLoginButton();
				} else {
					OpenLoginBrowser();
				}
			}
		});
		// GetAccessToken must not return null here, because equals is called on its result.
		if (!svr.GetAccessToken().equals("")) {
			VerifyCredentials();
		} else {
			OpenLoginBrowser();
		}
	}
	private void VerifyCredentials()
	{
		final TwitcastingRTMPService svr = TwitcastingRTMPService.gTwitcastingRTMPService;
		svr.VerifyCredentials(new ITL_RESTCallback() {
			@Override
			public void OnNotify_Received(String responseContents) {
				// A verification reply that leaves the display name empty revokes the stored OAuth
				// data; only a named user goes on to the RTMP URL query.
				if(svr.GetDisplayName().length() == 0)
				{
					svr.RevokeOAuth();
				}
				else
				{
					QueryRTMPURL();
				}
		    	// Runs for both outcomes, so the button always follows the verification result.
		    	UpdateLoginButton();
			}
		});
	}
	private void QueryRTMPURL()
	{
		final TwitcastingRTMPService svr = TwitcastingRTMPService.gTwitcastingRTMPService;
		svr.QueryRTMPURL(new ITL_RESTCallback() {
			@Override
			public void OnNotify_Received(String responseContents) {
				
			}
		});
	}
	private void UpdateLoginButton()
	{
		 // Also reached from the verification reply, which may come after the page was left.
		 if(!isAdded()) return;
		 Resources rsrc = getResources();
		 String userName = TwitcastingRTMPService.gTwitcastingRTMPService.GetDisplayName();
		 if(userName.length() > 0)
		 {
			 String logoutString = rsrc.getString(R.string.snslogin_logout);
			 // The logout string is a format pattern that takes the user name as its argument.
			 mLoginButton.setText(String.format(logoutString, userName));
		 }
		 else
		 {
			 mLoginButton.setText(rsrc.getString(R.string.snslogin_login));
		 }
	}
	private void OpenLoginBrowser()
	{
		Intent intent = new Intent(BroadcastActivity.gBroadcastActivity.getApplication(),AOuth2ConnectionActivity.class);
		intent.putExtra("url", TwitcastingRTMPService.gTwitcastingRTMPService.GetLoginURL());
		intent.putExtra("loginstate", TwitcastingRTMPService.gTwitcastingRTMPService.GetLoginState());
		// Static link through which the login activity reports back; OnSNSConnectionClose clears
		// it.
		AOuth2ConnectionActivity.mCallback = this;
		startActivity(intent);
	}
	private void OpenLogoutBrowser() {
		final Uri openURI = Uri.parse(TwitcastingRTMPService.gTwitcastingRTMPService.GetLogoutURL());
		final Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, openURI);
		openBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// NO_HISTORY keeps the logout page out of the activity history once the user leaves it.
		openBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		openBrowserIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		startActivity(openBrowserIntent);

	}

	@Override
	public void onPause() {
		super.onPause();
		BroadcastActivity.gBroadcastActivity.hideSystemUI();
	}

	@Override
	public void OnSNSConnectionClose(Intent intent) {
		// getStringExtra returns null if the activity did not put an "accessToken" extra.
		final String access_token = intent.getStringExtra("accessToken");
		TwitcastingRTMPService.gTwitcastingRTMPService.SetAccessToken(access_token);
		// The static link is cleared before verifying, so it no longer refers to this fragment.
		AOuth2ConnectionActivity.mCallback = null;
		VerifyCredentials();
	}
}
