/*
 * Tests TwitchRTMPService against TwitchStandIn through a console built by
 * SNSTestUtil.StartConsole. StartConsole clears the static TwitchRTMPService.gTwitchRTMPService
 * before building the console, and each test reads it afterwards. The three tests cover sign-in
 * through the redirect activity until the ingest URL carries the stream key and the stream is
 * recorded, chat lines reaching the comment popup, and a refused code leaving the service logged
 * out. SNSTestUtil.WaitFor runs the main looper between checks because the service answers on its
 * own threads.
 */
package com.solritec.golivecast.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.rtmp.LocalRtmpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;
import standin.TwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitchRTMPServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test fetches the service again from
     * StandInServer.
     */
    private final TwitchStandIn mTwitch = StandInServer.Service(TwitchStandIn.class);

    @Test
    public void loginGetsTheStreamKeyAndGoesLive() throws Exception {
        BroadcastActivity console = SNSTestUtil.StartConsole("Twitch");
        TwitchRTMPService svr = TwitchRTMPService.gTwitchRTMPService;
        console.OpenSNSSetting();
        SNSTestUtil.SignIn(console);
        Button login = console.findViewById(R.id.snstwitch_login_button);
        // Polls for up to 300 rounds of about 100 ms until the button names the streamer.
        SNSTestUtil.WaitFor(() -> login.getText().toString().equals("Log out (StandInStreamer)"));
        String key = mTwitch.StreamKey(TwitchStandIn.BROADCASTER_ID);
        // The ingest URL is a fixed host followed by the broadcaster's key, so a wrong or missing
        // key shows up here.
        assertEquals("rtmp://fra02.contribute.live-video.net/app/" + key, svr.GetRTMPStreamURL());

        LocalRtmpServer rtmp = new LocalRtmpServer();
        rtmp.Start();
        try {
            console.ExecRecordBroadcast();
            File record = new File(LocalRtmpServer.RECORD_DIR, key + ".flv");
            // The record directory was emptied by Start, so the file existing means this live
            // reached the server.
            SNSTestUtil.WaitFor(() -> BroadcastActivity.gBroadcasting && record.exists());
        } finally {
            rtmp.Stop();
        }
    }

    @Test
    public void chatLineAppearsInComments() throws Exception {
        BroadcastActivity console = SNSTestUtil.StartConsole("Twitch");
        TwitchRTMPService svr = TwitchRTMPService.gTwitchRTMPService;
        svr.SetAccessToken(mTwitch.IssueToken(TwitchStandIn.BROADCASTER_ID));
        svr.SetDisplayName("StandInStreamer");
        // Creates the live with no callback and then sets gBroadcasting by hand, so the comment
        // popup works as it does on air without any stream.
        svr.CreateLiveService((success, reason) -> {});
        BroadcastActivity.gBroadcasting = true;
        console.ShowSetting(R.id.comment_button, null);
        // The expected channel is '#' followed by the lower-cased display name. The server must
        // see the join within 5 s before any line is sent.
        assertTrue(mTwitch.WaitJoined("#standinstreamer", 5000));

        mTwitch.Say("#standinstreamer", TwitchStandIn.VIEWER_ID, "hello from chat");
        // One line per comment, "name: text", each ending with a newline.
        SNSTestUtil.WaitFor(() -> SNSTestUtil.CommentText(console).equals("ViewerOne: hello from chat\n"));
        svr.StopLiveService();
    }

    @Test
    public void failedTokenExchangeLeavesLoggedOut() throws Exception {
        BroadcastActivity console = SNSTestUtil.StartConsole("Twitch");
        TwitchRTMPService svr = TwitchRTMPService.gTwitchRTMPService;
        // Set before the settings page opens, so the page tries to exchange this code for a token.
        svr.SetAuthCode("code-never-issued");
        console.OpenSNSSetting();
        // The refused code is dropped and the browser opens again for a fresh login.
        SNSTestUtil.WaitFor(() -> svr.GetAuthCode().isEmpty());
        assertEquals("", svr.GetAccessToken());
        assertEquals("Log in", ((Button) console.findViewById(R.id.snstwitch_login_button)).getText().toString());
        // Without a token the output manager refuses to start.
        assertFalse(console.GetOutputManager().CanStartBroadcast());
    }
}
