/*
 * Runs the Weibo SDK sign-in. onCreate reads the app key and redirect URI from manifest meta-data,
 * registers them through WbSdk.install, and starts authorization with an SsoHandler. The SDK
 * replies through SelfWbAuthListener: a valid token and user id are stored on the shared
 * WeiboRTMPService instance, while cancellation, an invalid session or a failure shows a toast.
 * Every listener branch ends by finishing the activity, and no activity result is set.
 */
package com.solritec.golivecast.sns.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.WeiboRTMPService;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WeiboConnectionActivity extends AppCompatActivity {

    /** 登录授权信息 */
    private SsoHandler mSsoHandler;
    /**
     * Assigned in onSuccess and read only inside that same callback.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * 授权范围
     */
    private static final String SCOPE =
            "all";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_connection);

        // GET_META_DATA is needed for ApplicationInfo.metaData to be filled in at all.
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The key is stored as an integer meta-data value, so it is read with getInt and turned
        // back into a decimal string; a missing entry gives "0".
        String strAppKey = String.valueOf(appInfo.metaData.getInt("WEIBO_APPKEY"));
        String strRedirectURI = appInfo.metaData.getString("WEIBO_REDIRECT_URI");

        // Because this runs in onCreate, every new instance of the activity, including one
        // recreated by the system, starts a fresh sign-in.
        WbSdk.install(this, new AuthInfo(this, strAppKey, strRedirectURI, SCOPE));
        mSsoHandler = new SsoHandler(this);
        mSsoHandler.authorize(new SelfWbAuthListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 微博认证授权回调类。
     * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
     * 该回调才会被执行。
     * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
     */
    private class SelfWbAuthListener implements com.sina.weibo.sdk.auth.WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // The work is posted to the UI thread, so finish and the toast in cancel run there
            // whatever thread delivers the callback.
            WeiboConnectionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAccessToken = token;
                    // An invalid session ends the sign-in as cancel() does, with its message.
                    if (mAccessToken.isSessionValid()) {
                        // The result goes to the static service instance, which is used without a
                        // null check, rather than back through an activity result.
                        WeiboRTMPService rtmpservice = WeiboRTMPService.gWeiboRTMPService;

                        // 将 Token 和 UID 设置到 WeiboRTMPService
                        String accessToken = mAccessToken.getToken();
                        String userID = mAccessToken.getUid();

                        // Token and user id are both set before finish; the caller learns of
                        // success only through the service's state.
                        rtmpservice.SetAccessToken(accessToken);
                        rtmpservice.SetUserID(userID);

                        finish();
                    } else {
                        cancel();
                    }
                }
            });
        }

        @Override
        public void cancel() {
            // Also reached from onSuccess, on the UI thread, when the session is invalid.
            Resources res = getResources();
            Toast.makeText(WeiboConnectionActivity.this,
                    res.getString(R.string.err_cannotobtainconnectioninfo), Toast.LENGTH_LONG).show();

            finish();
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            Resources res = getResources();
            // The SDK's error text is appended to the localized message and is also logged under
            // the "Weibo" tag.
            Toast.makeText(WeiboConnectionActivity.this,res.getString(R.string.err_varification)
                    + errorMessage.getErrorMessage(), Toast.LENGTH_LONG).show();

            Log.i("Weibo", errorMessage.getErrorMessage());

            finish();
        }
    }
}
