/*
 * Serves Google's OAuth code flow and the YouTube live routes from in-memory maps, so a broadcast
 * created, bound and transitioned here is the one Say() writes chat into and LastBroadcast()
 * returns.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google's OAuth (accounts.google.com, oauth2.googleapis.com) and the YouTube Data
 * API v3 live endpoints (www.googleapis.com/youtube/v3): broadcasts, streams, bind, transition,
 * live chat messages and bans. It knows the signed-in channel and a viewer; chat messages handed
 * to Say() are read back page by page.
 */
public class YouTubeStandIn extends StandInService {
    public static final String CHANNEL_ID = "UCstandinChannel0000000a";
    public static final String VIEWER_ID = "UCviewerOne000000000000b";
    public static final String INGEST = "rtmp://a.rtmp.youtube.com/live2";

    private final Map<String, JSONObject> mBroadcasts = new LinkedHashMap<>();
    private final Map<String, JSONObject> mStreams = new LinkedHashMap<>();
    /** Live chat id to its messages, in order. */
    private final Map<String, List<JSONObject>> mChats = new LinkedHashMap<>();
    private final Map<String, JSONObject> mBans = new LinkedHashMap<>();

    public YouTubeStandIn() {
        super("accounts.google.com", "oauth2.googleapis.com", "www.googleapis.com");
    }

    @Override
    protected synchronized Reply Answer(Request req) throws Exception {
        String route = req.mMethod + " " + req.mHost + req.mPath;
        switch (route) {
            case "GET accounts.google.com/o/oauth2/v2/auth":
                if (req.Param("client_id") == null || req.Param("scope") == null) return Google(400, "invalid_request");
                return Authorize(req, CHANNEL_ID);
            case "POST oauth2.googleapis.com/token": {
                // Any client secret passes and refresh_token grants are refused; Google checks the
                // secret and accepts refresh grants.
                if (!"authorization_code".equals(req.Param("grant_type")) || req.Param("client_secret") == null)
                    return Google(400, "invalid_client");
                String token = Redeem(req.Param("code"));
                if (token == null) return Google(400, "invalid_grant");
                return Reply.Json(new JSONObject().put("access_token", token).put("expires_in", 3599)
                        .put("refresh_token", NewID("1//")).put("scope", "https://www.googleapis.com/auth/youtube")
                        .put("token_type", "Bearer"));
            }
        }
        if (!req.mPath.startsWith("/youtube/v3/")) return null;
        String user = UserOf(req.Token());
        if (user == null) return Api(401, "Request had invalid authentication credentials.");
        switch (route.replace("www.googleapis.com/youtube/v3/", "")) {
            // The part query parameter, which the Data API requires, is not checked here.
            case "POST liveBroadcasts": {
                JSONObject in = req.Json();
                String title = in.getJSONObject("snippet").optString("title");
                String privacy = in.getJSONObject("status").optString("privacyStatus");
                if (title.isEmpty() || !Arrays.asList("public", "unlisted", "private").contains(privacy))
                    return Api(400, "invalidBroadcast");
                String id = NewID("");
                String chat = NewID("Cg0KC");
                in.getJSONObject("snippet").put("liveChatId", chat).put("channelId", user);
                in.getJSONObject("status").put("lifeCycleStatus", "created");
                JSONObject b = in.put("kind", "youtube#liveBroadcast").put("id", id);
                mBroadcasts.put(id, b);
                mChats.put(chat, new ArrayList<>());
                return Reply.Json(b);
            }
            case "POST liveStreams": {
                JSONObject in = req.Json();
                String id = NewID(user + ".");
                JSONObject ingestion = new JSONObject().put("streamName", NewID("").substring(0, 4) + "-" + NewID("").substring(0, 4))
                        .put("ingestionAddress", INGEST).put("backupIngestionAddress", INGEST + "?backup=1");
                in.getJSONObject("cdn").put("ingestionInfo", ingestion);
                JSONObject s = in.put("kind", "youtube#liveStream").put("id", id);
                mStreams.put(id, s);
                return Reply.Json(s);
            }
            case "POST liveBroadcasts/bind": {
                JSONObject b = mBroadcasts.get(req.Param("id"));
                if (b == null || !mStreams.containsKey(req.Param("streamId"))) return Api(404, "liveBroadcastNotFound");
                b.getJSONObject("contentDetails").put("boundStreamId", req.Param("streamId"));
                return Reply.Json(b);
            }
            case "POST liveBroadcasts/transition": {
                JSONObject b = mBroadcasts.get(req.Param("id"));
                if (b == null) return Api(404, "liveBroadcastNotFound");
                // Any broadcastStatus is stored as given, with no check that the move is allowed
                // or that the bound stream is active, unlike the Data API.
                b.getJSONObject("status").put("lifeCycleStatus", req.Param("broadcastStatus"));
                return Reply.Json(b);
            }
            case "GET liveChat/messages": {
                List<JSONObject> chat = mChats.get(req.Param("liveChatId"));
                if (chat == null) return Api(404, "liveChatNotFound");
                String page = req.Param("pageToken");
                int from = page == null ? 0 : Integer.parseInt(page.substring(1));
                int max = req.Param("maxResults") == null ? 500 : Integer.parseInt(req.Param("maxResults"));
                int to = Math.min(chat.size(), from + max);
                JSONArray items = new JSONArray();
                for (JSONObject m : chat.subList(from, to)) items.put(m);
                return Reply.Json(new JSONObject().put("kind", "youtube#liveChatMessageListResponse")
                        .put("pollingIntervalMillis", 5000).put("nextPageToken", "p" + to).put("items", items));
            }
            case "POST liveChat/bans": {
                JSONObject snippet = req.Json().getJSONObject("snippet");
                if (!mChats.containsKey(snippet.optString("liveChatId"))) return Api(404, "liveChatNotFound");
                String id = NewID("ban");
                JSONObject ban = new JSONObject().put("kind", "youtube#liveChatBan").put("id", id).put("snippet", snippet);
                mBans.put(id, ban);
                return Reply.Json(ban);
            }
            case "DELETE liveChat/bans":
                return mBans.remove(req.Param("id")) == null ? Api(404, "liveChatBanNotFound") : Reply.Empty(204);
        }
        return null;
    }

