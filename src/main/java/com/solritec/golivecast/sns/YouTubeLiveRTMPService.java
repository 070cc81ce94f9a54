/*
 * Holds one YouTube Live session as a lazily created singleton: the user's auth code is redeemed
 * for a bearer token, and CreateLiveService then makes a broadcast, a stream and the binding
 * between them, storing the RTMP address, key and chat id. QueryComments pages through that chat
 * into the shared comment list, and SetBan and UnBan act on a comment's author. Every network call
 * runs on a new thread, and its results reach the caller through fields or callbacks.
 * StopLiveService clears the ids before the broadcast is ended in the background.
 */
package com.solritec.golivecast.sns;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.common.GoLivecastReasonCallback;
import com.solritec.golivecast.fragment.livesetting.SNSYouTubeLiveFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sg.quavatra.tl_restlibrary.ITL_RESTCallback;
import sg.quavatra.tl_restlibrary.TL_RESTCommand;

/**
 * YouTube Live: Google OAuth login (authorization code), then per live a broadcast and a stream
 * bound together through the YouTube Data API v3, live chat comments, and timeout/hide of a
 * commenter. Preference keys start with "YouTube_".
 */
public class YouTubeLiveRTMPService extends LiveServiceBase {
    public static YouTubeLiveRTMPService gYouTubeLiveRTMPService;

    /**
     * The first call creates the instance, and later calls return that same one.
     */
    public static YouTubeLiveRTMPService SharedInstance() {
        if(gYouTubeLiveRTMPService == null) {
            gYouTubeLiveRTMPService = new YouTubeLiveRTMPService();
        }
        return gYouTubeLiveRTMPService;
    }

    private static final String API = "https://www.googleapis.com/youtube/v3/";
    /**
     * Sent both in the login URL and in the token request, so the two always match.
     */
    private static final String REDIRECT_URI = "https://redirect.example/callback";
    /** The length of a timeout; a hide is a permanent ban. */
    private static final int TIMEOUT_SECONDS = 300;

    /**
     * Filled by SetAuthCode and emptied by ExchangeAccessTokenFromAuthCode after its request.
     */
    protected String mAuthCode = "";
    /**
     * Non-empty only after CreateLiveService has fully succeeded; StopLiveService uses it to end
     * the broadcast.
     */
    protected String mBroadcastID = "";
    /**
     * QueryComments does nothing while this is empty, and SetBan sends it as the chat to ban from.
     */
    protected String mLiveChatID = "";

    private YouTubeLiveRTMPService() {
        // Every preference key is this prefix plus a name, e.g. "YouTube_Title".
        mPrefix = "YouTube_";
    }

