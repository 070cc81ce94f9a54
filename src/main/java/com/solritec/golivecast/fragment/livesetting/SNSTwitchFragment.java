/*
 * Runs the Twitch login and ingest-server choice screen, with all login state and settings kept in
 * the shared TwitchRTMPService singleton. Login is a chain. LoginCheck picks a step from what the
 * service already holds. OpenBrowser starts AOuth2ConnectionActivity with this fragment as its
 * static callback. OnSNSConnectionClose stores the returned code and calls RequestOAuth, whose
 * reply either moves on to RequestToGetChannel or clears the code and reopens the browser. The
 * revoke and channel replies both end in UpdateLoginButton.
 */
package com.solritec.golivecast.fragment.livesetting;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.ISNSCommunicationCallback;
import com.solritec.golivecast.sns.TwitchRTMPService;
import com.solritec.golivecast.sns.activity.AOuth2ConnectionActivity;

import sg.quavatra.tl_restlibrary.ITL_RESTCallback;

public class SNSTwitchFragment extends Fragment implements ISNSCommunicationCallback {
    private Button                      mLoginButton;
    private ListView                    mServerListView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_snstwitch, container, false );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The service reference is read once here and captured by the listeners below, so they act
        // on the instance that was current when the view was built.
        TwitchRTMPService   svr             = TwitchRTMPService.gTwitchRTMPService;

        //Login Button
        mLoginButton            = view.findViewById(R.id.snstwitch_login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty display name counts as signed in, so the click revokes. An empty or
                // null name starts or resumes the login chain instead.
                String          name        = svr.GetDisplayName();
                if ( name != null && name.length() > 0 ) {
                    svr.RevokeOAuth(new ITL_RESTCallback() {
                        @Override
                        public void OnNotify_Received(String response) {
                            UpdateLoginButton();
                        }
                    });
                }
                else {
                    LoginCheck();
                }
            }
        });
        // Sets the text before any network call, so the button reflects whatever the service
        // already holds.
        UpdateLoginButton();

        //ListView for server
        mServerListView         = view.findViewById(R.id.snstwitch_server_listview);
        mServerListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

        ArrayAdapter<String> adapter = new ArrayAdapter<> (
                BroadcastActivity.gBroadcastActivity,
                android.R.layout.simple_list_item_checked,
                svr.GetIgnestServers() );
        mServerListView.setAdapter( adapter );
        mServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                svr.SetIgnestServerIndex(position);
                mServerListView.setItemChecked(position,true);
            }
        });
        // Restores the saved choice each time the page is rebuilt.
        mServerListView.setItemChecked(svr.GetIgnestServerIndex(),true);

        // Runs on every view creation, so with no authorization code stored, the browser login
        // opens as soon as the page is shown.
        LoginCheck();
    }

    //region Function
    private void LoginCheck() {
        TwitchRTMPService   svr             = TwitchRTMPService.gTwitchRTMPService;
        // Picks the first missing step. No authorization code means a fresh browser login, a code
        // without an access token still has to be exchanged, and with both the channel is fetched.
        if (svr.GetAuthCode().length() <= 0)
            OpenBrowser();
        else if ( svr.GetAccessToken().length() <= 0 )
            RequestOAuth();
        else
            RequestToGetChannel();
    }

    private void UpdateLoginButton() {
        //Update login UI
        Resources resources             = BroadcastActivity.gBroadcastActivity.getResources();
        String    displayName           = TwitchRTMPService.gTwitchRTMPService.GetDisplayName();
        if (displayName.length() > 0 ) {
            String  templateLogout      = resources.getString( R.string.snslogin_logout );
            String  logout              = String.format( templateLogout, displayName );
            mLoginButton.setText( logout );
        }
        else {
            String  login               = resources.getString( R.string.snslogin_login );
            mLoginButton.setText( login );
        }
    }

    private void OpenBrowser() {
        // Also reached from the token reply, which may come after the page was left.
        if ( !isAdded() ) return;
        Intent      intent          = new Intent( BroadcastActivity.gBroadcastActivity.getApplication(), AOuth2ConnectionActivity.class );
        intent.putExtra("url", TwitchRTMPService.gTwitchRTMPService.GetLoginURL() );
        intent.putExtra( "loginstate", "" );

        //Pre-start activity
        AOuth2ConnectionActivity.mCallback      = this;
        startActivity( intent );
    }
    //endregion

    //region Override
    @Override
    public void onPause() {
        super.onPause();

        BroadcastActivity.gBroadcastActivity.hideSystemUI();
    }

    @Override
    public void OnSNSConnectionClose(Intent intent) {
        TwitchRTMPService   svr         = TwitchRTMPService.gTwitchRTMPService;
        // The extra named accessToken is stored as the authorization code, which RequestOAuth then
        // exchanges. The static callback is cleared so it no longer holds this fragment.
        svr.SetAuthCode(intent.getStringExtra("accessToken") );
        AOuth2ConnectionActivity.mCallback      = null;
        RequestOAuth();
    }

    private void RequestOAuth() {
        TwitchRTMPService   svr         = TwitchRTMPService.gTwitchRTMPService;
        svr.RequestOAuth(new ITL_RESTCallback() {
            @Override
            public void OnNotify_Received(String response) {
                if ( svr.GetAccessToken().length() > 0 )
                    RequestToGetChannel();
                else {
                    // A reply without an access token means the exchange gave no token, so the
                    // code is discarded and the browser login starts over. This repeats until an
                    // exchange yields a token.
                    svr.SetAuthCode( "" );
                    OpenBrowser();
                }
            }
        });
    }

    private void RequestToGetChannel() {
        TwitchRTMPService   svr         = TwitchRTMPService.gTwitchRTMPService;
        svr.RequestToGetChannel( new ITL_RESTCallback() {
            @Override
            public void OnNotify_Received(String response) {
                //After receive the channel, update UI
                UpdateLoginButton();
            }
        });
    }
    //endregion
}
