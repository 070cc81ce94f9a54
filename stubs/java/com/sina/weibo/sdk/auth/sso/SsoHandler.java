// Stand-in for the Weibo SDK 4.x SsoHandler (not served): a plain sign-in. The sign-in page is the
// host's, so authorize() asks Weibo's authorize endpoint for a token as that page would, reads the
// redirect it answers with, and hands the token or the error to the listener on the main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SsoHandler {
    public SsoHandler(Activity activity) {
    }

    public void authorize(final WbAuthListener listener) {
        final AuthInfo info = WbSdk.getAuthInfo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri redirect = requestAuthorize(info);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (redirect == null) {
                            listener.onFailure(new WbConnectErrorMessage("network error"));
                            return;
                        }
                        // The token comes in the fragment, an error in the query.
                        Uri params = Uri.parse("?" + (redirect.getEncodedFragment() != null ? redirect.getEncodedFragment() : redirect.getEncodedQuery()));
                        String token = params.getQueryParameter("access_token");
                        if (token == null) {
                            listener.onFailure(new WbConnectErrorMessage(params.getQueryParameter("error")));
                            return;
                        }
                        String expires = params.getQueryParameter("expires_in");
                        listener.onSuccess(new Oauth2AccessToken(token, params.getQueryParameter("uid"), expires != null ? Long.parseLong(expires) : 0));
                    }
                });
            }
        }).start();
    }

    private static Uri requestAuthorize(AuthInfo info) {
        try {
            String url = Uri.parse("https://api.weibo.com/oauth2/authorize").buildUpon()
                    .appendQueryParameter("client_id", info.getAppKey())
                    .appendQueryParameter("redirect_uri", info.getRedirectUrl())
                    .appendQueryParameter("scope", info.getScope())
                    .appendQueryParameter("response_type", "token").build().toString();
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            String location = con.getHeaderField("Location");
            con.disconnect();
            return location != null ? Uri.parse(location) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
