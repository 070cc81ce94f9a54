/*
 * Tests YouTubeLiveRTMPService against YouTubeStandIn through a console from
 * SNSTestUtil.StartConsole. The first test signs in through the redirect activity and goes live.
 * It checks the broadcast's privacy, the recording under the stream name, and that the broadcast
 * completes after StopLiveService. The second test sets the token directly, creates the live and
 * marks the console as broadcasting. It then drives the comment popup's moderation buttons: a
 * timeout, hiding a user and undoing the hide, each checked both on the LiveServiceComment objects
 * and in the popup text. All waiting goes through SNSTestUtil.WaitFor because the service answers
 * on its own threads.
 */
package com.solritec.golivecast.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.rtmp.LocalRtmpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;
import standin.YouTubeStandIn;

@RunWith(RobolectricTestRunner.class)
public class YouTubeLiveRTMPServiceTest {
    private final YouTubeStandIn mYouTube = StandInServer.Service(YouTubeStandIn.class);

    @Test
    public void loginCreatesTheBroadcastAndGoesLive() throws Exception {
        BroadcastActivity console = SNSTestUtil.StartConsole("YouTube Live");
        YouTubeLiveRTMPService svr = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;
        console.OpenSNSSetting();
        // The setting page's views appear only after the looper has run, so the test waits for the
        // login button before clicking on the page.
        SNSTestUtil.WaitFor(() -> console.findViewById(R.id.snsyoutube_login_button) != null);
        // The privacy is chosen before sign-in, and the created broadcast must carry it as
        // "unlisted".
        console.findViewById(R.id.scope_unlisted_radioButton).performClick();
        console.findViewById(R.id.snsyoutube_login_button).performClick();
        SNSTestUtil.SignIn(console);
        SNSTestUtil.WaitFor(() -> svr.GetAccessToken().length() > 0);

        LocalRtmpServer rtmp = new LocalRtmpServer();
        rtmp.Start();
        try {
            console.ExecRecordBroadcast();
            SNSTestUtil.WaitFor(() -> BroadcastActivity.gBroadcasting);
            JSONObject broadcast = mYouTube.LastBroadcast();
            assertEquals("unlisted", broadcast.getJSONObject("status").getString("privacyStatus"));
            // The recording is named after the stream's ingestion stream name, found through the
            // broadcast's bound stream.
            String key = mYouTube.StreamOf(broadcast).getJSONObject("cdn").getJSONObject("ingestionInfo").getString("streamName");
            File record = new File(LocalRtmpServer.RECORD_DIR, key + ".flv");
            SNSTestUtil.WaitFor(record::exists);
            svr.StopLiveService();
            // broadcast is the server's live object, so the wait ends when StopLiveService has
            // moved its lifeCycleStatus to complete.
            SNSTestUtil.WaitFor(() -> broadcast.optJSONObject("status").optString("lifeCycleStatus").equals("complete"));
        } finally {
            rtmp.Stop();
        }
    }

    @Test
    public void commentsArriveAndModerationMarksThem() throws Exception {
        BroadcastActivity console = SNSTestUtil.StartConsole("YouTube Live");
        YouTubeLiveRTMPService svr = YouTubeLiveRTMPService.gYouTubeLiveRTMPService;
        svr.SetAccessToken(mYouTube.IssueToken(YouTubeStandIn.CHANNEL_ID));
        svr.CreateLiveService((success, reason) -> {});
        // A non-empty stream key shows that the asynchronous creation has finished.
        SNSTestUtil.WaitFor(() -> svr.GetStreamKey().length() > 0);
        BroadcastActivity.gBroadcasting = true;
        console.ShowSetting(R.id.comment_button, null);

        mYouTube.Say("first");
        SNSTestUtil.WaitFor(() -> SNSTestUtil.CommentText(console).equals("Viewer One: first\n"));
        LiveServiceComment first = svr.GetCommentArray().get(0);
        // The comment's channel URL is built from the viewer's channel id.
        assertEquals("http://www.youtube.com/channel/" + YouTubeStandIn.VIEWER_ID, first.mChannelURL);
        Moderate(console, 0, R.id.timeout_button);
        SNSTestUtil.WaitFor(() -> first.mBan != null);

        mYouTube.Say("second");
        // Once the poll brings the second comment, the first line is redrawn with the [TIMEOUT]
        // mark.
        SNSTestUtil.WaitFor(() -> SNSTestUtil.CommentText(console).equals("Viewer One: first [TIMEOUT]\nViewer One: second\n"));
        LiveServiceComment second = svr.GetCommentArray().get(1);
        Moderate(console, 1, R.id.hideuser_button);
        SNSTestUtil.WaitFor(() -> second.mBan != null);
        // Hiding the user is also stored as a ban on the server for that viewer.
        assertNotNull(mYouTube.BanOf(YouTubeStandIn.VIEWER_ID));

        mYouTube.Say("third");
        SNSTestUtil.WaitFor(() -> SNSTestUtil.CommentText(console).contains("second [HIDDEN]\nViewer One: third\n"));
        // Hide is pressed again on the same comment; this undoes the ban, so mBan goes back to
        // null and later text shows "second" without [HIDDEN].
        Moderate(console, 1, R.id.hideuser_button);
        SNSTestUtil.WaitFor(() -> second.mBan == null);
        mYouTube.Say("fourth");
        SNSTestUtil.WaitFor(() -> SNSTestUtil.CommentText(console).contains("Viewer One: second\nViewer One: third\nViewer One: fourth\n"));
        svr.StopLiveService();
    }

    /** Taps the index-th comment, then the moderation button. */
    private static void Moderate(BroadcastActivity console, int index, int buttonID) {
        EditText comments = console.findViewById(R.id.snscomment_editText);
        // spans[index] is taken as the index-th comment, which relies on the text holding exactly
        // one ClickableSpan per comment.
        ClickableSpan[] spans = ((Spanned) comments.getText()).getSpans(0, comments.length(), ClickableSpan.class);
        spans[index].onClick(comments);
        console.findViewById(buttonID).performClick();
    }
}
