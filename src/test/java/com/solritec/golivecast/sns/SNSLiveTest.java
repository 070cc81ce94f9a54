/*
 * setUp drives the app through Host from the terms screen to the BroadcastActivity console, with
 * StandIns installed, StandInServer running and a LocalRtmpServer listening. Each test then opens
 * a service's setting page from the output popup and signs in. It goes live with
 * ExecRecordBroadcast, then checks what the service classes on StandInServer recorded and what the
 * comment popup shows. BroadcastActivity.gBroadcasting and CommentSetting.gCommentSetting are
 * static and shared by all tests, so setUp resets them, and tearDown ends any live still running
 * before stopping the RTMP server. Time passes only through mHost.Run, so the wait spans are
 * chosen against the 5 s comment poll.
 */
package com.solritec.golivecast.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.solritec.golivecast.AppTermOfUseActivity;
import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.fragment.CommentSetting;
import com.solritec.golivecast.fragment.livesetting.SNSFacebookFragment;
import com.solritec.golivecast.fragment.livesetting.SNSTwitcastingFragment;
import com.solritec.golivecast.fragment.livesetting.SNSTwitchFragment;
import com.solritec.golivecast.fragment.livesetting.SNSWeiboFragment;
import com.solritec.golivecast.fragment.livesetting.SNSYouTubeLiveFragment;
import com.solritec.golivecast.rtmp.LocalRtmpServer;
import com.solritec.golivecast.sns.activity.AOuth2ConnectionActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;

import standin.Browser;
import standin.FacebookStandIn;
import standin.Host;
import standin.StandInServer;
import standin.StandIns;
import standin.TwitcastingStandIn;
import standin.WeiboStandIn;

/**
 * Facebook, Weibo and TwitCasting live from the console: sign-in, live, comments in CommentSetting,
 * against the stand-in server and the local RTMP server.
 */
@RunWith(RobolectricTestRunner.class)
public class SNSLiveTest {
    /**
     * Started in setUp and stopped in tearDown. Its Start empties the record directory, so
     * Streamed sees only the current test's streams.
     */
    private final LocalRtmpServer mRtmp = new LocalRtmpServer();
    /**
     * Every wait in this class goes through Run(ms), and Top() is the activity the checks look at.
     */
    private Host mHost;
    private BroadcastActivity mConsole;

    @Before
    public void setUp() throws Exception {
        StandIns.Install();
        StandInServer.SharedInstance();
        // A fresh process: nothing on air, no popup of an earlier console.
        BroadcastActivity.gBroadcasting = false;
        CommentSetting.gCommentSetting = null;
        // Listening before the app starts, so a live can publish as soon as it begins.
        mRtmp.Start();
        mHost = new Host();
        mHost.Run(100);
        // The first screen must be the terms of use; any other activity makes this cast throw.
        AppTermOfUseActivity terms = (AppTermOfUseActivity) mHost.Top();
        ScrollView scroll = terms.findViewById(R.id.scrollViewId);
        // Scrolls down by the height of the scroll view's only child, which brings the end of the
        // terms into view before OK is clicked.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        terms.findViewById(R.id.OkBtnId).performClick();
        mHost.Run(100);
        // Grants the permissions the app asks for once the terms are accepted.
        mHost.AnswerPermissions(true);
        mHost.Run(3000);
        // With the controller found the console opens by itself, else through Skip.
        if (!(mHost.Top() instanceof BroadcastActivity)) {
            mHost.Top().findViewById(R.id.skip_button).performClick();
            mHost.Run(500);
        }
        // Throws ClassCastException if neither path reached the console, so setUp fails at once.
        mConsole = (BroadcastActivity) mHost.Top();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block stops the RTMP server even when ending the live throws, which frees
        // port 1935 for the next test's Start.
        try {
            // Ends the live, so its encoders stop pulling the engine's mix.
            if (BroadcastActivity.gBroadcasting) mConsole.ExecRecordBroadcast();
        } finally {
            mRtmp.Stop();
        }
    }

