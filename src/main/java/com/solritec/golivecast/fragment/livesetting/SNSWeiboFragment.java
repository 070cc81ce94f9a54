/*
 * Runs the Weibo login, broadcast title and privacy scope screen, with every value kept in the
 * shared WeiboRTMPService singleton. Login starts WeiboConnectionActivity without a callback, and
 * the button is refreshed again in onResume. When a token exists but no display name is known,
 * UpdateLoginButton calls LoginCheck to query the user info, and that reply refreshes the button.
 * The title is written back to the service only in onPause, while the privacy scope is written on
 * each radio change.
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
import com.solritec.golivecast.sns.WeiboRTMPService;
import com.solritec.golivecast.sns.activity.WeiboConnectionActivity;

import sg.quavatra.tl_restlibrary.ITL_RESTCallback;

public class SNSWeiboFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    //region Property
    private EditText mTitleTextView;
    private RadioGroup mPrivacyScopeRadioGroup;
    //endregion

    private Button mLoginButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_snsweibo, container, false );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final WeiboRTMPService svr = WeiboRTMPService.gWeiboRTMPService;
        //Login Button
        mLoginButton = view.findViewById(R.id.snsweibo_login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signed-in state is decided by the access token here, not the display name.
                // Logging out refreshes the button right after the revoke call, with no callback
                // to wait for.
                if(svr.GetAccessToken().length() <= 0) {
                    OpenBrowser();
                } else {
                    svr.RevokeOAuth();
                    UpdateLoginButton();
                }
            }
        });
        UpdateLoginButton();

        //EditText
        mTitleTextView = view.findViewById(R.id.snsweibo_title_editText);
        mTitleTextView.setText(svr.GetTitle());

        //RadioGroup
        mPrivacyScopeRadioGroup = view.findViewById(R.id.snsweibo_scope_radioGroup);
        // Scope 0 maps to the everyone button and any other value to only-me. The listener is
        // attached afterwards, so this initial check does not write back to the service.
        mPrivacyScopeRadioGroup.check(svr.GetPrivacyScope() == 0 ? R.id.scope_everyone_radioButton : R.id.scope_onlyme_radioButton);
        mPrivacyScopeRadioGroup.setOnCheckedChangeListener(this);
    }

    private void LoginCheck() {
        final WeiboRTMPService svr = WeiboRTMPService.gWeiboRTMPService;
        if (svr.GetAccessToken().length() <= 0)
            OpenBrowser();
        else
            svr.QueryUserInfo(new ITL_RESTCallback() {
                @Override
                public void OnNotify_Received(String response) {
                    // When the query still yields no name, the button is left as is. This stops
                    // LoginCheck and UpdateLoginButton from calling each other again.
                    if (svr.GetDisplayName().length() > 0) UpdateLoginButton();
                }
            });
    }

    //region Functions
    private void OpenBrowser() {
        // No extras or callback are passed; the outcome is picked up by onResume when this page
        // comes back to the foreground.
        Intent intent = new Intent(BroadcastActivity.gBroadcastActivity.getApplication(), WeiboConnectionActivity.class);
        startActivity(intent);
    }

    private void UpdateLoginButton() {
        // Also reached from the user info reply, which may come after the page was left.
        if (!isAdded()) return;
        //Update login UI
        Resources resources = getResources();
        WeiboRTMPService svr = WeiboRTMPService.gWeiboRTMPService;
        String displayName = svr.GetDisplayName();
        if (displayName.length() > 0) {
            String templateLogout = resources.getString(R.string.snslogin_logout);
            String logout = String.format(templateLogout, displayName);
            mLoginButton.setText(logout);
        } else {
            String login = resources.getString(R.string.snslogin_login);
            mLoginButton.setText(login);
            // A token with no name yet means the user info is still unknown, so it is requested.
            // The reply calls back here only once a name exists.
            if(svr.GetAccessToken().length() > 0) {
                LoginCheck();
            }
        }
    }
    //endregion

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        WeiboRTMPService svr = WeiboRTMPService.gWeiboRTMPService;

        if ( radioGroup == mPrivacyScopeRadioGroup ) {
            // Stores 0 for the everyone button and 1 for any other, the inverse of the mapping
            // used when the view is set up.
            svr.SetPrivacyScope(checkedId == R.id.scope_everyone_radioButton ? 0 : 1);
        }
    }

    //region Override
    @Override
    public void onResume() {
        super.onResume();
        UpdateLoginButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        WeiboRTMPService svr = WeiboRTMPService.gWeiboRTMPService;
        // Pausing is the only point where typed title text reaches the service.
        svr.SetTitle(mTitleTextView.getText().toString());

        BroadcastActivity.gBroadcastActivity.hideSystemUI();
    }
    //endregion
}
