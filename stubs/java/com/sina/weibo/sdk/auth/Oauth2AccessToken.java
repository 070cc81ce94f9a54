// Stand-in for the Weibo SDK 4.x Oauth2AccessToken: the token, user id and expiry a sign-in gave.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String mToken;
    private final String mUid;
    private final long mExpiresTime;

    public Oauth2AccessToken(String token, String uid, long expiresInSeconds) {
        mToken = token;
        mUid = uid;
        mExpiresTime = System.currentTimeMillis() + expiresInSeconds * 1000;
    }

    public boolean isSessionValid() {
        return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() { return mToken; }
    public String getUid() { return mUid; }
}
