/*
 * Shows the privacy policy in a WebView. onCreate builds the policy URL from the default locale's
 * language and country codes. It installs a client that hides the progress bar when a page
 * finishes and vets each navigation, enables JavaScript, and loads the page. The back key walks
 * the WebView history before leaving the activity, and the OK button just finishes it.
 */
package com.solritec.golivecast;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class AppPrivacyPolicyActivity extends AppCompatActivity {

    ProgressBar m_bar;
    Button m_okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_privacy_policy);

        m_okBtn = this.findViewById(R.id.OkBtnId11);
        m_okBtn.setOnClickListener(v -> OnClickOkBtn());

        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        // For a ja_JP locale the query ends in culture_code=ja&country=JP.
        String urlstr = "https://api-public.vendor.example/redirect/privacy_policy?culture_code="+lang+"&country="+country;

        WebView webView = this.findViewById(R.id.WebView11);
        m_bar = findViewById(R.id.progressBar2);

        // 画面遷移時にイベントを追加したい場合はWebViewClientクラスをオーバーライドし、WebView#setWebViewClientメソッドを呼ぶ
        WebViewClient webViewClient = new WebViewClient(){
            // 画面遷移が完了したタイミングで呼ばれる
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                m_bar.setVisibility(View.GONE);
            }

            // Only https pages of the vendor's own hosts are loaded inside the WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){

                Uri uri = request.getUrl();
                String host = uri.getHost();
                // Matches the bare domain or any subdomain of it, case-insensitively; a host that
                // only ends with the same letters, without the dot before them, does not match.
                boolean vendorHost = host != null
                        && (host.equalsIgnoreCase("vendor.example")
                            || host.toLowerCase(Locale.ROOT).endsWith(".vendor.example"));
                // Returning true cancels the load, so a link to any other host, or a plain http
                // link, is not opened; returning false lets the WebView load it itself.
                return !(vendorHost && "https".equals(uri.getScheme()));
            }
        };
        // Set before loadUrl so the first page's finish also hides the progress bar.
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setJavaScriptEnabled(true);

        // 表示するWebページを指定
        webView.loadUrl(urlstr);
        webView.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Looked up again on each key press, since the WebView is not kept in a field.
        WebView browser = findViewById(R.id.WebView11);
        if(KeyEvent.KEYCODE_BACK == keyCode && browser.canGoBack()) {
            // Webの履歴があれば戻る
            browser.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void OnClickOkBtn() {
        finish();
    }
}
