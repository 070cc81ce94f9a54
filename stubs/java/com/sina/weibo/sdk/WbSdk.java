// Stand-in for the Weibo SDK 4.x entry point (not served): keeps the app's AuthInfo for SsoHandler.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo gAuthInfo;

    public static void install(Context context, AuthInfo authInfo) {
        gAuthInfo = authInfo;
    }

    public static AuthInfo getAuthInfo() {
        return gAuthInfo;
    }
}
