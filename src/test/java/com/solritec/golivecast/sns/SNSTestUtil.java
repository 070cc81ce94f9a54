package com.solritec.golivecast.sns;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.fragment.CommentSetting;
import com.solritec.golivecast.sns.activity.AOuth2ConnectionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Browser;
import standin.StandIns;

/** The console as the live-service tests start it, and the host's part of a sign-in. */
class SNSTestUtil {
    static BroadcastActivity StartConsole(String serviceName) {
        StandIns.Install();
        TwitchRTMPService.gTwitchRTMPService = null;
        YouTubeLiveRTMPService.gYouTubeLiveRTMPService = null;
        CommentSetting.gCommentSetting = null;
        OpeningActivity.gOpeningActivity = Robolectric.buildActivity(OpeningActivity.class).get();
        BroadcastActivity.gBroadcastServiceType = serviceName;
        BroadcastActivity.gRecordMode = false;
        BroadcastActivity.gBroadcasting = false;
        return Robolectric.buildActivity(BroadcastActivity.class).setup().get();
    }

    /** Runs the main looper until cond holds (the services answer on their own threads). */
    static void WaitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** What CommentSetting shows, "" before it is open. */
    static String CommentText(Activity console) {
        EditText comments = console.findViewById(R.id.snscomment_editText);
        return comments == null ? "" : comments.getText().toString();
    }

    /**
     * The host's part of a sign-in: starts the redirect activity the app asked for, lets the
     * browser it opens sign in at the stand-in, and delivers the redirect back to it. The phone is
     * turned meanwhile, which recreates the activity without opening the browser again.
     */
    static void SignIn(Activity console) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(console).getNextStartedActivity();
        ActivityController<AOuth2ConnectionActivity> oauth = Robolectric.buildActivity(AOuth2ConnectionActivity.class, start).setup();
        Intent browser = shadowOf(oauth.get()).getNextStartedActivity();
        oauth.recreate();
        assertNull(shadowOf(oauth.get()).getNextStartedActivity());
        String redirect = Browser.SignIn(browser.getDataString());
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
    }
}
