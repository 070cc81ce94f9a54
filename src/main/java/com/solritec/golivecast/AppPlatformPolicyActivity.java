/*
 * Shows a read-only text screen. onCreate inflates the layout and wires the close button to finish
 * the activity. It then picks the Japanese or English raw text resource by the default locale,
 * reads it line by line into one string and puts that in the text view.
 */
package com.solritec.golivecast;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AppPlatformPolicyActivity extends AppCompatActivity {

    Button m_okBtn;
    TextView m_textView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_platform_policy);

        m_okBtn = this.findViewById(R.id.platformCloseBtnId);
        m_okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        m_textView = findViewById(R.id.platformTextViewId);


        Locale locale = Locale.getDefault();
        boolean japanese = false;
        // Only an exact match with Locale.JAPAN (language ja, country JP) picks the Japanese text;
        // ja with another country, or any other locale, gets English.
        if(locale.equals(Locale.JAPAN)){
            japanese = true;
        }

        String text = "";
        int id;
        if(japanese){
            id = R.raw.app_platform_policy_jp;
        }
        else{
            id = R.raw.app_platform_policy_e;
        }
        InputStream in = getResources().openRawResource(id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        // readLine drops line terminators, so the loop below appends a newline to each line; a
        // read error keeps whatever text was gathered before it.
        String line="";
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
    }

}
