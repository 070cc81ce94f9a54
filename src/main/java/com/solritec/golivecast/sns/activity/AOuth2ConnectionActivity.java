/*
 * Opens the authorization page given in the "url" extra in an external browser, then waits until
 * the browser sends the app back a VIEW intent, which arrives in onNewIntent. The redirect URL is
 * split into parameters by splitQuery. A token or code is kept only when the returned state equals
 * the "loginstate" extra read at start. The result goes as "accessToken" into this activity's own
 * launch intent, which is passed to the static mCallback before the activity finishes.
 */
package com.solritec.golivecast.sns.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solritec.golivecast.R;
import com.solritec.golivecast.sns.ISNSCommunicationCallback;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

// ブラウザ上の認証ページを開き、認証後戻ってきた際のコールバック・URLを検出してパーサし、インテントの
// 返値に接続情報を格納してコールバックに通知する、ための中継Activity
public class AOuth2ConnectionActivity extends AppCompatActivity {
    private TextView mMessageTextView;
    /**
     * onNewIntent checks the returned "state" parameter against this value before accepting a
     * token.
     */
    private String mLoginState;
    /**
     * Static, so the launching code can set it before the activity exists; it is not cleared here.
     */
    public static ISNSCommunicationCallback mCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_snsconnection);

        Window window = getWindow();
        View decor = window.getDecorView();
        mMessageTextView = decor.findViewById(R.id.snsconnection_message_textView);

        // A recreated activity (e.g. after rotation) keeps waiting for the browser opened before.
        if (savedInstanceState == null) {
            openBrowser();
        } else {
            // Fields are not kept across recreation, so the state is read again from the same
            // launch extra that openBrowser used.
            mLoginState = getIntent().getStringExtra("loginstate");
        }
    }

    /**
     * Returns the decoded name/value pairs in their original order, and a repeated name keeps its
     * last value. For "?a=1&b=x%20y" it yields a=1 and b="x y". A null query becomes "", whose
     * single empty element has no "=", so the map is empty.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null) query = "";
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Only the first "=" splits name from value, so "k=a=b" maps k to "a=b".
            int idx = pair.indexOf("=");
            /* "="を含まない要素は読み飛ばす */
            if (idx < 0) continue;
            query_pairs.put(
                URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
            );
        }
        return query_pairs;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String urlstring = "";

        if (intent.getAction().equals(Intent.ACTION_VIEW) == false)
            /* view以外のインテントは無視して戻り待ちを続ける */
            return;
        Uri intentdata = intent.getData();
        Map<String, String> querymap = null;
        urlstring = intentdata.toString();

        /* "#"以降のパラメタをクエリとして解析できるよう、"#"を"?"に置き換えておく */
        urlstring = urlstring.replace("golivecast#","golivecast?").replace("golivecast/#","golivecast?");
        // URL.getQuery ignores fragments, so only a fragment directly after "golivecast" or
        // "golivecast/" is made parseable by the rewrite above. A parse or decoding failure leaves
        // querymap null, and the callback still receives the empty default.
        try {
            querymap = splitQuery(new URL(urlstring));
        } catch (MalformedURLException e) {
        } catch (UnsupportedEncodingException e) {
        }

        // Results are added to the intent that launched this activity, so its extras such as "url"
        // and "loginstate" travel along.
        Intent returnintent = getIntent();

        /* return data */
        returnintent.putExtra("accessToken","");

        // "accessToken" is preset to "", so a rejected or unparsable response reports an empty
        // string.
        if (querymap != null) {
            String authtoken = querymap.get("access_token");
            String statestring = querymap.get("state");

            // A response carrying access_token but no state stays rejected, because statestring
            // remains null. In the code branch, a missing state becomes "" and then matches only
            // an empty mLoginState.
            if(authtoken == null) {
                /* 認可コードフロー */
                authtoken = querymap.get("code");
                if (statestring == null) statestring = "";
            }

            if (authtoken != null && statestring != null){
                // equals is called on the response value, so a null mLoginState never matches and
                // nothing is stored.
                if (statestring.equals(mLoginState)) {
                    returnintent.putExtra("accessToken", authtoken);
                }
            }
        }

        /* コールバッククラスがもしSetされていれば、返値用インテントを渡しつつユーザデリゲートコールを実施 */
        if(mCallback != null) {
            mCallback.OnSNSConnectionClose(returnintent);
        }

        finish();
    }

    private void openBrowser() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // With no "url" extra no browser opens and mLoginState stays null, so any later redirect
        // fails the state check.
        if(url != null) {
            mLoginState = intent.getStringExtra("loginstate");

            Uri uri = Uri.parse(url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
        }
    }
}
