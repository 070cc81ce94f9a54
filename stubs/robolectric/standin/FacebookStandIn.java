/*
 * Answers Graph API calls from maps of pages, groups, live videos and comments held in memory, so
 * whatever the app posts or a run adds through Say can be read back within the same run.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Facebook's Graph API (graph.facebook.com, any /vN.N version): the signed-in user's
 * pages (/{uid}/accounts, each with its page token) and groups (/{uid}/groups, paged by cursor),
 * live videos (POST /{target}/live_videos, ended by POST /{video} end_live_video=true), their
 * comments (/{video}/comments, paged by cursor) and logout (DELETE /me/permissions). Errors are
 * Graph's {"error":{message,type,code}}. Comments handed to Say() are read back in order. The
 * stream URLs lead to the local RTMP server (stubs/hosts).
 */
public class FacebookStandIn extends StandInService {
    public static final String USER_ID = "100000000000001";
    public static final String VIEWER_NAME = "Viewer One";

    /** Pages and groups of the user: id to name. */
    private final Map<String, String> mPages = new LinkedHashMap<>();
    private final Map<String, String> mGroups = new LinkedHashMap<>();
    private final Map<String, String> mPageTokens = new LinkedHashMap<>();
    private final Map<String, JSONObject> mVideos = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> mComments = new LinkedHashMap<>();

    public FacebookStandIn() {
        super("graph.facebook.com");
        mPages.put("200000000000001", "Stand-in Page");
        mGroups.put("300000000000001", "Stand-in Group");
        mGroups.put("300000000000002", "Second Group");
    }

    @Override
    protected synchronized Reply Answer(Request req) throws Exception {
        // The /vN.N prefix is stripped, so every Graph version reaches the same edges with the
        // same replies, and a method and edge pair that no case matches returns null.
        String path = req.mPath.replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("/$", "");
        String[] part = path.substring(1).split("/");
        String subject = UserOf(req.Token());
        if (subject == null) return Graph(400, "Invalid OAuth access token.", "OAuthException", 190);
        String node = part[0].equals("me") ? subject : part[0];
        String edge = part.length > 1 ? part[1] : "";
        switch (req.mMethod + " " + edge) {
            case "GET accounts": {
                if (!node.equals(USER_ID) || !subject.equals(USER_ID)) return NoPermission();
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String> page : mPages.entrySet()) {
                    String token = mPageTokens.computeIfAbsent(page.getKey(), this::IssueToken);
                    data.put(new JSONObject().put("id", page.getKey()).put("name", page.getValue()).put("access_token", token));
                }
                return Reply.Json(new JSONObject().put("data", data));
            }
            case "GET groups": {
                if (!node.equals(USER_ID) || !subject.equals(USER_ID)) return NoPermission();
                List<JSONObject> groups = new ArrayList<>();
                for (Map.Entry<String, String> group : mGroups.entrySet())
                    groups.add(new JSONObject().put("id", group.getKey()).put("name", group.getValue()));
                return Page(groups, req);
            }
            case "POST live_videos": {
                boolean own = node.equals(subject) && subject.equals(USER_ID);
                boolean page = mPages.containsKey(node) && subject.equals(node);
                boolean group = mGroups.containsKey(node) && subject.equals(USER_ID);
                if (!own && !page && !group) return NoPermission();
                String privacy = req.Param("privacy");
                if (privacy != null && !own) return Graph(400, "(#100) Privacy is only for a user's own timeline", "OAuthException", 100);
                String id = String.valueOf(400000000000000L + mVideos.size() + 1);
                String url = "rtmp://live-api-s.facebook.com/live/" + id + "?s_ps=1&a=" + NewID("");
                mVideos.put(id, new JSONObject().put("id", id).put("owner", node).put("title", req.Param("title"))
                        .put("description", req.Param("description")).put("status", "LIVE").put("stream_url", url));
                mComments.put(id, new ArrayList<>());
                return Reply.Json(new JSONObject().put("id", id).put("stream_url", url).put("secure_stream_url", url));
            }
            case "POST ": {
                JSONObject video = mVideos.get(node);
                if (video == null) return Graph(400, "(#100) Unknown object " + node, "GraphMethodException", 100);
                if (!Owns(subject, video)) return NoPermission();
                if ("true".equals(req.Param("end_live_video"))) video.put("status", "VOD");
                return Reply.Json(new JSONObject().put("id", node));
            }
            case "GET comments": {
                JSONObject video = mVideos.get(node);
                if (video == null) return Graph(400, "(#100) Unknown object " + node, "GraphMethodException", 100);
                if (!Owns(subject, video)) return NoPermission();
                return Page(mComments.get(node), req);
            }
            case "DELETE permissions":
                Revoke(req.Token());
                return Reply.Json(new JSONObject().put("success", true));
        }
        return null;
    }

    /** A viewer's comment on a live video; returns its id. */
    public synchronized String Say(String videoID, String text) throws Exception {
        List<JSONObject> comments = mComments.get(videoID);
        String id = videoID + "_" + (comments.size() + 1);
        comments.add(new JSONObject().put("id", id).put("message", text)
                .put("from", new JSONObject().put("id", "100000000000002").put("name", VIEWER_NAME)));
        return id;
    }

    /** The newest live video still on air, or null. */
    public synchronized JSONObject LiveVideo() throws Exception {
        JSONObject live = null;
        for (JSONObject video : mVideos.values()) if (video.getString("status").equals("LIVE")) live = video;
        return live;
    }

    private boolean Owns(String subject, JSONObject video) throws Exception {
        String owner = video.getString("owner");
        return subject.equals(owner) || (subject.equals(USER_ID) && !mPages.containsKey(owner));
    }

    /** One page of items after the "after" cursor (an item id), "limit" long; no paging when empty. */
    private static Reply Page(List<JSONObject> items, Request req) throws Exception {
        String after = req.Param("after");
        int from = 0;
        for (int i = 0; i < items.size(); i++) if (items.get(i).getString("id").equals(after)) from = i + 1;
        int limit = req.Param("limit") != null ? Integer.parseInt(req.Param("limit")) : 25;
        JSONArray data = new JSONArray();
        for (int i = from; i < items.size() && data.length() < limit; i++) data.put(items.get(i));
        JSONObject o = new JSONObject().put("data", data);
        if (data.length() > 0) {
            o.put("paging", new JSONObject().put("cursors", new JSONObject()
                    .put("before", data.getJSONObject(0).getString("id"))
                    .put("after", data.getJSONObject(data.length() - 1).getString("id"))));
        }
        return Reply.Json(o);
    }

    private static Reply NoPermission() throws Exception {
        return Graph(403, "(#200) Permissions error", "OAuthException", 200);
    }

    private static Reply Graph(int status, String message, String type, int code) throws Exception {
        return Reply.Status(status, new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", type).put("code", code).put("fbtrace_id", NewID("A"))));
    }
}