    /** Chooses the service in the output popup, which opens its setting page. */
    private Fragment OpenService(int nameId) {
        // Opens the output popup; the 200 ms run lets its service list fill.
        mConsole.findViewById(R.id.broadcast_button).performClick();
        mHost.Run(200);
        ListView list = mConsole.findViewById(R.id.sns_listview);
        String name = mConsole.getString(nameId);
        // Compares each row's item with the localized service name and clicks every row that
        // matches. getChildAt(i) assumes the row is laid out as a child at that index.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) list.performItemClick(list.getChildAt(i), i, i);
        }
        mHost.Run(500);
        // Null if no setting page was put in fragmentContainer.
        return mConsole.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Starts the live as the output popup's record button does, and waits for it. */
    private void GoLive() {
        mConsole.ExecRecordBroadcast();
        // Gives the live at most 100 × 100 ms = 10 s of host time and returns without failing;
        // callers assert gBroadcasting themselves.
        for (int i = 0; i < 100 && !BroadcastActivity.gBroadcasting; i++) mHost.Run(100);
    }

    /** The comment popup's text after it has polled for ms milliseconds (a poll each 5 s). */
    private String Comments(long ms) {
        // The same button closes the popup again, as weiboLiveShowsComments does.
        mConsole.findViewById(R.id.comment_button).performClick();
        mHost.Run(ms);
        return ((EditText) mConsole.findViewById(R.id.snscomment_editText)).getText().toString();
    }

    /** The local RTMP server took the stream of that name. */
    private static boolean Streamed(String name) {
        // File.length is 0 for a file that does not exist, so a stream that never reached the
        // server reads as false.
        return new File(LocalRtmpServer.RECORD_DIR, name + ".flv").length() > 0;
    }

    private static FacebookStandIn Facebook() {
        return StandInServer.Service(FacebookStandIn.class);
    }

    /**
     * Signs in from the page's Log in: each FacebookActivity the SDK starts ends as its sign-in
     * dialog ends it, its LoginClient completing with the token for the permissions asked.
     */
    private void FacebookSignIn(SNSFacebookFragment page, String token) {
        page.getView().findViewById(R.id.snsfacebook_loginCustom_button).performClick();
        mHost.Run(200);
        // Loops while the SDK keeps starting FacebookActivity instances, so a second permission
        // request is answered the same way as the first.
        while (mHost.Top() instanceof FacebookActivity) {
            LoginClient client = ((LoginFragment) ((FacebookActivity) mHost.Top()).getCurrentFragment()).getLoginClient();
            LoginClient.Request request = client.getPendingRequest();
            // request.getPermissions() grants exactly what the pending request asked for; the
            // declined and expired permissions and the times are left null.
            client.complete(LoginClient.Result.createTokenResult(request, new AccessToken(token, FacebookSdk.getApplicationId(),
                    FacebookStandIn.USER_ID, request.getPermissions(), null, null, null, null, null, null)));
            mHost.Run(500);
        }
    }

    @Test
    public void facebookPageLiveShowsComments() throws Exception {
        SNSFacebookFragment page = (SNSFacebookFragment) OpenService(R.string.sns_facebook);
        FacebookSignIn(page, Facebook().IssueToken(FacebookStandIn.USER_ID));
        mHost.Run(1000);
        // Chooses a page as the live's target rather than the user's timeline; the page list then
        // shows the pages the server returns.
        page.getView().findViewById(R.id.type_page).performClick();
        ListView targets = page.getView().findViewById(R.id.listview_targetpage);
        assertEquals("Stand-in Page", targets.getItemAtPosition(0));
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        // ShowSetting(0, null) leaves the setting page; each test does this before going live.
        mConsole.ShowSetting(0, null);
        mHost.Run(200);

        GoLive();
        assertTrue(BroadcastActivity.gBroadcasting);
        JSONObject video = Facebook().LiveVideo();
        assertEquals("200000000000001", video.getString("owner"));
        Facebook().Say(video.getString("id"), "hello from facebook");
        // 2000 ms is shorter than one 5 s poll, so the comment has to be read by the poll made
        // when the popup opens.
        assertTrue(Comments(2000).contains(FacebookStandIn.VIEWER_NAME + ": hello from facebook"));
        // The recording is named after the live video's id, which serves as the stream name.
        assertTrue(Streamed(video.getString("id")));

        // Called while on air, ExecRecordBroadcast ends the live.
        mConsole.ExecRecordBroadcast();
        mHost.Run(1000);
        // video is the object the server updates, so reading it again shows the status the end of
        // the live set.
        assertEquals("VOD", video.getString("status"));

        // After a restart the page is still the target, but its token is not loaded yet.
        new FacebookLiveRTMPService().QueryComments(null, 25, null);
    }

