package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the live services' web servers: one HTTPS server on 127.0.0.1:443, where stubs/hosts
 * leads every service host. Each service answers from its own file (a StandInService subclass,
 * listed in SERVICES) and its own state; a request goes to the service that registered its Host.
 * The certificate comes from tools/standin-cert.sh, next to the trust store the JVM is given.
 * It starts on first use (SharedInstance, Service, Browser), so only a JVM that talks to the
 * services holds the ports.
 */
public class StandInServer {
    /** One class a service; each names its hosts in its constructor. */
    static final String[] SERVICES = {
            "standin.TwitchStandIn",
            "standin.YouTubeStandIn",
            "standin.FacebookStandIn",
            "standin.WeiboStandIn",
            "standin.TwitcastingStandIn",
    };
    public static final String PASSWORD = "standin";
    private static StandInServer gServer;

    private final HashMap<String, StandInService> mHosts = new HashMap<>();
    private final HashMap<Class<?>, StandInService> mServices = new HashMap<>();
    private HttpsServer mHttps;

    /** Starts the server and its services on the first call; waits while another JVM holds 443. */
    public static synchronized StandInServer SharedInstance() {
        if (gServer == null) {
            StandInServer server = new StandInServer();
            try {
                for (String name : SERVICES) {
                    StandInService service = (StandInService) Class.forName(name).getConstructor().newInstance();
                    server.mServices.put(service.getClass(), service);
                    for (String host : service.mHostNames) server.mHosts.put(host, service);
                }
                server.mHttps = HttpsServer.create();
                server.mHttps.setHttpsConfigurator(new HttpsConfigurator(GetSSLContext()));
                server.mHttps.createContext("/", server::Handle);
                server.mHttps.setExecutor(Executors.newCachedThreadPool(Daemon()));
                // Listens where the hosts file leads the services (127.0.0.1 in stubs/hosts).
                InetAddress address = InetAddress.getByName(server.mHosts.keySet().iterator().next());
                Bind(port -> server.mHttps.bind(new InetSocketAddress(address, port), 50), 443);
                server.mHttps.start();
                for (StandInService service : server.mServices.values()) service.Start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            gServer = server;
        }
        return gServer;
    }

    /** The running service of that class, e.g. Service(TwitchStandIn.class). */
    @SuppressWarnings("unchecked")
    public static <T extends StandInService> T Service(Class<T> type) {
        return (T) SharedInstance().mServices.get(type);
    }

    public interface Binder { void Bind(int port) throws Exception; }

    /** Binds, retrying for up to three minutes while another test JVM on this machine holds the port. */
    static void Bind(Binder binder, int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                binder.Bind(port);
                return;
            } catch (BindException e) {
                if (i >= 360) throw e;
                Thread.sleep(500);
            }
        }
    }

    static java.util.concurrent.ThreadFactory Daemon() {
        return r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; };
    }

    /** The stand-in's own key, from the key store next to the JVM's trust store. */
    static SSLContext GetSSLContext() throws Exception {
        File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void Handle(HttpExchange ex) {
        StandInService.Reply reply;
        try {
            StandInService.Request req = new StandInService.Request(ex);
            StandInService service = mHosts.get(req.mHost);
            reply = service == null ? null : service.Answer(req);
            if (reply == null) reply = StandInService.Reply.Error(404, "not found: " + req.mHost + req.mPath);
        } catch (Exception e) {
            reply = StandInService.Reply.Error(500, String.valueOf(e));
        }
        try {
            byte[] body = reply.mBody.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.mContentType);
            if (reply.mLocation != null) ex.getResponseHeaders().set("Location", reply.mLocation);
            ex.sendResponseHeaders(reply.mStatus, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    /** Decodes "a=1&b=2" into an ordered map. */
    static Map<String, String> SplitQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
