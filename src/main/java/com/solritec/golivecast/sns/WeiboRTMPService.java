/*
 * Runs a Weibo live broadcast from one shared instance. QueryUserInfo fetches the screen name
 * using the app key from the manifest metadata, CreateLiveService asks the live proxy API for a
 * new live and stores its live ID, room ID and RTMP URL, and StopLiveService posts a stop update.
 * Title and privacy scope persist in default shared preferences under the "Weibo_" prefix.
 * QueryComments needs the room ID from a successful create and merges the pulled messages into the
 * inherited comment map and list, which drop duplicates and hold at most 50 entries.
 */
package com.solritec.golivecast.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.common.GoLivecastReasonCallback;
import com.solritec.golivecast.fragment.livesetting.SNSWeiboFragment;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.quavatra.tl_restlibrary.ITL_RESTCallback;
import sg.quavatra.tl_restlibrary.TL_RESTCommandForOkHttp;

public class WeiboRTMPService extends LiveServiceBase {

    public static WeiboRTMPService gWeiboRTMPService;
    /**
     * Created on the first call. Every caller then shares the IDs, the start guard and the
     * comments held here.
     */
    public static WeiboRTMPService SharedInstance() {

        if (gWeiboRTMPService == null) {
            gWeiboRTMPService = new WeiboRTMPService();
        }
        return gWeiboRTMPService;
    }

    protected String mScreenName;
    protected String mLiveID;
    /**
     * Snapshot of the stored scope, taken when a live is created and sent as "published".
     */
    protected int mPrivacyScope;
    protected String mRoomID;
    /**
     * True from a CreateLiveService call until its result is posted on the main thread, or until a
     * matching stop clears it. While it is true, further creates are ignored.
     */
    protected boolean mStartingLive;


    private WeiboRTMPService() {
        mPrefix = "Weibo_";
        mScreenName = "";
        mLiveID = "";
        mRoomID = "";
        mStartingLive = false;
    }
    /**
     * Clears only local state; the server is not told.
     */
    public void RevokeOAuth() {
        SetAccessToken("");
        SetRTMPURL("");
        SetStreamKey("");
        SetUserID("");
        mScreenName = "";
        mLiveID = "";
        mRoomID = "";
    }
    public String GetDisplayName() { return mScreenName; }


