package standin;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the host's browser at a service's sign-in page: it opens the page the app's
 * ACTION_VIEW intent names, the user consents, and it returns the redirect URL the service sends
 * back (with the code or token the stand-in server issued), which a run hands to the app's
 * redirect activity as the browser would.
 */
public class Browser {
    public static String SignIn(String url) throws Exception {
        StandInServer.SharedInstance();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        int status = conn.getResponseCode();
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        if (status / 100 != 3 || location == null) throw new IllegalStateException("sign-in refused: " + status + " " + url);
        return location;
    }
}
