/*
 * Connects the app to Twitch as one live service: it signs the user in through the OAuth
 * authorization-code flow, fetches the channel's display name and stream key, and keeps a fixed
 * list of ingest servers whose chosen index becomes the RTMP URL. It also relays chat messages
 * from the channel's IRC room into the shared comment list. Each network step runs on a new thread
 * and posts its caller's callback back to the main looper. One shared instance holds the auth
 * code, chat engine and server choice, while the display name and server index persist in default
 * shared preferences. The steps depend on each other in order: RequestOAuth exchanges the code set
 * by SetAuthCode, RequestToGetChannel uses the resulting access token, and CreateLiveService needs
 * the stored display name to join chat.
 */
package com.solritec.golivecast.sns;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.allatra.twirk.Twirk;
import com.allatra.twirk.TwirkBuilder;
import com.allatra.twirk.events.TwirkListener;
import com.allatra.twirk.types.twitchMessage.TwitchMessage;
import com.allatra.twirk.types.users.TwitchUser;
import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.common.GoLivecastReasonCallback;
import com.solritec.golivecast.fragment.livesetting.SNSTwitchFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.quavatra.tl_restlibrary.ITL_RESTCallback;
import sg.quavatra.tl_restlibrary.TL_RESTCommand;

public class TwitchRTMPService extends LiveServiceBase {
    public static TwitchRTMPService gTwitchRTMPService;

    /**
     * Creates the instance lazily on first call. The constructor reads preferences through
     * BroadcastActivity.gBroadcastActivity, so that activity must already be set before the first
     * call.
     */
    public static TwitchRTMPService SharedInstance() {
        if(gTwitchRTMPService == null) {
            gTwitchRTMPService = new TwitchRTMPService();
        }
        return gTwitchRTMPService;
    }

    /**
     * Appended to by the worker thread in RequestToGetIngestServerList and read from other
     * threads; the synchronized wrapper locks each single call. Each entry holds a "name" and a
     * "url_template" key.
     */
    protected List<JSONObject> mIgnestServers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Position in mIgnestServers of the chosen server. It is restored from preferences and may
     * point past the end while the list is still being filled.
     */
    protected int mSelectedIgnestServerIndex;
    /**
     * Code from the login redirect, exchanged for a token in RequestOAuth. It is cleared when that
     * exchange fails or the token is revoked.
     */
    protected String mAuthCode = "";
    /**
     * Live IRC chat connection, or null when none is open. CreateLiveService sets it;
     * onDisconnect, RevokeOAuth and StopLiveService clear it.
     */
    protected Twirk mChatEngine;
    /**
     * Set when a new chat message is stored and reset by QueryComments, so each poll reports only
     * messages that arrived since the previous poll.
     */
    protected boolean mChatGot = false;

    private TwitchRTMPService() {
        // Prefix for the preference keys, which gives keys such as "Twitch_IgnestServerIndex" and
        // "Twitch_DisplayName".
        mPrefix = "Twitch_";
        // Read before the worker starts, since the worker applies and stores this index.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        mSelectedIgnestServerIndex = preferences.getInt(mPrefix + "IgnestServerIndex", 0);
        // Returns at once while a worker fills the list, so the list can still be empty right
        // after construction.
        RequestToGetIngestServerList(null);
    }