    @Test
    public void facebookGraphErrorCancelsTheLive() throws Exception {
        // The Graph requests fail with this token because the server never issued it.
        FacebookSignIn((SNSFacebookFragment) OpenService(R.string.sns_facebook), "token-the-server-never-issued");
        mConsole.ShowSetting(0, null);
        JSONObject before = Facebook().LiveVideo();
        GoLive();
        assertFalse(BroadcastActivity.gBroadcasting);
        // JSONObject does not override equals, so this checks that the same object is still the
        // last live video, meaning no new one was created.
        assertEquals(before, Facebook().LiveVideo());
    }

    private static WeiboStandIn Weibo() {
        return StandInServer.Service(WeiboStandIn.class);
    }

    @Test
    public void weiboLiveShowsComments() throws Exception {
        Fragment page = OpenService(R.string.sns_weibo);
        Button login = page.getView().findViewById(R.id.snsweibo_login_button);
        login.performClick();
        mHost.Run(2000);
        // After sign-in, the button's label turns into the logout text with the Weibo screen name.
        assertEquals(mConsole.getString(R.string.snslogin_logout, WeiboStandIn.SCREEN_NAME), login.getText().toString());
        page.getView().findViewById(R.id.scope_onlyme_radioButton).performClick();
        mConsole.ShowSetting(0, null);

        GoLive();
        assertTrue(BroadcastActivity.gBroadcasting);
        JSONObject live = Weibo().LiveOnAir();
        assertEquals("1", live.getString("published"));
        Weibo().Say("Viewer Two", "hello from weibo");
        assertTrue(Comments(2000).contains("Viewer Two: hello from weibo"));
        // Closed, the comment popup polls no more: a later comment is not fetched.
        mConsole.findViewById(R.id.comment_button).performClick();
        // The count is taken right after the popup closes. The 6000 ms run is longer than one 5 s
        // poll, so an active poll would have added the later comment.
        int seen = mConsole.GetOutputManager().GetCurrentService().GetCommentArray().size();
        Weibo().Say("Viewer Two", "after the popup closed");
        mHost.Run(6000);
        assertEquals(seen, mConsole.GetOutputManager().GetCurrentService().GetCommentArray().size());
        // The regex strips everything up to the last slash, which leaves the stream name the
        // server recorded.
        assertTrue(Streamed(live.getString("url").replaceAll(".*/", "")));

        mConsole.ExecRecordBroadcast();
        mHost.Run(1000);
        // live is the server's own object, so its status reads the value set when the live ended.
        assertEquals(3, live.getInt("status"));
    }

    @Test
    public void weiboErrorReplyCancelsTheLive() throws Exception {
        // A token from an earlier session that Weibo no longer knows.
        WeiboRTMPService.SharedInstance().SetAccessToken("2.00stale");
        WeiboRTMPService.SharedInstance().SetUserID(WeiboStandIn.USER_ID);
        OpenService(R.string.sns_weibo);
        mConsole.ShowSetting(0, null);
        JSONObject before = Weibo().LiveOnAir();
        GoLive();
        assertFalse(BroadcastActivity.gBroadcasting);
        // After the refused reply the RTMP URL is cleared to "", so nothing can be published.
        assertEquals("", WeiboRTMPService.SharedInstance().GetRTMPURL());
        assertEquals(before, Weibo().LiveOnAir());
    }

