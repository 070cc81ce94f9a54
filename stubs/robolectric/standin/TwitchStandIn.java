/*
 * Answers Twitch's OAuth and Helix routes from in-memory maps, and runs a TLS chat server on port
 * 6697 whose joined connections receive the lines that Say() pushes.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for Twitch: OAuth (id.twitch.tv authorize, token, revoke), Helix users and
 * streams/key (api.twitch.tv), and the chat server (irc.chat.twitch.tv:6697, IRC over TLS with
 * Twitch's tags). It knows a broadcaster and a viewer; stream keys are made on first request;
 * chat lines handed to Say() go to every client joined to the channel.
 */
public class TwitchStandIn extends StandInService {
    public static final String BROADCASTER_ID = "141981764";
    public static final String VIEWER_ID = "52410331";

    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mStreamKeys = new HashMap<>();
    private final List<Chat> mChats = new ArrayList<>();

    public TwitchStandIn() throws Exception {
        super("id.twitch.tv", "api.twitch.tv");
        AddUser(BROADCASTER_ID, "standinstreamer", "StandInStreamer");
        AddUser(VIEWER_ID, "viewerone", "ViewerOne");
    }

    private void AddUser(String id, String login, String displayName) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", id);
        user.put("login", login);
        user.put("display_name", displayName);
        user.put("type", "");
        user.put("broadcaster_type", "");
        mUsers.put(id, user);
    }

    public JSONObject User(String id) {
        return mUsers.get(id);
    }

    @Override
    protected synchronized Reply Answer(Request req) throws Exception {
        String route = req.mHost + req.mPath;
        switch (route) {
            case "id.twitch.tv/oauth2/authorize":
                if (req.Param("client_id") == null) return Reply.Error(400, "missing client id");
                return Authorize(req, BROADCASTER_ID);
            case "id.twitch.tv/oauth2/token": {
                // Only the authorization_code grant is taken and any client secret passes; Twitch
                // also takes refresh_token grants and checks the secret against the client.
                if (!"authorization_code".equals(req.Param("grant_type")) || req.Param("client_secret") == null)
                    return Reply.Error(400, "invalid client secret");
                String token = Redeem(req.Param("code"));
                if (token == null) return Reply.Error(400, "Invalid authorization code");
                JSONObject o = new JSONObject();
                o.put("access_token", token);
                o.put("refresh_token", NewID("ref"));
                o.put("expires_in", 14400);
                // The scope list is fixed whatever was asked for, unlike Twitch, which returns the
                // scopes granted.
                o.put("scope", new JSONArray().put("channel_read").put("chat:read").put("openid"));
                o.put("token_type", "bearer");
                return Reply.Json(o);
            }
            case "id.twitch.tv/oauth2/revoke":
                // No client_id is checked here, while Twitch requires it on revoke.
                return Revoke(req.Param("token")) ? Reply.Empty(200) : Reply.Error(400, "Invalid token");
        }
        String user = UserOf(req.Token());
        if (req.mHost.equals("api.twitch.tv") && (user == null || req.Header("Client-Id") == null))
            return Reply.Error(401, "Invalid OAuth token");
        switch (route) {
            case "api.twitch.tv/helix/users":
                // The id and login query parameters are ignored, so this always returns the
                // token's own user, while Twitch returns the users named.
                return Reply.Json(new JSONObject().put("data", new JSONArray().put(mUsers.get(user))));
            case "api.twitch.tv/helix/streams/key": {
                if (!user.equals(req.Param("broadcaster_id")))
                    return Reply.Error(403, "The ID in broadcaster_id must match the user ID found in the request's OAuth token.");
                String key = mStreamKeys.computeIfAbsent(user, u -> "live_" + u + "_" + NewID(""));
                return Reply.Json(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("stream_key", key))));
            }
        }
        return null;
    }

    /** The stream key this server made for the user, or null before it was asked for. */
    public synchronized String StreamKey(String userID) {
        return mStreamKeys.get(userID);
    }

    //region Chat
    @Override
    protected void Start() throws Exception {
        SSLServerSocket server = (SSLServerSocket) StandInServer.GetSSLContext().getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        StandInServer.Bind(port -> server.bind(new InetSocketAddress(InetAddress.getByName("irc.chat.twitch.tv"), port)), 6697);
        Thread t = StandInServer.Daemon().newThread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    StandInServer.Daemon().newThread(() -> new Chat(s).Run()).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.start();
    }

    /**
     * Sends a chat line from a known user to every client joined to the channel ("#name"), with
     * Twitch's tags to those that asked for them. Returns the message id.
     */
    public String Say(String channel, String userID, String text) throws Exception {
        JSONObject user = mUsers.get(userID);
        String login = user.getString("login");
        String id = UUID.randomUUID().toString();
        String tags = "@badge-info=;badges=;color=#1E90FF;display-name=" + user.getString("display_name")
                + ";emotes=;id=" + id + ";mod=0;room-id=" + RoomID(channel) + ";subscriber=0;tmi-sent-ts="
                + System.currentTimeMillis() + ";turbo=0;user-id=" + userID + ";user-type= ";
        String line = ":" + login + "!" + login + "@" + login + ".tmi.twitch.tv PRIVMSG " + channel + " :" + text;
        synchronized (mChats) {
            for (Chat c : mChats) {
                if (c.mChannels.contains(channel)) c.Send(c.mTags ? tags + line : line);
            }
        }
        return id;
    }

    /** Waits until a client has joined the channel; false after timeoutMs. */
    public boolean WaitJoined(String channel, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mChats) {
            while (mChats.stream().noneMatch(c -> c.mChannels.contains(channel))) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                mChats.wait(left);
            }
        }
        return true;
    }

    private String RoomID(String channel) throws Exception {
        for (JSONObject u : mUsers.values()) {
            if (("#" + u.getString("login")).equals(channel)) return u.getString("id");
        }
        return "";
    }

    /** One chat client's connection. */
    private class Chat {
        final Socket mSocket;
        final List<String> mChannels = new ArrayList<>();
        Writer mOut;
        String mUser, mNick = "*";
        boolean mTags;

        Chat(Socket s) { mSocket = s; }

        synchronized void Send(String line) {
            try {
                mOut.write(line + "\r\n");
                mOut.flush();
            } catch (Exception ignored) {
            }
        }

        void Run() {
            try (Socket s = mSocket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                mOut = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    if (!Command(line)) break;
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (mChats) { mChats.remove(this); }
            }
        }

        /** Answers one client line; false closes the connection. */
        boolean Command(String line) {
            String[] parts = line.split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "PASS":
                    mUser = arg.startsWith("oauth:") ? UserOf(arg.substring(6)) : null;
                    return true;
                case "NICK":
                    mNick = arg;
                    if (mUser == null) {
                        Send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                        return false;
                    }
                    // Only 001 and 376 are sent; Twitch sends the whole 001–004 and 375/372/376
                    // welcome.
                    Send(":tmi.twitch.tv 001 " + mNick + " :Welcome, GLHF!");
                    Send(":tmi.twitch.tv 376 " + mNick + " :>");
                    return true;
                case "CAP":
                    mTags = arg.contains("twitch.tv/tags");
                    Send(":tmi.twitch.tv CAP * ACK " + arg.replaceFirst("^REQ ", ""));
                    return true;
                case "PING":
                    Send("PONG :tmi.twitch.tv");
                    return true;
                case "JOIN":
                    if (mUser == null) return false;
                    Send(":" + mNick + "!" + mNick + "@" + mNick + ".tmi.twitch.tv JOIN " + arg);
                    // The 353 names reply that Twitch sends before 366 is left out.
                    Send(":" + mNick + ".tmi.twitch.tv 366 " + mNick + " " + arg + " :End of /NAMES list");
                    synchronized (mChats) {
                        mChannels.add(arg);
                        if (!mChats.contains(this)) mChats.add(this);
                        mChats.notifyAll();
                    }
                    return true;
                case "PART":
                    synchronized (mChats) { mChannels.remove(arg); }
                    return true;
                case "QUIT":
                    return false;
                default:
                    // A client's PRIVMSG is dropped here, while Twitch relays it to the channel.
                    return true;
            }
        }
    }
    //endregion
}
