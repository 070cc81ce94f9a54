package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One live service's part of the stand-in server (StandInServer): it registers its hosts, answers
 * their requests from its own state and keeps the OAuth codes and tokens it issued. A subclass
 * holds one service's endpoints.
 */
public abstract class StandInService {
    /** Issued authorization codes and access tokens, each mapped to the user id it was issued for. */
    protected final Map<String, String> mCodes = new HashMap<>();
    protected final Map<String, String> mTokens = new HashMap<>();

    /** Registers this service's hosts with the server. */
    protected StandInService(String... hosts) {
        mHostNames = hosts;
    }
    final String[] mHostNames;

    /** Called once the server listens; a service with its own socket opens it here. */
    protected void Start() throws Exception {}

    /** Answers one request; null gives 404. */
    protected abstract Reply Answer(Request req) throws Exception;

    /** A fresh id with a prefix, e.g. "code-1a2b...". */
    protected static String NewID(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    /** Issues a token for the user, as the service's sign-in would. */
    public synchronized String IssueToken(String userID) {
        String token = NewID("tok");
        mTokens.put(token, userID);
        return token;
    }

    /** The user a token was issued to, or null for an unknown or revoked one. */
    protected synchronized String UserOf(String token) {
        return token == null ? null : mTokens.get(token);
    }

    /**
     * The authorize page once the user has consented: redirects to redirect_uri with a new code
     * ("response_type=code"), or with a new token after "#" ("response_type=token"), and the state.
     */
    protected synchronized Reply Authorize(Request req, String userID) {
        String redirect = req.mQuery.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) return Reply.Error(400, "redirect_uri missing");
        String state = req.mQuery.get("state");
        String tail = state == null ? "" : "&state=" + Encode(state);
        if ("token".equals(req.mQuery.get("response_type"))) {
            return Reply.Redirect(redirect + "#access_token=" + IssueToken(userID) + "&token_type=bearer" + tail);
        }
        String code = NewID("code");
        mCodes.put(code, userID);
        return Reply.Redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + tail);
    }

    /** Redeems a code once for a new token, or null for an unknown or used one. */
    protected synchronized String Redeem(String code) {
        String user = code == null ? null : mCodes.remove(code);
        return user == null ? null : IssueToken(user);
    }

    protected synchronized boolean Revoke(String token) {
        return token != null && mTokens.remove(token) != null;
    }

    protected static String Encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** One request, with its query, form fields and JSON body decoded. */
    public static class Request {
        public final String mMethod, mHost, mPath, mBody;
        public final Map<String, String> mQuery, mForm;
        public final Map<String, List<String>> mHeaders;

        Request(HttpExchange ex) throws Exception {
            mMethod = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            mHost = host == null ? "" : host.replaceAll(":\\d+$", "");
            mPath = ex.getRequestURI().getPath();
            mQuery = StandInServer.SplitQuery(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            // Facebook's SDK sends its forms gzipped.
            if (body.length > 0 && "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
                body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
            mBody = new String(body, StandardCharsets.UTF_8);
            mHeaders = ex.getRequestHeaders();
            String type = Header("Content-Type");
            mForm = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? StandInServer.SplitQuery(mBody) : new HashMap<>();
        }

        public String Header(String name) {
            List<String> values = mHeaders.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The bearer token of the Authorization header, else the access_token parameter. */
        public String Token() {
            String auth = Header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) return auth.substring(7).trim();
            if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) return auth.substring(6).trim();
            String token = mQuery.get("access_token");
            return token != null ? token : mForm.get("access_token");
        }

        /** A query or form parameter. */
        public String Param(String name) {
            String value = mQuery.get(name);
            return value != null ? value : mForm.get(name);
        }

        public JSONObject Json() throws Exception {
            return new JSONObject(mBody.isEmpty() ? "{}" : mBody);
        }
    }

    /** One answer: a status and a JSON (or other) body, or a redirect. */
    public static class Reply {
        public final int mStatus;
        public final String mBody, mContentType, mLocation;

        Reply(int status, String body, String contentType, String location) {
            mStatus = status;
            mBody = body;
            mContentType = contentType;
            mLocation = location;
        }

        public static Reply Json(Object json) {
            return new Reply(200, json.toString(), "application/json; charset=utf-8", null);
        }

        public static Reply Status(int status, Object json) {
            return new Reply(status, json.toString(), "application/json; charset=utf-8", null);
        }

        public static Reply Error(int status, String message) {
            JSONObject o = new JSONObject();
            try {
                o.put("status", status);
                o.put("message", message);
            } catch (Exception ignored) {
            }
            return Status(status, o);
        }

        public static Reply Redirect(String location) {
            return new Reply(302, "", "text/plain", location);
        }

        public static Reply Empty(int status) {
            return new Reply(status, "", "text/plain", null);
        }
    }
}
