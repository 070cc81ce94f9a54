package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for TwitCasting's API v2 (apiv2.twitcasting.tv): implicit OAuth (oauth2/authorize
 * redirects to the app's registered redirect URI with the token and state after "#"),
 * verify_credentials, rtmp_url, users/{id}/current_live and movies/{id}/comments. It knows one
 * app and one user. A movie goes on air when Publish() is told the user's stream began (the
 * ingest's part); comments handed to Say() are read back, newest last. Errors are TwitCasting's
 * {"error":{code,message}}. The RTMP URL leads to the local RTMP server (stubs/hosts).
 */
public class TwitcastingStandIn extends StandInService {
    public static final String CLIENT_ID = "YOUR_TWITCASTING_CLIENT_ID";
    public static final String REDIRECT_URI = "https://redirect.example/golivecast";
    public static final String USER_ID = "182224938";
    public static final String SCREEN_ID = "standin_caster";

    private final Map<String, String> mStreamKeys = new HashMap<>();
    private JSONObject mMovie;
    private int mMovieCount;
    private final List<JSONObject> mComments = new ArrayList<>();

    public TwitcastingStandIn() {
        super("apiv2.twitcasting.tv");
    }

    @Override
    protected synchronized Reply Answer(Request req) throws Exception {
        if (req.mPath.equals("/oauth2/authorize")) {
            if (!CLIENT_ID.equals(req.Param("client_id"))) return Error(400, 1001, "Validation error");
            String state = req.Param("state");
            return Reply.Redirect(REDIRECT_URI + "#access_token=" + IssueToken(USER_ID) + "&token_type=bearer&expires_in=15552000"
                    + (state == null ? "" : "&state=" + Encode(state)));
        }
        String user = UserOf(req.Token());
        if (user == null) return Error(401, 1000, "Invalid token");
        if (req.mPath.equals("/verify_credentials")) {
            return Reply.Json(new JSONObject().put("app", new JSONObject().put("client_id", CLIENT_ID).put("name", "GO:LIVECAST"))
                    .put("user", User()));
        }
        if (req.mPath.equals("/rtmp_url")) {
            String key = mStreamKeys.computeIfAbsent(user, u -> NewID("tc"));
            return Reply.Json(new JSONObject().put("enabled", true)
                    .put("url", "rtmp://rtmp.twitcasting.tv/live?user=" + SCREEN_ID).put("stream_key", key));
        }
        if (req.mPath.equals("/users/" + USER_ID + "/current_live") || req.mPath.equals("/users/" + SCREEN_ID + "/current_live")) {
            if (mMovie == null) return Error(404, 404, "Not Found");
            return Reply.Json(new JSONObject().put("movie", mMovie).put("broadcaster", User()));
        }
        if (mMovie != null && req.mPath.equals("/movies/" + mMovie.getString("id") + "/comments")) {
            int limit = req.Param("limit") != null ? Integer.parseInt(req.Param("limit")) : 10;
            long slice = req.Param("slice_id") != null ? Long.parseLong(req.Param("slice_id")) : 0;
            List<JSONObject> newer = new ArrayList<>();
            for (JSONObject c : mComments) if (Long.parseLong(c.getString("id")) > slice) newer.add(c);
            JSONArray page = new JSONArray(newer.subList(Math.max(0, newer.size() - limit), newer.size()));
            return Reply.Json(new JSONObject().put("movie_id", mMovie.getString("id")).put("all_count", mComments.size()).put("comments", page));
        }
        return null;
    }

    /** The user's stream began at the ingest: a new movie is on air. Returns its id. */
    public synchronized String Publish() throws Exception {
        mMovie = new JSONObject().put("id", String.valueOf(189037369L + ++mMovieCount)).put("user_id", USER_ID)
                .put("is_live", true).put("title", "Live #" + SCREEN_ID);
        mComments.clear();
        return mMovie.getString("id");
    }

    /** A viewer's comment on the movie on air; returns its id. */
    public synchronized String Say(String viewerName, String text) throws Exception {
        String id = String.valueOf(500000000L + mComments.size() + 1);
        mComments.add(new JSONObject().put("id", id).put("message", text).put("created", System.currentTimeMillis() / 1000)
                .put("from_user", new JSONObject().put("id", "2880417757").put("screen_id", "viewer_one").put("name", viewerName)));
        return id;
    }

    private JSONObject User() throws Exception {
        return new JSONObject().put("id", USER_ID).put("screen_id", SCREEN_ID).put("name", "StandIn Caster").put("is_live", mMovie != null);
    }

    private static Reply Error(int status, int code, String message) throws Exception {
        return Reply.Status(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }
}
