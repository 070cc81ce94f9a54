package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Weibo (api.weibo.com): the sign-in page (oauth2/authorize, answering the redirect URI
 * with the token, its expiry and the uid after "#"), users/show.json, live rooms
 * (proxy/live/create, proxy/live/update with stop=1) and room messages (liveim/message/pull.stream).
 * It knows one app key and one user. A refusal is Weibo's {"error", "error_code", "request"} object,
 * in a 200 reply as the app reads it. Messages handed to Say() are pulled back by the room's owner.
 * The stream URLs lead to the local RTMP server (stubs/hosts).
 */
public class WeiboStandIn extends StandInService {
    public static final String APP_KEY = "100000001";
    public static final String USER_ID = "5000000001";
    public static final String SCREEN_NAME = "StandInWeibo";

    /** Live id to the live: its owner, room id and whether it is on air. */
    private final Map<String, JSONObject> mLives = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> mMessages = new LinkedHashMap<>();

    public WeiboStandIn() {
        super("api.weibo.com");
    }

    @Override
    protected synchronized Reply Answer(Request req) throws Exception {
        if (req.mPath.equals("/oauth2/authorize")) {
            String redirect = req.Param("redirect_uri");
            if (redirect == null) return Error(req, "redirect_uri mismatch", 21322);
            if (!APP_KEY.equals(req.Param("client_id"))) return Reply.Redirect(redirect + "?error=invalid_client&error_code=21324");
            return Reply.Redirect(redirect + "#access_token=" + IssueToken(USER_ID) + "&expires_in=157679999&uid=" + USER_ID);
        }
        String user = UserOf(req.Token());
        if (user == null) return Error(req, "invalid_access_token", 21332);
        switch (req.mMethod + " " + req.mPath) {
            case "GET /2/users/show.json":
                if (!APP_KEY.equals(req.Param("source"))) return Error(req, "source paramter(appkey) is missing", 10006);
                if (!USER_ID.equals(req.Param("uid"))) return Error(req, "User does not exists!", 20003);
                return Reply.Json(new JSONObject().put("id", Long.parseLong(USER_ID)).put("idstr", USER_ID)
                        .put("screen_name", SCREEN_NAME).put("name", SCREEN_NAME));
            case "POST /2/proxy/live/create": {
                if (req.Param("title") == null || req.Param("width") == null || req.Param("height") == null)
                    return Error(req, "miss required parameter", 10016);
                String id = "1042097:" + (mLives.size() + 1) + NewID("").substring(0, 8);
                String room = NewID("room");
                String url = "rtmp://ps.live.weibo.com/live/" + NewID("wb");
                mLives.put(id, new JSONObject().put("id", id).put("room_id", room).put("owner", user)
                        .put("summary", req.Param("summary")).put("published", req.Param("published")).put("status", 1).put("url", url));
                mMessages.put(room, new ArrayList<>());
                return Reply.Json(new JSONObject().put("id", id).put("room_id", room).put("url", url));
            }
            case "POST /2/proxy/live/update": {
                JSONObject live = mLives.get(req.Param("id"));
                if (live == null || !live.getString("owner").equals(user)) return Error(req, "live not exist", 20101);
                if ("1".equals(req.Param("stop"))) live.put("status", 3);
                return Reply.Json(new JSONObject().put("id", live.getString("id")));
            }
            case "POST /2/liveim/message/pull.stream": {
                String room = req.Param("room_id");
                if (!mMessages.containsKey(room)) return Error(req, "room not exist", 20101);
                return Reply.Json(new JSONArray(mMessages.get(room)));
            }
        }
        return null;
    }

    /** A viewer's message in the room of the user's newest live on air; returns its mid. */
    public synchronized String Say(String viewerName, String text) throws Exception {
        List<JSONObject> messages = mMessages.get(LiveOnAir().getString("room_id"));
        String mid = String.valueOf(4800000000000000L + messages.size() + 1);
        messages.add(new JSONObject().put("mid", mid).put("content", text)
                .put("sender_info", new JSONObject().put("uid", "5000000002").put("screen_name", viewerName)));
        return mid;
    }

    /** The newest live on air, or null. */
    public synchronized JSONObject LiveOnAir() throws Exception {
        JSONObject onAir = null;
        for (JSONObject live : mLives.values()) if (live.getInt("status") == 1) onAir = live;
        return onAir;
    }

    private static Reply Error(Request req, String error, int code) throws Exception {
        return Reply.Json(new JSONObject().put("error", error).put("error_code", code).put("request", req.mPath));
    }
}