    @Override
    public String GetServiceName() {
        return BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.sns_weibo);
    }
    @Override
    public Fragment GetSettingFragment() { return new SNSWeiboFragment(); }


    /**
     * A stored null or empty title falls back to "GO:LIVECAST", so the result is never empty.
     */
    public String GetTitle() {
        Context context = BroadcastActivity.gBroadcastActivity;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String ret = sp.getString(mPrefix + "Title", "GO:LIVECAST");
        if (ret == null || ret.length() == 0) {
            ret = "GO:LIVECAST";
        }

        return ret;
    }
    public void SetTitle(String title) {
        // Null becomes the default title. An empty string is stored as is, and GetTitle maps it to
        // the default when read.
        if (title == null) title = "GO:LIVECAST";

        Context context = BroadcastActivity.gBroadcastActivity;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(mPrefix + "Title", title);
        editor.apply();
    }
    public int GetPrivacyScope() {
        Context context = BroadcastActivity.gBroadcastActivity;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when nothing has been stored.
        int value = sp.getInt(mPrefix + "PrivacyScope", 0);
        return value;
    }
    public void SetPrivacyScope(int value) {
        Context context = BroadcastActivity.gBroadcastActivity;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(mPrefix + "PrivacyScope", value);
        editor.apply();
    }
    public void QueryUserInfo(final ITL_RESTCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Context context = BroadcastActivity.gBroadcastActivity;

                ApplicationInfo appInfo = null;
                try {
                    appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                // The app key is read as integer metadata and sent as its decimal string.
                String appKey = String.valueOf(appInfo.metaData.getInt("WEIBO_APPKEY"));

                HashMap<String, String> params = new HashMap<>();
                params.put("source", appKey);
                params.put("access_token", GetAccessToken());
                params.put("uid", GetUserID());
                String ret = TL_RESTCommandForOkHttp.GetCall("https://api.weibo.com/2/users/show.json", params);
                try {
                    JSONObject json = new JSONObject(ret);
                    // Only a successful parse changes the screen name; otherwise the previous
                    // value is kept.
                    mScreenName = json.getString("screen_name");
                } catch (org.json.JSONException ignored) {
                }


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback may be null; when given, it receives the raw response on
                        // the main thread.
                        if (callback != null) {
                            callback.OnNotify_Received(ret);
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Does not call the base class check. Starting depends on the access token and on the title,
     * which GetTitle never returns empty.
     */
    @Override
    public boolean CanStart() {
        if (GetAccessToken().length() <= 0) return false;
        if (GetTitle().length() <= 0) return false;

        return (GetAccessToken().length() > 0);
    }

    /**
     * Runs synchronously on the calling thread, which is CreateLiveService's worker, and forgets
     * the live ID whatever the stop request returns.
     */
    private void UpdateToStop() {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", GetAccessToken());
        params.put("id", mLiveID);
        params.put("stop", "1");
        TL_RESTCommandForOkHttp.PostCall("https://api.weibo.com/2/proxy/live/update", params, null);
        mLiveID = "";
    }
    @Override
    public void CreateLiveService(final GoLivecastReasonCallback cb) {
        // A second call while a create is pending returns at once, without calling cb.
        if (mStartingLive) return;
        mStartingLive = true;
        ClearComment();


        new Thread(new Runnable() {
            @Override
            public void run() {
                // A live that is still recorded is stopped before the new one is created.
                if (mLiveID.length() > 0) {
                    UpdateToStop();
                }


                HashMap<String, String> params = new HashMap<>();
                params.put("access_token", GetAccessToken());
                // The title field is fixed. The user's title goes into "summary", URL-encoded, and
                // is left out if encoding throws.
                params.put("title", "GO:LIVECAST");
                params.put("width", String.valueOf(BroadcastActivity.gBroadcastWidth));
                params.put("height", String.valueOf(BroadcastActivity.gBroadcastHeight));
                mPrivacyScope = GetPrivacyScope();
                params.put("published", String.valueOf(mPrivacyScope));
                params.put("replay", "1");
                try {
                    params.put("summary", URLEncoder.encode(GetTitle(), "UTF-8"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                String ret = TL_RESTCommandForOkHttp.PostCall("https://api.weibo.com/2/proxy/live/create", params, null);
                try {
                    JSONObject json = new JSONObject(ret);
                    // An error response clears the IDs and the URL. A response that is not JSON
                    // leaves them as they were.
                    if (json.has("error") == false) {
                        mLiveID = json.getString("id");
                        mRoomID = json.getString("room_id");
                        String url = json.getString("url");
                        SetRTMPURL(url);
                    } else {
                        mLiveID = "";
                        mRoomID = "";
                        SetRTMPURL("");
                    }
                } catch (org.json.JSONException ignored) {
                }


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The guard is released on the main thread, and cb gets true with an empty
                        // reason whatever the response held.
                        mStartingLive = false;
                        if (cb != null) {
                            cb.onFinished(true, "");
                        }
                    }
                });

            }
        }).start();
    }

    @Override
    public void StopLiveService() {
        if (mLiveID.length() > 0) {
            // The current ID is captured so that the stop targets this live even if the field
            // changes meanwhile.
            final String liveID = mLiveID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("access_token", GetAccessToken());
                    params.put("id", liveID);
                    params.put("stop", "1");
                    params.put("title", GetTitle());
                    TL_RESTCommandForOkHttp.PostCall("https://api.weibo.com/2/proxy/live/update", params, null);
                    // A create started meanwhile owns the IDs and the start guard now.
                    if (mLiveID.equals(liveID)) {
                        mLiveID = "";
                        mRoomID = "";
                        mStartingLive = false;
                    }
                }
            }).start();
        }
        // The base stop runs immediately, without waiting for the update request.
        super.StopLiveService();
    }

    @Override
    public void QueryComments(final String cursorID, final int maxCount, final LiveServiceCommentCallback cb) {

        // Without a room ID from a successful create, no poll is made and cb is not called.
        if (mRoomID == null) return;
        if (mRoomID.length() <= 0) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("access_token", GetAccessToken());
                params.put("room_id", mRoomID);
                String ret = TL_RESTCommandForOkHttp.PostCall("https://api.weibo.com/2/liveim/message/pull.stream", params, null);

                try {
                    // The response is parsed as a top-level array. cb always receives null, so no
                    // cursor is passed back.
                    JSONArray arr = new JSONArray(ret);
                    int cnt = arr.length();
                    for (int i = 0; i < cnt; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        AppendComment(item);
                    }
                    if (cb != null) {
                        cb.onReceivedComment(null);
                    }
                } catch (org.json.JSONException ignored) {
                }
            }
        }).start();
    }
    /**
     * Synchronized on the instance, so overlapping polls do not interleave their updates to the
     * map and list. Lines are deduplicated by "mid", and the oldest is evicted past 50.
     */
    private synchronized void AppendComment(JSONObject item) {
        try {
            String commentID = item.getString("mid");
            JSONObject senderInfo = item.getJSONObject("sender_info");
            String name = senderInfo.getString("screen_name");
            String message = item.getString("content");

            if (mCommentLineMap.containsKey(commentID) == false) {
                LiveServiceComment line = new LiveServiceComment();
                mCommentLineMap.put(commentID, line);
                mCommentLineArray.add(line);

                line.mID = commentID;
                line.mName = name;
                line.mMessage = message;


                if (mCommentLineArray.size() > 50) {
                    LiveServiceComment oldest = mCommentLineArray.get(0);
                    mCommentLineMap.remove(oldest.mID);
                    mCommentLineArray.remove(0);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
