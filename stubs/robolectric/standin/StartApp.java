package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app as the launcher does, under Robolectric with the
 * stand-ins, lets it run a few seconds, then prints every visible view of each open screen and
 * saves a PNG of the top one (target/start-screen.png). Not named *Test, so test runs skip it.
 * -Dstart.seconds=N sets how long the app runs (default 5).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.Install();
        Host host = new Host();
        host.Run(Long.getLong("start.seconds", 5) * 1000);

        for (Activity activity : host.Activities()) {
            System.out.println("== " + activity.getClass().getName());
            Print(activity.getWindow().getDecorView(), "");
        }
        Activity top = host.Top();
        if (top == null) return;
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    private static void Print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = Integer.toHexString(view.getId());
            }
        }
        String text = "";
        if (view instanceof TextView) {
            text = ((TextView) view).getText().toString().replace("\n", " ");
            text = " \"" + (text.length() > 60 ? text.substring(0, 60) + "..." : text) + "\"";
        }
        System.out.println(indent + view.getClass().getSimpleName() + " id=" + id + text
                + " enabled=" + view.isEnabled());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
