/*
 * Static helpers that send a blocking HTTP POST or GET through OkHttp and return the body text.
 * Both build the URL by appending each query entry as an already-encoded parameter, and POST also
 * sends its form entries as a form body. Each call creates its own client and runs on the calling
 * thread. Failures are swallowed, so a caller cannot tell a failed call from a successful empty
 * body.
 */
package sg.quavatra.tl_restlibrary;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TL_RESTCommandForOkHttp {
    /**
     * Performs PostCall
     *
     * @param _strServerURL : Server address
     * @param _FormParams : parameter for Form
     * @param _UrlParams : parameter for url
     * @return response body, or an empty string on failure
     */
    public static String PostCall( String _strServerURL, HashMap<String, String> _FormParams, HashMap<String, String> _UrlParams  )
    {
        String _strResult = "";
        try {
            OkHttpClient httpclient = new OkHttpClient();
            // HttpUrl.parse returns null for a malformed URL, so newBuilder throws a
            // NullPointerException, which the catch below absorbs.
            HttpUrl.Builder builder = HttpUrl.parse(_strServerURL).newBuilder();
            if( _UrlParams != null ) {
                for (Map.Entry<String, String> entry : _UrlParams.entrySet()) {
                    // Values go in as already encoded: existing percent escapes are kept rather
                    // than escaped again, so callers must pass encoded text.
                    builder.addEncodedQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            HttpUrl url = builder.build();

            FormBody.Builder formBuilder = new FormBody.Builder();
            if( _FormParams != null ) {
                for (Map.Entry<String, String> entry : _FormParams.entrySet()) {
                    // FormBody.Builder encodes names and values itself; a null or empty map still
                    // sends a POST with an empty form body.
                    formBuilder.add( entry.getKey(), entry.getValue() );
                }
            }
            RequestBody addedformBody = formBuilder.build();

            Response _Response = httpclient.newCall(
                    new Request.Builder()
                            .url(url)
                            .post( addedformBody )
                            .build() )
                    .execute();
            // A non-2xx status leaves the result unchanged, and the body is not read.
            if( _Response.isSuccessful() ) {
                _strResult = _Response.body().string();
            }
        }catch ( Exception _e) {
            // Network and I/O errors are only printed, never rethrown.
            _e.printStackTrace();
        }
        return _strResult;
    }

    /**
     * Perform GET call
     *
     * @param _strServerURL : Server address
     * @param _UrlParams : parameter for url
     * @return response body, or an empty string on failure
     */
    public static String GetCall( String _strServerURL, HashMap<String, String> _UrlParams )
    {
        String _strResult = "";
        try {
            OkHttpClient httpclient = new OkHttpClient();
            // The same null parse case as in PostCall ends in the catch block.
            HttpUrl.Builder builder = HttpUrl.parse(_strServerURL).newBuilder();
            if( _UrlParams != null ) {
                for (Map.Entry<String, String> entry : _UrlParams.entrySet()) {
                    builder.addEncodedQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            HttpUrl url = builder.build();
            Response _Response = httpclient.newCall(
                    new Request.Builder()
                            .url(url)
                            .get()
                            .build() )
                    .execute();
            // Only a 2xx response body is returned; any other status falls through unchanged.
            if( _Response.isSuccessful() ) {
                _strResult = _Response.body().string();
            }
        }catch ( Exception _e) {
            _e.printStackTrace();
        }
        return _strResult;
    }
}