    private String GetTwitchClientID() {
        return BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.twitch_clientid);
    }

    /**
     * Sent only in the token exchange inside RequestOAuth.
     */
    private String GetTwitchSecretID() {
        return BroadcastActivity.gBroadcastActivity.getResources().getString(R.string.twitch_secretid);
    }

    public void SetAuthCode(String authCode) {
        mAuthCode = authCode;
    }

    public String GetAuthCode() {
        return mAuthCode;
    }

    /**
     * Returns server names in list order for display; index i here matches the index passed to
     * SetIgnestServerIndex. The size is read once up front, so an empty list yields a zero-length
     * array. If an entry lacks "name", the catch ends the loop and the remaining slots stay null.
     */
    public String[] GetIgnestServers() {
        int count = mIgnestServers.size();
        String[] ret = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                JSONObject oneObj = mIgnestServers.get(i);
                ret[i] = oneObj.getString("name");
            }
        } catch (JSONException ignored) {
        }
        return ret;
    }

    /**
     * Stores the index in memory and preferences, then applies it to the RTMP URL when the list
     * already has that entry.
     */
    public void SetIgnestServerIndex(int serverIndex) {
        do {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity).edit();
            mSelectedIgnestServerIndex = serverIndex;
            // Persisted before the range check, so a choice made while the list is empty still
            // survives and is applied once the worker calls this method again.
            editor.putInt(mPrefix + "IgnestServerIndex", serverIndex);
            editor.apply();

            // Example: a saved index of 5 while the list holds 3 entries is stored but leaves the
            // RTMP URL unchanged. The list-filling worker calls this method again after its last
            // append, and the index then resolves.
            if (serverIndex >= mIgnestServers.size()) {
                return;
            }

            try {
                JSONObject oneObj = mIgnestServers.get(serverIndex);
                String oneURLPattern = oneObj.getString("url_template");
                // Strips the placeholder, so a template ending in "/app/{stream_key}" becomes one
                // ending in "/app/". The key itself is kept separately through SetStreamKey.
                String rtmpURL = oneURLPattern.replace("{stream_key}", "");
                SetRTMPURL(rtmpURL);
            } catch (JSONException ignored) {
                // A malformed entry leaves the previous RTMP URL in place.
                return;
            }

            return;

        } while (false);
    }

    public int GetIgnestServerIndex() {
        return mSelectedIgnestServerIndex;
    }

    /**
     * Returns an empty string until RequestToGetChannel stores a name. CreateLiveService
     * lowercases this value to form the chat channel and nickname.
     */
    public String GetDisplayName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity);
        String displayName = preferences.getString(mPrefix + "DisplayName", "");
        return displayName;
    }

    public void SetDisplayName(String displayName) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.gBroadcastActivity).edit();
        editor.putString(mPrefix + "DisplayName", displayName);
        editor.apply();
    }

    @Override
    public String GetServiceName() { return "Twitch"; }

    @Override
    public Fragment GetSettingFragment() {
        return new SNSTwitchFragment();
    }

    /**
     * Builds the authorize request for an authorization code with chat-read scope. The redirect
     * URI here must match the one sent in RequestOAuth for the code exchange to succeed.
     */
    public String GetLoginURL() {
        String ret = "https://id.twitch.tv/oauth2/authorize?client_id=" + GetTwitchClientID() + "&";
        ret += "redirect_uri=https://redirect.example/callback&";
        ret += "response_type=code&";
        ret += "scope=openid channel_read chat:read&";
        // Requests that the consent prompt be shown on each login, not skipped for an account that
        // already approved the app.
        ret += "force_verify=true";
        return ret;
    }

    /**
     * Form-encoded content type used by the token and revoke calls. RequestToGetChannel builds its
     * own headers because it also needs Client-Id and a bearer token.
     */
    protected HashMap<String, String> GetHTTPHeader() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    /**
     * Exchanges mAuthCode for an access token on a worker thread. The callback runs on the main
     * thread with the raw response body and is called without a null check, so it must be
     * non-null.
     */
    public void RequestOAuth(ITL_RESTCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                // Cleared first, so a failed exchange leaves no earlier token behind.
                SetAccessToken("");
                final HashMap<String, String> headers = GetHTTPHeader();
                final HashMap<String, String> params = new HashMap<>();
                params.put("client_id", GetTwitchClientID());
                params.put("client_secret", GetTwitchSecretID());
                params.put("code", mAuthCode);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", "https://redirect.example/callback");

                final String baseURL = "https://id.twitch.tv/oauth2/token";
                // PostCall returns the response body as a string, so this worker blocks until the
                // request completes.
                final String ret = TL_RESTCommand.PostCall(baseURL, params, headers);
                boolean retErr = false;
                String retAccessToken = "";
                try {
                    JSONObject obj = new JSONObject(ret);
                    // A response that is not JSON or has no "access_token" field throws and lands
                    // in the catch, which marks the attempt as failed.
                    retAccessToken = obj.getString("access_token");
                    SetAccessToken(retAccessToken);
                } catch (JSONException ignored) {
                    retErr = true;
                }

                if(retErr) {
                    // Dropping the code means the next attempt needs a fresh code from the login
                    // page.
                    SetAuthCode("");
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.OnNotify_Received(ret);
                    }
                });
            }
        }).start();
    }

    /**
     * Closes chat, revokes the token, and then clears every stored credential and the RTMP URL
     * whatever the revoke call returns. The optional callback gets the raw revoke response on the
     * main thread.
     */
    public void RevokeOAuth(ITL_RESTCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> params = new HashMap<>();
                params.put("client_id", GetTwitchClientID());
                // The token is read here before it is cleared below; reading it after the clear
                // would send an empty token.
                params.put("token", GetAccessToken());

                // Chat is closed first because the IRC connection authenticates with this same
                // token.
                if(mChatEngine != null) {
                    mChatEngine.close();
                    mChatEngine = null;
                }

                final String baseURL = "https://id.twitch.tv/oauth2/revoke";
                final String ret = TL_RESTCommand.PostCall(baseURL, params, GetHTTPHeader());

                SetAuthCode("");
                SetAccessToken("");
                SetRTMPURL("");
                SetStreamKey("");
                SetDisplayName("");
                // Reset so QueryComments does not report messages from the closed session.
                mChatGot = false;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.OnNotify_Received(ret);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * URL-encodes a value as UTF-8 and returns an empty string if the encoding is rejected.
     */
    private String getURLEncode(final String key) {
        String retVal = "";
        try {
            retVal = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return retVal;
    }

    /**
     * Looks up the signed-in user, then that user's stream key, storing both. Both values are
     * cleared on the caller's thread before the worker starts, so readers see empty values until
     * each lookup succeeds.
     */
    public void RequestToGetChannel(ITL_RESTCallback callback) {
        SetDisplayName("");
        SetStreamKey("");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Client-Id", GetTwitchClientID());
                // Both calls below reuse this header map; they need the token stored by
                // RequestOAuth.
                headers.put("Authorization", "Bearer " + GetAccessToken());

                final String baseURL = "https://api.twitch.tv/helix/users";
                final String ret = TL_RESTCommand.GetCall(baseURL, headers);

                String broadcasterId = "";
                try {
                    JSONObject obj = new JSONObject(ret);
                    JSONArray array = obj.getJSONArray("data");
                    // If "data" holds several users, the last one's name and id win. An empty
                    // array leaves broadcasterId empty.
                    for (int i = 0, size = array.length(); i < size; i++) {
                        JSONObject objectInArray = array.getJSONObject(i);
                        String displayName = objectInArray.getString("display_name");
                        SetDisplayName(displayName);
                        broadcasterId = objectInArray.getString("id"); // broadcaster_id
                    }
                }catch (JSONException ignored) {
                }

                // When the user lookup failed, this still runs with an empty broadcaster_id; the
                // key lookup then yields no "data" array and the stream key stays empty.
                final String keyURL = String.format("https://api.twitch.tv/helix/streams/key?broadcaster_id=%s", broadcasterId);
                final String keyRet = TL_RESTCommand.GetCall(keyURL, headers);

                try {
                    JSONObject keyObj = new JSONObject(keyRet);
                    JSONArray keyArray = keyObj.getJSONArray("data");
                    for (int i = 0, size = keyArray.length(); i < size; i++) {
                        JSONObject keyInArray = keyArray.getJSONObject(i);
                        String streamKey = keyInArray.getString("stream_key");
                        // The last entry wins if several keys are returned.
                        SetStreamKey(streamKey);
                    }
                }catch (JSONException ignored) {
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The callback receives the user-lookup response, not the stream-key
                            // response, so callers must read the key through the getter.
                            callback.OnNotify_Received(ret);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds the built-in ingest server list and then re-applies the saved index. The list is
     * cleared on the caller's thread and refilled on a worker, so it is briefly empty or partial.
     * The optional callback gets an empty string on the main thread once filling is done.
     */
    public void RequestToGetIngestServerList(ITL_RESTCallback callback) {
        mIgnestServers.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One map is reused; each pair of puts replaces both keys before the next
                // JSONObject is built from it.
                HashMap map = new HashMap<>();
                map.put("name", "Europe: Germany, Frankfurt (2)");
                map.put("url_template", "rtmp://fra02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "NA: Mexico, Queretaro (1)");
                map.put("url_template", "rtmp://qro01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: Japan, Tokyo (1)");
                map.put("url_template", "rtmp://tyo01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: India, Bangalore (1)");
                map.put("url_template", "rtmp://blr01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: India, Chennai");
                map.put("url_template", "rtmp://maa01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US Central: Dallas, TX");
                map.put("url_template", "rtmp://dfw.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: Thailand, Bangkok");
                map.put("url_template", "rtmp://bkk.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: China, Hong Kong (1)");
                map.put("url_template", "rtmp://hkg01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US East: Chicago, IL (2)");
                map.put("url_template", "rtmp://ord02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: Singapore");
                map.put("url_template", "rtmp://sin.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: India, New Delhi");
                map.put("url_template", "rtmp://del01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Finland, Helsinki");
                map.put("url_template", "rtmp://hel.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Norway, Oslo");
                map.put("url_template", "rtmp://osl.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Australia: Sydney (2)");
                map.put("url_template", "rtmp://syd02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: Salt Lake City, UT");
                map.put("url_template", "rtmp://slc.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Sweden, Stockholm");
                map.put("url_template", "rtmp://arn.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: Seattle, WA");
                map.put("url_template", "rtmp://sea.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: Taiwan, Taipei (1)");
                map.put("url_template", "rtmp://tpe01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "South America: Brazil, Sao Paulo");
                map.put("url_template", "rtmp://sao.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Germany, D\u00fcsseldorf (1)");
                map.put("url_template", "rtmp://dus01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: Japan, Tokyo (3)");
                map.put("url_template", "rtmp://tyo03.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: UK, London (3)");
                map.put("url_template", "rtmp://lhr03.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: China, Hong Kong (6)");
                map.put("url_template", "rtmp://hkg06.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: Los Angeles, CA");
                map.put("url_template", "rtmp://lax.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "NA: Mexico, Queretaro (2)");
                map.put("url_template", "rtmp://qro02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: France, Marseille");
                map.put("url_template", "rtmp://mrs.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US East: Ashburn, VA (3)");
                map.put("url_template", "rtmp://iad03.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US East: Ashburn, VA (5)");
                map.put("url_template", "rtmp://iad05.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: Phoenix, AZ");
                map.put("url_template", "rtmp://phx.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Netherlands, Amsterdam (3)");
                map.put("url_template", "rtmp://ams03.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US East: Atlanta, GA");
                map.put("url_template", "rtmp://atl.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Austria, Vienna (2)");
                map.put("url_template", "rtmp://vie02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: South Korea, Seoul (3)");
                map.put("url_template", "rtmp://sel03.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: San Francisco, CA");
                map.put("url_template", "rtmp://sfo.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US East: Miami, FL (5)");
                map.put("url_template", "rtmp://mia05.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Italy, Milan (2)");
                map.put("url_template", "rtmp://mil02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: India, Hyderabad (1)");
                map.put("url_template", "rtmp://hyd01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Czech Republic, Prague");
                map.put("url_template", "rtmp://prg.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Australia: Sydney (1)");
                map.put("url_template", "rtmp://syd01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US East: New York, NY");
                map.put("url_template", "rtmp://jfk.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US Central: Denver, CO");
                map.put("url_template", "rtmp://den.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Spain, Madrid");
                map.put("url_template", "rtmp://mad.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: France, Marseille (2)");
                map.put("url_template", "rtmp://mrs02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: San Jose, CA (2)");
                map.put("url_template", "rtmp://sjc02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: South Korea, Seoul (1)");
                map.put("url_template", "rtmp://sel01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: San Jose, CA (5)");
                map.put("url_template", "rtmp://sjc05.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: India, Mumbai");
                map.put("url_template", "rtmp://bom01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: Taiwan, Taipei (3)");
                map.put("url_template", "rtmp://tpe03.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: France, Paris (2)");
                map.put("url_template", "rtmp://cdg02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US Central: Houston, TX");
                map.put("url_template", "rtmp://hou.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Denmark, Copenhagen");
                map.put("url_template", "rtmp://cph.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Germany, Frankfurt (5)");
                map.put("url_template", "rtmp://fra05.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US West: Portland, OR");
                map.put("url_template", "rtmp://pdx.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: UK, London (4)");
                map.put("url_template", "rtmp://lhr04.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "NA: Canada, Toronto");
                map.put("url_template", "rtmp://yto.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Poland, Warsaw");
                map.put("url_template", "rtmp://waw.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Netherlands, Amsterdam (2)");
                map.put("url_template", "rtmp://ams02.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: Germany, Berlin");
                map.put("url_template", "rtmp://ber.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Asia: Japan, Tokyo (5)");
                map.put("url_template", "rtmp://tyo05.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "Europe: France, Paris (10)");
                map.put("url_template", "rtmp://cdg10.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "US East: Chicago, IL (3)");
                map.put("url_template", "rtmp://ord03.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "South America: Brazil, Fortaleza (1)");
                map.put("url_template", "rtmp://for01.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                map.put("name", "South America: Brazil, Rio de Janeiro");
                map.put("url_template", "rtmp://rio.contribute.live-video.net/app/{stream_key}");
                mIgnestServers.add(new JSONObject(map));

                // Applies the persisted choice now that the list is full, which sets the RTMP URL.
                // Moving or reordering entries changes which server a saved index selects.
                SetIgnestServerIndex(mSelectedIgnestServerIndex);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.OnNotify_Received("");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the chat listener that stores incoming messages as comments.
     */
    private TwirkListener getOnChatListener(Twirk twirk) {
        return new TwirkListener() {
            @Override
            public void onDisconnect() {
                // Lets CreateLiveService build a new engine later. Without this, StopLiveService
                // would close an engine that is already disconnected.
                mChatEngine = null;
                mChatGot = false;
            }

            @Override
            public void onPrivMsg(TwitchUser sender, TwitchMessage message) {
                // The list is shared with its readers, which take the same lock.
                synchronized (TwitchRTMPService.this) {
                    String newMessageID = message.getMessageID();
                    // Message IDs are the map keys, so a message delivered twice is stored once.
                    if (!mCommentLineMap.containsKey(newMessageID)) {
                        LiveServiceComment comment = new LiveServiceComment();
                        comment.mID = newMessageID;
                        comment.mName = sender.getDisplayName();
                        comment.mMessage = message.getContent();
                        mCommentLineMap.put(newMessageID, comment);
                        mCommentLineArray.add(comment);
                        mChatGot = true;

                        // Caps the history at 50 entries. Example: the 51st message raises the
                        // size to 51, so entry 0, the oldest, is removed from both the list and
                        // the map, keeping the two in step.
                        if (mCommentLineArray.size() > 50) {
                            comment = mCommentLineArray.get(0);
                            String oldMessageID = comment.mID;
                            mCommentLineMap.remove(oldMessageID);
                            mCommentLineArray.remove(0);
                        }
                    }
                }
            }
        };
    }

    /**
     * Opens the chat connection for the stored channel. Connection errors are caught here and not
     * passed on, so the callback receives true with an empty reason in each path shown.
     */
    @Override
    public void CreateLiveService(GoLivecastReasonCallback callback) {
        // Starts each broadcast with an empty comment history.
        ClearComment();

        String channelName = GetDisplayName();
        // Lowercased because the channel and nickname are built from this name. Example: "MyName"
        // joins "#myname" as "myname".
        channelName = channelName.toLowerCase();
        do {
            // With no display name stored, chat is skipped and only the callback runs.
            if(channelName.length() <= 0) {
                break;
            }

            try {
                String ircChannel = "#" + channelName;
                // The IRC password is the access token with the "oauth:" prefix, so a valid token
                // from RequestOAuth is needed.
                mChatEngine = new TwirkBuilder(ircChannel, channelName, "oauth:" + GetAccessToken()).build();
                mChatEngine.addIrcListener(getOnChatListener(mChatEngine));
                // Called after the listener is attached, so no messages are lost.
                mChatEngine.connect();
            } catch (IOException ignored) {

            } catch (InterruptedException ignored) {

            }
        } while (false);

        callback.onFinished(true, "");
    }

    /**
     * Ignores streamID and skipCount. When a message has arrived since the last poll, it passes
     * null to the callback as a plain signal and clears the flag, so back-to-back polls signal
     * only once.
     */
    @Override
    public void QueryComments(String streamID, int skipCount, LiveServiceCommentCallback outCallback) {
        if (mChatGot) {
            if(outCallback != null) {
                outCallback.onReceivedComment(null);
            }
            mChatGot = false;
        }
    }

    /**
     * Closes chat before the base class cleanup and resets the new-message flag.
     */
    @Override
    public void StopLiveService() {
        if(mChatEngine != null) {
            mChatEngine.close();
            mChatEngine = null;
            mChatGot = false;
        }
        super.StopLiveService();
    }
}
