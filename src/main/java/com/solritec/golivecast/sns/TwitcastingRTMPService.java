/*
 * Drives a Twitcasting broadcast through one shared instance. GetLoginURL builds an implicit-grant
 * login URL with a random state, VerifyCredentials fills the display name and user ID,
 * QueryRTMPURL fetches the ingest URL and stream key, and QueryCurrentLive finds the running movie
 * ID. QueryComments needs that movie ID, and when it is empty it only starts the lookup, so polls
 * return comments only after a lookup has succeeded. Each request runs on a new thread, stores its
 * results in the shared fields and posts the raw response text to the main looper for the caller's
 * callback.
 */
package com.solritec.golivecast.sns;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.fragment.livesetting.SNSTwitcastingFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.quavatra.tl_restlibrary.ITL_RESTCallback;
import sg.quavatra.tl_restlibrary.TL_RESTCommand;

public class TwitcastingRTMPService extends LiveServiceBase {
    public static TwitcastingRTMPService gTwitcastingRTMPService;
    /**
     * Creates the instance on the first call; later calls return the same object, so every caller
     * shares the login, stream and comment state below.
     */
    public static TwitcastingRTMPService SharedInstance() {
        if (gTwitcastingRTMPService == null) {
            gTwitcastingRTMPService = new TwitcastingRTMPService();
        }
        return gTwitcastingRTMPService;
    }


    /**
     * Replaced by each GetLoginURL call, so GetLoginState only matches the state of the most
     * recent login URL.
     */
    private String mState;
    private String mDisplayName;
    /**
     * Movie ID of the current broadcast. It is empty until QueryCurrentLive finds one, and
     * StopLiveService empties it again.
     */
    private String mLiveID;
    /**
     * Set by AppendComment when a response adds a comment that moves the cursor, and reset at the
     * start of each poll under the instance lock.
     */
    private boolean mGotNewComment;

