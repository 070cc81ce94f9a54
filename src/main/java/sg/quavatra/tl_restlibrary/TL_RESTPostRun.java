package sg.quavatra.tl_restlibrary;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  REST PostCall Library
 *
 *  As a developer, you can create a class and use this library to send messages to the server.
 *  A callback implementing the ITL_RESTCallback interface can be set with SetCallback().
 *
 *  Developers can add server commands to the Queue through SendCommand ().
 *  You can change the server address with SetServerURL().
 *
 *  After calling this library,
 *  make sure to call the release () when the process is done.
 */
public class TL_RESTPostRun extends AsyncTask<Void, Void, String> {

    private String mServerURL;
    private ArrayList<HashMap<String, String>> mSenderDatas;
    /**
     * Cleared by release(). The loop checks it once per pass, so it ends after at most one more
     * request and one 100 ms sleep.
     */
    private Boolean mThreadLoop = true;
    private ITL_RESTCallback mCallback;

    public void release(){
        mThreadLoop = false;
    }

    public void SetServerURL( String _ServerURL )
    {
        mServerURL = _ServerURL;
    }

    public void SetCallback( ITL_RESTCallback _callback )
    {
        mCallback = _callback;
    }

    public void SendCommand(HashMap<String, String> _data )
    {
        // mSenderDatas is created in onPreExecute, so calling this before execute() synchronizes
        // on null and throws.
        synchronized (mSenderDatas) {
            mSenderDatas.add(_data);
        }
    }

    // Convert HashMap to URL-encoded form String
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            // For example, {a=1, b=x y} becomes "a=1&b=x+y", in HashMap iteration order. A null
            // value makes URLEncoder throw.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    // Sending data to server through POST method
    private String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        URL url;
        String response = "";
        try {
            url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // With one-second timeouts, a slower server counts as a failure, and the queued item
            // is dropped.
            conn.setReadTimeout(1000); // milliseconds
            conn.setConnectTimeout(1000); // milliseconds
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Writing details to the server through OutputStream
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();

            int responseCode=conn.getResponseCode();
            // Only 200 is accepted. Any other code returns "".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String body = "";
                String line;
                while ((line=br.readLine()) != null) {
                    // readLine strips line breaks, so a multi-line body is joined without
                    // separators.
                    body+=line;
                }
                return body;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The queue is created on the UI thread before doInBackground starts.
        mSenderDatas  = new ArrayList<HashMap<String, String>>();
    }

    @Override
    protected String doInBackground(Void... params) {
        while ( mThreadLoop == true ) {
            HashMap<String, String> _data = null;
            synchronized ( mSenderDatas ) {
                // The head is only peeked here, so SendCommand can keep appending while the POST
                // runs.
                if( mSenderDatas.size() > 0 ) {
                    _data = mSenderDatas.get(0);
                }
            }

            if( _data != null ) {
                String _strData = performPostCall(mServerURL, _data);
                // In both branches the head is removed after a single attempt, so a failed command
                // is never retried.
                if ( _strData.length() > 0) {
                    try {
                        synchronized ( mSenderDatas ) {
                            if( mSenderDatas.size() > 0 ) {
                                HashMap<String, String> _log_save = mSenderDatas.get(0);
                                mSenderDatas.remove(0);
                            }
                        }

                        if( mCallback != null ){
                            // Only a JSON body is handed to the callback. A parse failure is
                            // swallowed after the item has already been removed.
                            new JSONObject( _strData );
                            mCallback.OnNotify_Received( _strData );
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // No valid response is received from the server
                    synchronized ( mSenderDatas ) {
                        if( mSenderDatas.size() > 0 ) {
                            mSenderDatas.get(0);
                            mSenderDatas.remove(0);
                        }
                    }
                }
            }

            try {
                // The 100 ms pause limits the loop to about ten requests a second and makes an
                // empty queue a polling loop.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
