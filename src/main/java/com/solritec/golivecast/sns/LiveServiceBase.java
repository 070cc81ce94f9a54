/*
 * Base for streaming destinations. Each setting is stored in default SharedPreferences under
 * mPrefix plus a key name, for example "CustomRTMP_URL". The stream URL is built from the saved
 * URL and stream key, and comments are buffered in an ID map plus a list in arrival order.
 * Subclasses override naming, the settings fragment, start checks, creation, stopping, comment
 * queries and bitrates. By default, creation only clears comments and reports success.
 */
package com.solritec.golivecast.sns;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.common.GoLivecastReasonCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class LiveServiceBase {
    /**
     * Keeps each service's preference keys apart; left "", keys have no prefix, so subclasses set
     * it in their constructors.
     */
    protected String mPrefix = "";
    /**
     * Cursor of the last comment page fetched; StopLiveService resets it to "".
     */
    protected String mLastCommentCursorID = "";

    /**
     * The map by comment ID and the ordered list hold the same objects and must be changed
     * together.
     */
    protected HashMap<String, LiveServiceComment> mCommentLineMap = new HashMap<>();
    protected ArrayList<LiveServiceComment> mCommentLineArray = new ArrayList<>();

    public String GetServiceName() {
        return "LiveServiceBase";
    }
    public Fragment GetSettingFragment() {
        return null;
    }
    /**
     * The callback must not be null; it is called at once with success and an empty reason.
     */
    public void CreateLiveService(GoLivecastReasonCallback callback) {
        ClearComment();

        callback.onFinished(true, "");
    }
    public void StopLiveService() {
        mLastCommentCursorID = "";
    }
    public String GetRTMPStreamURL() {
        String tURL = GetRTMPURL();
        if(tURL.length() <= 0) {
            return  "";
        }
        String tStreamKey = GetStreamKey();
        if(tStreamKey.length() <= 0) {
            return tURL;
        }

        if(tURL.endsWith("/")) {
            tURL = tURL.substring(0, tURL.length() - 1);
        }

        if(tStreamKey.startsWith("/") == true) {
            tStreamKey = tStreamKey.substring(1);
        }
        String tRet = tURL +"/" + tStreamKey;
        return  tRet;
    }

    public String GetAccessToken() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        // Each getter here returns "" when nothing is stored under its key.
        String tToken = pref.getString(mPrefix + "AccessToken", "");
        return tToken;
    }
    public void SetAccessToken(String aToken) {
        if(aToken == null) {
            aToken = "";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "AccessToken", aToken);
        ed.apply();
    }

    public String GetRTMPURL() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        String tURL = pref.getString(mPrefix + "URL", "");
        return tURL;
    }
    public void SetRTMPURL(String aURL) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "URL", aURL);
        ed.apply();
    }

    public String GetStreamKey() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        String tStreamKey = pref.getString(mPrefix + "StreamKey", "");
        return tStreamKey;
    }
    public void SetStreamKey(String aStreamKey) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "StreamKey", aStreamKey);
        ed.apply();
    }

    /**
     * Needs both a URL and a stream key; CustomRTMPService overrides this to need only the URL.
     */
    public boolean CanStart()
    {
        String tURL = GetRTMPURL();
        if(tURL.length() <= 0)
        {
            return false;
        }
        String tStreamKey = GetStreamKey();
        if(tStreamKey.length() <= 0)
        {
            return false;
        }
        return true;
    }

    public String GetUserID(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        String tUserID = pref.getString(mPrefix + "UserID", "");
        return tUserID;
    }
    public void SetUserID(String aUserID) {
        if(aUserID == null) {
            aUserID = "";
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(mPrefix + "UserID", aUserID);
        ed.apply();
    }


    /**
     * Installs new collections after clearing. Services that add comments on worker threads do
     * so under this object's lock, as this does.
     */
    public synchronized void ClearComment() {
        mCommentLineMap.clear();
        mCommentLineArray.clear();
        mCommentLineMap = new HashMap<>();
        mCommentLineArray = new ArrayList<>();
    }

    /**
     * Returns a copy taken under the lock, so a reader never sees the list while a worker adds to
     * it. Each service keeps it at no more than 50 entries, oldest first.
     */
    public synchronized ArrayList<LiveServiceComment> GetCommentArray() {
        return new ArrayList<>(mCommentLineArray);
    }

    /**
     * Does nothing, so the callback is never called for services that do not override it.
     */
    public void QueryComments(String aCommentCursorID, int aRetCount, LiveServiceCommentCallback aCommentCallback) {
    }

    public String GetCurrentCursorID() {
        return "";
    }

    public int GetRecommendAudioBitRate()
    {
        // Default audio bitrate; FacebookLiveRTMPService overrides only the video value.
        return 128000;
    }

    public int GetRecommendVideoBitRate()
    {
        return 3145728;
    }

    public boolean IsYoutube() {
        return false;
    }
    /**
     * Empty hook that subclasses may override.
     */
    public void KeepAlive() {}

}