    private TwitcastingRTMPService() {
        super();
        mPrefix = "Twitcasting_";
        PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        mDisplayName = "";
        mLiveID = "";
        mGotNewComment = false;
    }
    @Override
    public String GetServiceName() {return BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.sns_twitcasting);}

    @Override
    public Fragment GetSettingFragment() { return new SNSTwitcastingFragment();  }

    @Override
    public void StopLiveService() {
        // Emptying the ID makes the next QueryComments look the movie up again instead of polling
        // a finished one.
        mLiveID = "";
        super.StopLiveService();
    }

    @Override
    public String GetRTMPStreamURL() {
        String url = GetRTMPURL();
        // An empty URL gives an empty result, and a missing stream key gives the URL unchanged.
        if (url.length() <= 0) return "";
        String streamKey = GetStreamKey();
        if (streamKey.length() <= 0) return url;

        int idx = url.indexOf("/live?");
        String ret = url.substring(0, idx + 5) + "/" + streamKey + "?";
        ret = ret + url.substring(idx + 6, url.length()) + "&super=1";

        return ret;
    }


    private static final String Twitcasting_ClientID = "YOUR_TWITCASTING_CLIENT_ID";
    private static final String Twitcasting_SecretID = "YOUR_TWITCASTING_CLIENT_SECRET";

    public String GetLoginURL() {

        // Each call generates a fresh random state, which is embedded in the URL and kept for
        // comparison by the caller.
        mState = UUID.randomUUID().toString();
        String ret = "https://apiv2.twitcasting.tv/oauth2/authorize?client_id=" + Twitcasting_ClientID + "&response_type=token&state=" + mState;
        return ret;
    }
    public String GetLoginState() {
        return mState;
    }
    public String GetDisplayName() {

        return mDisplayName;
    }
    @Override
    public boolean CanStart() {
        // Starting also requires the user ID that VerifyCredentials sets, on top of the base class
        // checks.
        if (GetUserID().length() <= 0) return false;
        return super.CanStart();
    }

    /**
     * Clears only the locally stored credentials and stream settings; no request is sent to the
     * server.
     */
    public void RevokeOAuth() {
        SetAccessToken("");
        SetRTMPURL("");
        SetStreamKey("");
        mDisplayName = "";
        SetUserID("");
    }
    /**
     * The bearer token is read on every call, so a token change applies to the next request.
     */
    protected HashMap<String, String> GetHTTPHeader() {
        HashMap<String,String> headers = new HashMap<>();
        headers.put("Content-Type",    "application/x-www-form-urlencoded");
        headers.put("Accept",          "application/json");
        headers.put("X-Api-Version",   "2.0");
        headers.put("Authorization",   "Bearer " + GetAccessToken());
        return headers;
    }
    public void VerifyCredentials(final ITL_RESTCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the request, so a failed or incomplete response leaves them empty
                // rather than stale.
                mDisplayName = "";
                SetUserID("");

                final String ret = TL_RESTCommand.GetCall(
                        "https://apiv2.twitcasting.tv/verify_credentials",
                        GetHTTPHeader());

                try {
                    JSONObject json = new JSONObject(ret);
                    // Without a "user" object, both fields stay empty, but the callback still
                    // receives the raw text.
                    if (json.has("user")) {
                        json = json.getJSONObject("user");
                        mDisplayName = json.getString("name");
                        SetUserID(json.getString("id"));
                    }

                } catch (org.json.JSONException ignored) {}



                // The callback always runs on the main thread with the raw response, even after a
                // parse failure. Here the callback must be non-null.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.OnNotify_Received(ret);
                    }
                });
            }
        }).start();
    }

    public void QueryRTMPURL(final ITL_RESTCallback callback) {
        // Cleared synchronously before the thread starts, so a caller that reads the values right
        // away sees empty strings, not the old ones.
        SetRTMPURL("");
        SetStreamKey("");
        new Thread(new Runnable() {
            @Override
            public void run() {

                final String ret = TL_RESTCommand.GetCall(
                        "https://apiv2.twitcasting.tv/rtmp_url",
                        GetHTTPHeader());

                try {
                    JSONObject json = new JSONObject(ret);
                    // If "url" is missing, the exception also skips the stream key, and both stay
                    // empty.
                    SetRTMPURL(json.getString("url"));
                    SetStreamKey(json.getString("stream_key"));
                } catch (org.json.JSONException ignored) {}


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.OnNotify_Received(ret);
                    }
                });
            }
        }).start();
    }

    public void QueryCurrentLive(final ITL_RESTCallback callback) {
        mLiveID = "";
        new Thread(new Runnable() {
            @Override
            public void run() {

                String user_id = GetUserID();
                String user_id_UTF8 = user_id;
                try {
                    // The user ID is encoded because it is placed in the URL path. If encoding
                    // fails, the raw ID is used.
                    user_id_UTF8 = URLEncoder.encode(user_id, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                final String url = String.format("https://apiv2.twitcasting.tv/users/%s/current_live", user_id_UTF8);

                final String ret = TL_RESTCommand.GetCall(url, GetHTTPHeader());
                try {
                    JSONObject json = new JSONObject(ret);
                    if (json.has("movie")) {
                        json = json.getJSONObject("movie");
                        mLiveID = json.getString("id");
                    }
                } catch (org.json.JSONException ignored) {}

                // The callback is optional here, because QueryComments calls this with null.
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.OnNotify_Received(ret);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void QueryComments(final String cursorID, final int maxCount, final LiveServiceCommentCallback cb) {
        // With no movie ID yet, this call only starts the lookup and returns without calling cb,
        // so the comments arrive on a later poll.
        if (mLiveID.length() <= 0) {
            QueryCurrentLive(null);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = String.format("https://apiv2.twitcasting.tv/movies/%s/comments", mLiveID);


                // Builds the query string. For example, maxCount 10 and cursor "123" give
                // "?limit=10&slice_id=123", and maxCount 0 gives "?slice_id=123".
                boolean needAnd = false;
                if (maxCount > 0) {
                    url = url + "?limit=" + String.valueOf(maxCount);
                    needAnd = true;
                }
                if (cursorID.length() > 0) {
                    if (needAnd) {
                        url = url + "&slice_id=" + cursorID;
                    } else {
                        url = url + "?slice_id=" + cursorID;
                    }
                }
                Log.d("TwitcastingRTMPService", "GetCall");
                String ret = TL_RESTCommand.GetCall(url, GetHTTPHeader());
                // Overlapping polls and the readers of the list take turns on this lock.
                synchronized (TwitcastingRTMPService.this) {
                    // Reset so the flag reflects only comments added from this response.
                    mGotNewComment = false;
                    try {
                        JSONObject json = new JSONObject(ret);
                        if (json.has("comments")) {
                            JSONArray arr = json.getJSONArray("comments");
                            int cnt = arr.length();
                            for (int i = 0; i < cnt; i++) {
                                JSONObject item = arr.getJSONObject(i);
                                AppendComment(item);
                            }
                            // cb is called only when the response has a "comments" array. It
                            // receives the new cursor when the cursor moved, and null otherwise.
                            if (cb != null) {
                                if (mGotNewComment) {
                                    cb.onReceivedComment(mLastCommentCursorID);
                                } else {
                                    cb.onReceivedComment(null);
                                }
                            }
                        }

                    } catch (org.json.JSONException ignored) {}
                }
            }
        }).start();
    }
    /**
     * Called only inside the lock in QueryComments. It skips IDs already in the map and keeps at
     * most 50 lines; for example, the 51st new comment evicts the oldest from both the list and
     * the map.
     */
    private void AppendComment(JSONObject item) {
        Log.d("AA", item.toString());
        try {
            String commentID = item.getString("id");
            JSONObject from_user = item.getJSONObject("from_user");
            String name = from_user.getString("name");
            String message = item.getString("message");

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

                // The cursor ends up as the ID of the last new comment in response order.
                if (mLastCommentCursorID.equals(commentID) == false) {
                    mLastCommentCursorID = commentID;
                    mGotNewComment = true;
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    public String GetLogoutURL() { return "https://twitcasting.tv/?logout=1";
    }



    @Override
    public int GetRecommendVideoBitRate() { return 3*1024*1024; }
    @Override
    public int GetRecommendAudioBitRate() { return 64000;}
}