    private String GetYouTubeClientID() {
        // The client id and secret come from the app's string resources through
        // BroadcastActivity's static instance, so that activity must exist.
        return BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.youtube_clientid);
    }

    private String GetYouTubeSecretID() {
        return BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.youtube_secretid);
    }

    @Override
    public String GetServiceName() { return "YouTube Live"; }

    @Override
    public Fragment GetSettingFragment() { return new SNSYouTubeLiveFragment(); }

    @Override
    public boolean IsYoutube() { return true; }

    public String GetTitle() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        return pref.getString(mPrefix + "Title", "GO:LIVECAST");
    }
    public void SetTitle(String aTitle) {
        // A null title is stored as the default, but an empty string is stored as it is, which
        // makes CanStart false.
        if(aTitle == null) {
            aTitle = "GO:LIVECAST";
        }
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity).edit();
        ed.putString(mPrefix + "Title", aTitle);
        ed.apply();
    }

    /**
     * "Public", "Unlisted" or "Private"; sent lowercased as the broadcast's privacyStatus.
     */
    public String GetPrivacyScope() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        return pref.getString(mPrefix + "PrivacyScope", "Public");
    }
    public void SetPrivacyScope(String aPrivacy) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity).edit();
        ed.putString(mPrefix + "PrivacyScope", aPrivacy);
        ed.apply();
    }

    /**
     * The redirect_uri must equal the one ExchangeAccessTokenFromAuthCode sends.
     */
    public String GetLoginURL() throws UnsupportedEncodingException {
        // Each value is URL-encoded, and response_type=code asks Google for the one-time code that
        // SetAuthCode then receives.
        String ret = "https://accounts.google.com/o/oauth2/v2/auth?client_id=" + URLEncoder.encode(GetYouTubeClientID(), "UTF-8");
        ret += "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8");
        ret += "&response_type=code";
        ret += "&scope=" + URLEncoder.encode("https://www.googleapis.com/auth/youtube", "UTF-8");
        return ret;
    }

    public void SetAuthCode(String aAuthCode) {
        mAuthCode = aAuthCode == null ? "" : aAuthCode;
    }

    /**
     * Redeems the auth code for an access token on a worker thread. The token is cleared first,
     * so a refused code leaves the service logged out. callback runs on the main thread.
     */
    public void ExchangeAccessTokenFromAuthCode(final ITL_RESTCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SetAccessToken("");
                HashMap<String, String> params = new HashMap<>();
                params.put("code", mAuthCode);
                params.put("client_id", GetYouTubeClientID());
                params.put("client_secret", GetYouTubeSecretID());
                params.put("redirect_uri", REDIRECT_URI);
                params.put("grant_type", "authorization_code");
                // The form reply is passed to the callback unchanged, whether or not it holds a
                // token.
                final String ret = TL_RESTCommand.PostCall("https://oauth2.googleapis.com/token", params, new HashMap<>());
                try {
                    // An error reply has no access_token, so getString throws and the token stays
                    // the empty value set above.
                    SetAccessToken(new JSONObject(ret).getString("access_token"));
                } catch (JSONException ignored) {
                }
                // A code is redeemable once.
                mAuthCode = "";
                // Posting to the main looper lets the callback touch the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.OnNotify_Received(ret);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * URL and key come from CreateLiveService, so a token and a title are enough.
     */
    @Override
    public boolean CanStart() {
        // E.g. a token with title "GO:LIVECAST" gives true; an empty token or empty title gives
        // false.
        return GetAccessToken().length() > 0 && GetTitle().length() > 0;
    }

    protected HashMap<String, String> GetHTTPHeader() {
        HashMap<String, String> headers = new HashMap<>();
        // Every API request, both through the REST library and through JSONCall, carries this
        // bearer header.
        headers.put("Authorization", "Bearer " + GetAccessToken());
        return headers;
    }

    /**
     * Creates a broadcast and a stream, binds them, and keeps the stream's RTMP URL and key and
     * the broadcast's live chat id. Runs on a worker thread; callback is called there, with false
     * and the server's reply when a step fails.
     */
    @Override
    public void CreateLiveService(final GoLivecastReasonCallback callback) {
        // Everything per live is reset first, so a failed create leaves no URL, key or chat id
        // from an earlier live.
        ClearComment();
        mLastCommentCursorID = "";
        SetRTMPURL("");
        SetStreamKey("");
        mBroadcastID = "";
        mLiveChatID = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                String ret;
                try {
                    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    // The pattern labels the time 'Z', so the formatter must use UTC; without
                    // this, local time would be sent as UTC.
                    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                    JSONObject broadcast = new JSONObject()
                            .put("snippet", new JSONObject().put("title", GetTitle()).put("scheduledStartTime", iso.format(new Date())))
                            .put("status", new JSONObject().put("privacyStatus", GetPrivacyScope().toLowerCase(Locale.US)))
                            .put("contentDetails", new JSONObject().put("enableAutoStart", true).put("enableAutoStop", true));
                    // JSONCall throws on a non-2xx reply, which sends any failed step to the catch
                    // with the server's reply as the message.
                    ret = JSONCall("POST", API + "liveBroadcasts?part=snippet,status,contentDetails", broadcast);
                    JSONObject broadcastRet = new JSONObject(ret);
                    String broadcastID = broadcastRet.getString("id");
                    String liveChatID = broadcastRet.getJSONObject("snippet").getString("liveChatId");

                    JSONObject stream = new JSONObject()
                            .put("snippet", new JSONObject().put("title", GetTitle()))
                            .put("cdn", new JSONObject().put("ingestionType", "rtmp").put("resolution", "variable").put("frameRate", "variable"));
                    ret = JSONCall("POST", API + "liveStreams?part=snippet,cdn", stream);
                    JSONObject streamRet = new JSONObject(ret);
                    String streamID = streamRet.getString("id");
                    JSONObject ingestion = streamRet.getJSONObject("cdn").getJSONObject("ingestionInfo");

                    // The bind call takes its ids in the query string and has no body, so the form
                    // PostCall is enough here.
                    ret = TL_RESTCommand.PostCall(API + "liveBroadcasts/bind?part=id,contentDetails&id=" + broadcastID + "&streamId=" + streamID,
                            new HashMap<>(), GetHTTPHeader());
                    // The value is unused; an error reply has no top-level id, so this throws and
                    // the create fails.
                    new JSONObject(ret).getString("id");

                    // The fields are set only after all three calls have succeeded, so a partial
                    // failure leaves them empty.
                    mBroadcastID = broadcastID;
                    mLiveChatID = liveChatID;
                    SetRTMPURL(ingestion.getString("ingestionAddress"));
                    SetStreamKey(ingestion.getString("streamName"));
                } catch (JSONException e) {
                    callback.onFinished(false, e.getMessage());
                    return;
                }
                callback.onFinished(true, "");
            }
        }).start();
    }

    /**
     * Ends the broadcast on a worker thread; its chat closes with it.
     */
    @Override
    public void StopLiveService() {
        // Copying and clearing first means a second stop cannot end the same broadcast again, and
        // QueryComments stops at once.
        final String broadcastID = mBroadcastID;
        mBroadcastID = "";
        mLiveChatID = "";
        if(broadcastID.length() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Moves the broadcast to complete; the reply is not checked.
                    TL_RESTCommand.PostCall(API + "liveBroadcasts/transition?part=status&broadcastStatus=complete&id=" + broadcastID,
                            new HashMap<>(), GetHTTPHeader());
                }
            }).start();
        }
        super.StopLiveService();
    }

    /**
     * Reads the live chat from the page aCommentCursorID names ("" for the start), at most
     * aRetCount messages, and calls back on the worker thread with the next page token.
     */
    @Override
    public void QueryComments(final String aCommentCursorID, final int aRetCount, final LiveServiceCommentCallback aCommentCallback) {
        // A snapshot, so a stop during the request cannot change which chat is read.
        final String liveChatID = mLiveChatID;
        if(liveChatID.length() <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // E.g. aRetCount 20 gives maxResults=20, and an empty cursor sends no pageToken
                // and starts at the first page.
                String url = API + "liveChat/messages?part=snippet,authorDetails&liveChatId=" + liveChatID + "&maxResults=" + aRetCount;
                if(aCommentCursorID.length() > 0) {
                    url += "&pageToken=" + aCommentCursorID;
                }
                String ret = TL_RESTCommand.GetCall(url, GetHTTPHeader());
                try {
                    JSONObject json = new JSONObject(ret);
                    JSONArray items = json.getJSONArray("items");
                    for(int i = 0; i < items.length(); i++) {
                        AppendComment(items.getJSONObject(i));
                    }
                    // GetCurrentCursorID returns this token; passing it back as the cursor reads
                    // only messages after this page.
                    mLastCommentCursorID = json.getString("nextPageToken");
                } catch (JSONException ignored) {
                    return;
                }
                if(aCommentCallback != null) {
                    aCommentCallback.onReceivedComment(mLastCommentCursorID);
                }
            }
        }).start();
    }

    /**
     * Keeps at most 50 comments, as the other services do.
     */
    private synchronized void AppendComment(JSONObject item) throws JSONException {
        String commentID = item.getString("id");
        // Duplicates are skipped by id, so reading the same page again adds nothing.
        if(mCommentLineMap.containsKey(commentID)) {
            return;
        }
        JSONObject author = item.getJSONObject("authorDetails");
        LiveServiceComment line = new LiveServiceComment();
        line.mID = commentID;
        line.mName = author.getString("displayName");
        line.mMessage = item.getJSONObject("snippet").getString("displayMessage");
        line.mChannelID = author.getString("channelId");
        line.mChannelURL = author.getString("channelUrl");
        mCommentLineMap.put(commentID, line);
        mCommentLineArray.add(line);
        // Adding a 51st comment removes the oldest one from both the map and the list, keeping
        // them in step; synchronized because several worker threads can append.
        if(mCommentLineArray.size() > 50) {
            mCommentLineMap.remove(mCommentLineArray.get(0).mID);
            mCommentLineArray.remove(0);
        }
    }

    @Override
    public String GetCurrentCursorID() {
        return mLastCommentCursorID;
    }

    /**
     * Bans the comment's author from the live chat, for TIMEOUT_SECONDS when aTemporary, else for
     * good (hide). On success the comment's mBan holds the ban.
     */
    public void SetBan(final LiveServiceComment aComment, final boolean aTemporary) {
        final String liveChatID = mLiveChatID;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject snippet = new JSONObject()
                            .put("liveChatId", liveChatID)
                            .put("type", aTemporary ? "temporary" : "permanent")
                            .put("bannedUserDetails", new JSONObject().put("channelId", aComment.mChannelID));
                    if(aTemporary) {
                        snippet.put("banDurationSeconds", TIMEOUT_SECONDS);
                    }
                    String ret = JSONCall("POST", API + "liveChat/bans?part=snippet", new JSONObject().put("snippet", snippet));
                    LiveServiceCommentBan ban = new LiveServiceCommentBan();
                    ban.mTemporary = aTemporary;
                    // UnBan needs this id to delete the ban.
                    ban.mBanID = new JSONObject(ret).getString("id");
                    aComment.mBan = ban;
                } catch (JSONException ignored) {
                }
            }
        }).start();
    }

    /**
     * Lifts the comment's ban; mBan is cleared once the server has removed it.
     */
    public void UnBan(final LiveServiceComment aComment) {
        final LiveServiceCommentBan ban = aComment.mBan;
        if(ban == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A DELETE with no body; only the success of the call matters, not its reply.
                    JSONCall("DELETE", API + "liveChat/bans?id=" + ban.mBanID, null);
                    // Cleared only when JSONCall returned, that is, when the server accepted the
                    // delete.
                    aComment.mBan = null;
                } catch (JSONException ignored) {
                }
            }
        }).start();
    }

    /**
     * A YouTube Data API call with a JSON body (or none), which the REST library's form calls
     * can't send. Returns the reply body; a failed call throws, with the server's reply.
     */
    private String JSONCall(String aMethod, String aURL, JSONObject aBody) throws JSONException {
        String ret;
        try {
            Request.Builder builder = new Request.Builder().url(aURL);
            for(Map.Entry<String, String> entry : GetHTTPHeader().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            RequestBody body = aBody == null ? null : RequestBody.create(MediaType.parse("application/json; charset=utf-8"), aBody.toString());
            // A new client and a blocking execute, so callers must be on a worker thread, which
            // every caller here is.
            Response response = new OkHttpClient().newCall(builder.method(aMethod, body).build()).execute();
            ret = response.body().string();
            // A 2xx reply returns its body; anything else falls through and throws with that body
            // as the message.
            if(response.isSuccessful()) {
                return ret;
            }
        } catch (Exception e) {
            // A network or I/O failure becomes the exception's text, so callers see one failure
            // type either way.
            ret = e.toString();
        }
        throw new JSONException(ret);
    }
}