    /** Each page is left before the reply to its request arrives, and stays quiet when it does. */
    @Test
    public void settingPagesLeftBeforeTheReplyArrives() throws Exception {
        // Each block opens a fresh page with ShowSetting and leaves it at once; the 1500 ms run
        // lets the reply to the page's request arrive after the page is gone.
        WeiboRTMPService weibo = WeiboRTMPService.SharedInstance();
        weibo.RevokeOAuth();
        weibo.SetAccessToken(Weibo().IssueToken(WeiboStandIn.USER_ID));
        weibo.SetUserID(WeiboStandIn.USER_ID);
        mConsole.ShowSetting(R.id.broadcast_button, new SNSWeiboFragment());
        mConsole.ShowSetting(0, null);
        mHost.Run(1500);

        TwitcastingRTMPService.SharedInstance().SetAccessToken(StandInServer.Service(TwitcastingStandIn.class).IssueToken(TwitcastingStandIn.USER_ID));
        mConsole.ShowSetting(R.id.broadcast_button, new SNSTwitcastingFragment());
        mConsole.ShowSetting(0, null);
        mHost.Run(1500);

        TwitchRTMPService.SharedInstance().SetAuthCode("code-never-issued");
        mConsole.ShowSetting(R.id.broadcast_button, new SNSTwitchFragment());
        mConsole.ShowSetting(0, null);
        mHost.Run(1500);

        SNSYouTubeLiveFragment youtube = new SNSYouTubeLiveFragment();
        mConsole.ShowSetting(R.id.broadcast_button, youtube);
        mHost.Run(200);
        // Delivers a finished sign-in whose accessToken extra holds a code the server never
        // issued, so the page's request gets an error after the page has been left.
        youtube.OnSNSConnectionClose(new Intent().putExtra("accessToken", "code-never-issued"));
        mConsole.ShowSetting(0, null);
        mHost.Run(1500);

        SNSFacebookFragment page = (SNSFacebookFragment) OpenService(R.string.sns_facebook);
        FacebookSignIn(page, Facebook().IssueToken(FacebookStandIn.USER_ID));
        mHost.Run(1000);
        // Clicked while signed in, the button signs out, and the page is left before that
        // completes; the current token must still end up null.
        page.getView().findViewById(R.id.snsfacebook_loginCustom_button).performClick();
        mConsole.ShowSetting(0, null);
        mHost.Run(1500);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** The browser step: the sign-in page the activity opened redirects back, and the redirect is
     * delivered to the activity as the browser does; state replaces the one the service sent. */
    private void TwitcastingSignIn(String state) throws Exception {
        OpenService(R.string.sns_twitcasting);
        AOuth2ConnectionActivity auth = (AOuth2ConnectionActivity) mHost.Top();
        String redirect = Browser.SignIn(auth.getIntent().getStringExtra("url"));
        // Replaces the value of state up to the next '&', or to the end of the URL.
        if (state != null) redirect = redirect.replaceAll("state=[^&]*", "state=" + state);
        // The redirect reaches the already open activity through onNewIntent, the way a browser
        // returns to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(auth, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        mHost.Run(1500);
    }

    @Test
    public void twitcastingLiveShowsComments() throws Exception {
        TwitcastingSignIn(null);
        TwitcastingRTMPService svr = TwitcastingRTMPService.SharedInstance();
        assertEquals(TwitcastingStandIn.USER_ID, svr.GetUserID());
        // The URL starts with the fixed ingest prefix and the stream key, followed by a query
        // string.
        assertTrue(svr.GetRTMPStreamURL().startsWith("rtmp://rtmp.twitcasting.tv/live/" + svr.GetStreamKey() + "?"));
        mConsole.ShowSetting(0, null);

        GoLive();
        assertTrue(BroadcastActivity.gBroadcasting);
        TwitcastingStandIn twitcasting = StandInServer.Service(TwitcastingStandIn.class);
        // The movie has to be published on the server before a poll can find it.
        twitcasting.Publish();
        twitcasting.Say("Viewer Three", "hello from twitcasting");
        // The first poll finds the movie, the next reads its comments.
        assertTrue(Comments(7000).contains("Viewer Three: hello from twitcasting"));
        // The local server recorded the stream under its stream key.
        assertTrue(Streamed(svr.GetStreamKey()));
    }

    @Test
    public void twitcastingMismatchedStateStaysLoggedOut() throws Exception {
        TwitcastingSignIn("forged");
        TwitcastingRTMPService svr = TwitcastingRTMPService.SharedInstance();
        // With a state the service did not send, the redirect is rejected: no token is stored and
        // the live cannot start.
        assertEquals("", svr.GetAccessToken());
        assertFalse(svr.CanStart());
    }
}
