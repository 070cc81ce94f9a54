/*
 * Runs the YouTube Live login, broadcast title and privacy scope screen, with all values held by
 * the shared YouTubeLiveRTMPService singleton. Login opens AOuth2ConnectionActivity with this
 * fragment as the static callback. OnSNSConnectionClose stores the returned code and asks the
 * service to exchange it for an access token, and the reply refreshes the button. Signed-in state
 * is judged only by whether an access token is stored. The privacy scope is kept as a name string,
 * mapped to and from the three radio buttons by array position.
 */
package com.solritec.golivecast.fragment.livesetting;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.ISNSCommunicationCallback;
import com.solritec.golivecast.sns.YouTubeLiveRTMPService;
import com.solritec.golivecast.sns.activity.AOuth2ConnectionActivity;

import java.io.UnsupportedEncodingException;

public class SNSYouTubeLiveFragment extends Fragment
        implements  RadioGroup.OnCheckedChangeListener,
                    ISNSCommunicationCallback {
    //region Views
    private RadioGroup                  mPrivacyScopeRadioGroup;
    private EditText                    mTitleTextView;
    private Button                      mLoginButton;
    //endregion

    //region Override
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_snsyou_tube_live, container, false );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        YouTubeLiveRTMPService svr      = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;

        //Login Button
        mLoginButton            = view.findViewById(R.id.snsyoutube_login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a token, the click logs out. Otherwise the login URL is built, and any
                // encoding failure from that is rethrown unchecked because the click listener
                // cannot declare it.
                if ( svr.GetAccessToken().length() > 0 )   //Logout
                    LogOut();
                else {
                    try {
                        Login();
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        UpdateLoginButton();

        //EditText
        mTitleTextView          = view.findViewById(R.id.snsyoutube_title_editText);
        mTitleTextView.setText( svr.GetTitle() );

        //RadioGroup
        mPrivacyScopeRadioGroup = view.findViewById(R.id.snsyoutube_scope_radioGroup);
        // The listener is attached before the scope is restored, so the check in
        // UpdatePrivacyScopeUI fires onCheckedChanged, which writes the same scope back to the
        // service.
        mPrivacyScopeRadioGroup.setOnCheckedChangeListener(this);
        UpdatePrivacyScopeUI();
    }
    //endregion

    //region Functions
    private void UpdateLoginButton() {
        // Also reached from the token exchange reply, which may come after the page was left.
        if ( !isAdded() ) return;
        YouTubeLiveRTMPService      svr         = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;

        String accessToken          = svr.GetAccessToken();
        Resources                   resources   = getResources();

        if ( accessToken.length() > 0 ) {
            // The logout text uses a string without an account name, since no display name is read
            // here.
            String logout           = resources.getString( R.string.snslogin_logout_withoutaccount );
            mLoginButton.setText( logout );
        }
        else {
            String login            = resources.getString( R.string.snslogin_login );
            mLoginButton.setText( login );
        }
    }

    private void UpdatePrivacyScopeUI() {
        // Both arrays are matched by index, and onCheckedChanged keeps copies in the same order,
        // so all four arrays have to change together. For example, a stored scope of "Unlisted"
        // matches at index 1 and checks scope_unlisted_radioButton.
        final String[] scopes       = new String[] { "Public", "Unlisted", "Private" };
        final int[]    scopeCtrlIDs = new int[] { R.id.scope_everyone_radioButton, R.id.scope_unlisted_radioButton, R.id.scope_onlyme_radioButton };

        YouTubeLiveRTMPService      svr         = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;

        String  scope       = svr.GetPrivacyScope();
        // A stored scope matching none of the three names, compared case-sensitively, leaves the
        // radio group as it was.
        for(int i = 0; i < 3; ++i )
            if (scope.equals(scopes[i])) {
                int scopeID = scopeCtrlIDs[i];
                mPrivacyScopeRadioGroup.check(scopeID);
                break;
            }
    }

    private void Login() throws UnsupportedEncodingException {
        //Open the browser to ask to login, then wait until the authorization code is given back
        Intent              intent                  = new Intent( BroadcastActivity.gBroadcastActivity.getApplication(), AOuth2ConnectionActivity.class );
        intent.putExtra("url", YouTubeLiveRTMPService.gYouTubeLiveRTMPService.GetLoginURL() );
        intent.putExtra( "loginstate", "" );
        // Set before startActivity so the connection activity can call OnSNSConnectionClose on
        // this fragment when it finishes.
        AOuth2ConnectionActivity.mCallback      = this;
        startActivity( intent );
    }

    private void LogOut() {
        YouTubeLiveRTMPService      svr         = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;
        // Logging out clears the stored token and refreshes the button; no revoke request is made
        // here.
        svr.SetAccessToken("");
        UpdateLoginButton();
    }
    //endregion

    //region Overrides
    @Override
    public void onPause() {
        super.onPause();

        YouTubeLiveRTMPService      svr         = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;
        // The title reaches the service only when the page pauses.
        svr.SetTitle(mTitleTextView.getText().toString());

        BroadcastActivity.gBroadcastActivity.hideSystemUI();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        final String[] scopes       = new String[] { "Public", "Unlisted", "Private" };
        final int[]    scopeCtrlIDs = new int[] { R.id.scope_everyone_radioButton, R.id.scope_unlisted_radioButton, R.id.scope_onlyme_radioButton };

        YouTubeLiveRTMPService      svr         = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;
        if ( radioGroup == mPrivacyScopeRadioGroup )
            for (int index = 0; index < 3; ++index) {
                int ctrlID      = scopeCtrlIDs[index];
                // If no button matches, as when the group is cleared and reports an id of -1, the
                // stored scope stays unchanged.
                if (checkedId == ctrlID) {
                    svr.SetPrivacyScope(scopes[index]);
                    break;
                }
            }
    }

    @Override
    public void OnSNSConnectionClose(Intent intent ) {
        YouTubeLiveRTMPService svr      = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;
        // The extra named accessToken is stored as the authorization code, and the static callback
        // is cleared before the exchange starts so it no longer holds this fragment.
        svr.SetAuthCode( intent.getStringExtra("accessToken") );
        AOuth2ConnectionActivity.mCallback              = null;
        svr.ExchangeAccessTokenFromAuthCode((rsp) -> UpdateLoginButton());
    }
    //endregion
}