    /** Google OAuth's error form. */
    private static Reply Google(int status, String error) throws Exception {
        return Reply.Status(status, new JSONObject().put("error", error));
    }

    /** The Data API's error form. */
    private static Reply Api(int status, String message) throws Exception {
        return Reply.Status(status, new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)));
    }

    /** The newest broadcast, or null. */
    public synchronized JSONObject LastBroadcast() {
        JSONObject last = null;
        for (JSONObject b : mBroadcasts.values()) last = b;
        return last;
    }

    /** The stream bound to a broadcast, or null. */
    public synchronized JSONObject StreamOf(JSONObject broadcast) throws Exception {
        return mStreams.get(broadcast.getJSONObject("contentDetails").optString("boundStreamId"));
    }

    /** The viewer writes in the newest broadcast's live chat; returns the message id. */
    public synchronized String Say(String text) throws Exception {
        String chat = LastBroadcast().getJSONObject("snippet").getString("liveChatId");
        String id = NewID("LCC.");
        mChats.get(chat).add(new JSONObject().put("kind", "youtube#liveChatMessage").put("id", id)
                .put("snippet", new JSONObject().put("type", "textMessageEvent").put("liveChatId", chat)
                        .put("authorChannelId", VIEWER_ID).put("displayMessage", text)
                        .put("textMessageDetails", new JSONObject().put("messageText", text)))
                .put("authorDetails", new JSONObject().put("channelId", VIEWER_ID).put("displayName", "Viewer One")
                        .put("channelUrl", "http://www.youtube.com/channel/" + VIEWER_ID)));
        return id;
    }

    /** The ban of a channel, or null when it has none. */
    public synchronized JSONObject BanOf(String channelID) throws Exception {
        for (JSONObject ban : mBans.values()) {
            if (ban.getJSONObject("snippet").getJSONObject("bannedUserDetails").optString("channelId").equals(channelID)) return ban;
        }
        return null;
    }
}
