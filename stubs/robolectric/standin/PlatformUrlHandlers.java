package standin;

import java.net.URL;

/**
 * Not a stand-in: the host's own URL handlers. On a phone, java.net.URL opens http and https
 * through the platform's OkHttp (com.android.okhttp, in android-all); the JVM's own handlers
 * differ (one refuses a GET once chunked streaming mode is set, as Facebook's SDK sets it), so URL
 * is given the platform's, once a JVM.
 */
public class PlatformUrlHandlers {
    public static void Install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler()
                    : "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
        }
    }
}
