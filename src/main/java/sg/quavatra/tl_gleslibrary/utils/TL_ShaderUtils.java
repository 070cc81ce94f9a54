/*
 * Loads a text file from the app's assets into one string and switches a window into immersive
 * fullscreen. Both helpers are static and share no state.
 */
package sg.quavatra.tl_gleslibrary.utils;

import android.content.Context;
import android.view.View;
import android.view.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TL_ShaderUtils {

  public static String getStringFromFileInAssets(Context ctx, String fileName) throws IOException{
    return getStringFromFileInAssets(ctx, fileName, true);
  }

  /**
   * BufferedReader.readLine strips each line terminator, so bNewLine picks the separator. Lines
   * "a" and "b" give "a\nb\n" when it is true and "ab" when it is false. Bytes are decoded with
   * the platform default charset.
   */
  public static String getStringFromFileInAssets(Context ctx, String fileName, boolean bNewLine) throws IOException {
    InputStream stream = ctx.getAssets().open(fileName);
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

    StringBuilder strBuf = new StringBuilder();
    String line;

    while ((line = reader.readLine()) != null) {
      strBuf.append(line + (bNewLine ? "\n" : ""));
    }

    stream.close();
    return strBuf.toString();
  }

  public static void goFullscreen(Window window)
  {
    int gfFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    window.getDecorView().setSystemUiVisibility(gfFlags);
  }
}
