/*
 * Shows the terms of use and returns the user's answer. onCreate reads an OpenMode extra, loads
 * the Japanese or English raw text by the default locale, and shows it in a scroll view. In the
 * default mode the button reads as agree and stays disabled until a scroll check passes. In mode 2
 * it reads as close and is enabled from the start. Pressing it sets RESULT_OK and finishes, so a
 * caller that started this activity for a result sees OK.
 */
package com.solritec.golivecast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AppTermOfUseActivity extends AppCompatActivity {

    Button m_okBtn;
    TextView m_textView;

    public static final String OPEN_MODE_KEYSTR = "OpenMode";
    public static final int OPEN_MODE_1 = 1;
    public static final int OPEN_MODE_2 = 2;
    private int mOpenMode = OPEN_MODE_1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_term_of_use);

        {
            Intent i = getIntent();
            // A missing extra, or any value other than OPEN_MODE_2, behaves as OPEN_MODE_1.
            mOpenMode = i.getIntExtra(OPEN_MODE_KEYSTR, OPEN_MODE_1);
        }

        m_okBtn = this.findViewById(R.id.OkBtnId);
        m_okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickOkBtn();
            }
        });

        // In mode 2 the button is left enabled, because only the other branch disables it.
        if(mOpenMode==OPEN_MODE_2){
            m_okBtn.setText(R.string.termsuse_close);
        }
        else{
            m_okBtn.setText(R.string.termsuse_agree);
            m_okBtn.setEnabled(false);
        }

        m_textView = findViewById(R.id.textViewId);


        Locale locale = Locale.getDefault();
        boolean japanese = false;
        // Only an exact match with Locale.JAPAN picks the Japanese text; every other locale gets
        // English.
        if(locale.equals(Locale.JAPAN)){
            japanese = true;
        }

        String text = "";
        int id;
        if(japanese){
            id = R.raw.app_terms_of_use_jp;
        }
        else{
            id = R.raw.app_terms_of_use_e;
        }
        InputStream in = getResources().openRawResource(id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line="";
        // Each line gets a newline appended because readLine strips it; a read error keeps the
        // text read so far.
        try{
            while((line = reader.readLine()) != null) text = text + line + "\n";
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally{
            try{
                reader.close();
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
        m_textView.setText(text);

        ScrollView scrollView = findViewById(R.id.scrollViewId);

        // The agree button is enabled once the text has been scrolled to about 90%
        @SuppressWarnings("all")
        ScrollView.OnScrollChangeListener listener = new ScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d("pec", "onScrollChange------");
                v.getScrollY();
                // With a 2000 px text view in an 800 px scroll view, the threshold is
                // (2000-800)*0.9 = 1080, so a scrollY of 1080 or more enables the button. If the
                // text is shorter than the view, the threshold is zero or negative and a scrollY
                // of 0 already passes.
                if(((m_textView.getHeight()-v.getHeight()) * 0.9) <= scrollY){
                    // Nothing here disables the button again, so scrolling back up leaves it
                    // enabled.
                    m_okBtn.setEnabled(true);
                }
            }
        };
        scrollView.setOnScrollChangeListener(listener);
        // Text that fits without scrolling fires no scroll event, so the same check also runs after
        // each layout.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Passes the current scroll position; the check reads only the view and scrollY,
                // so the zeros for the other arguments do not matter.
                listener.onScrollChange(scrollView, 0, scrollView.getScrollY(), 0, 0);
            }
        });
    }

    private void OnClickOkBtn() {
        SendResult(true);
        finish();
    }

    private void OnClickCancelBtn() {
        SendResult(false);
        finish();
    }

    private void SendResult(boolean res){
        // true maps to RESULT_OK and false to RESULT_CANCELED; the intent carries no extras, so
        // the caller gets only the code.
        int rescd = res ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent i = new Intent();

        setResult(rescd, i);
    }
}
