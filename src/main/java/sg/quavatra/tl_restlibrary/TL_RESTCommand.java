package sg.quavatra.tl_restlibrary;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Like TL_RESTCommandForOkHttp, but the last map holds request headers. Each call blocks until the
 * response arrives, so it must not run on the Android main thread.
 */
public class TL_RESTCommand {
    /**
     * Performs PostCall
     *
     * @param _strServerURL : Server address
     * @param _FormParams : parameter for Form
     * @param _Headers : request headers
     * @return response body, or an empty string on failure
     */
    public static String PostCall( String _strServerURL, HashMap<String, String> _FormParams, HashMap<String, String> _Headers )
    {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if( _FormParams != null ) {
            for (Map.Entry<String, String> entry : _FormParams.entrySet()) {
                formBuilder.add( entry.getKey(), entry.getValue() );
            }
        }
        return Call(_strServerURL, _Headers, new Request.Builder().post(formBuilder.build()));
    }

    /**
     * Perform GET call
     *
     * @param _strServerURL : Server address
     * @param _Headers : request headers
     * @return response body, or an empty string on failure
     */
    public static String GetCall( String _strServerURL, HashMap<String, String> _Headers )
    {
        return Call(_strServerURL, _Headers, new Request.Builder().get());
    }

    private static String Call( String _strServerURL, HashMap<String, String> _Headers, Request.Builder _Builder )
    {
        String _strResult = "";
        try {
            _Builder.url(_strServerURL);
            if( _Headers != null ) {
                for (Map.Entry<String, String> entry : _Headers.entrySet()) {
                    _Builder.header(entry.getKey(), entry.getValue());
                }
            }
            Response _Response = new OkHttpClient().newCall(_Builder.build()).execute();
            // A non-2xx status also yields "", the same as a network failure or an empty body.
            if( _Response.isSuccessful() ) {
                _strResult = _Response.body().string();
            }
            _Response.close();
        }catch ( Exception _e) {
            _e.printStackTrace();
        }
        return _strResult;
    }
}
