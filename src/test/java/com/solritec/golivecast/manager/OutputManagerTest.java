package com.solritec.golivecast.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.fragment.BroadcastSetting;
import com.solritec.golivecast.rtmp.LocalRtmpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import standin.Host;
import standin.StandIns;

/** The console's record toggle through ExecRecordBroadcast to OutputManager, in both modes. */
@RunWith(RobolectricTestRunner.class)
public class OutputManagerTest {
    private static final int FRAMES = 48000;
    private Host mHost;

    @Before
    public void setUp() {
        StandIns.Install();
    }

    @After
    public void tearDown() {
        mHost.Quit();
    }

    /** Starts the app to the console, with the broadcast settings open. */
    private BroadcastActivity StartConsole() {
        // A console an earlier test left open would keep the app from opening a new one.
        BroadcastActivity.gBroadcastActivity = null;
        BroadcastActivity.gCreating = false;
        BroadcastActivity.gBroadcasting = false;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AgreeTermsUse", true)
                .putString("BroadcastServiceType", "Custom RTMP").commit();
        mHost = new Host();
        for (int i = 0; i < 20 && !(mHost.Top() instanceof BroadcastActivity); i++) {
            mHost.Run(250);
            mHost.AnswerPermissions(true);
        }
        BroadcastActivity activity = (BroadcastActivity) mHost.Top();
        activity.findViewById(R.id.broadcast_button).performClick();
        mHost.Run(200);
        return activity;
    }

    /** The user picks Custom RTMP in the broadcast settings, enters the URL and key, and goes back. */
    private void SetCustomRTMP(BroadcastActivity activity, String url) {
        ListView services = activity.findViewById(R.id.sns_listview);
        services.performItemClick(null, 5, 5);
        mHost.Run(200);
        ((EditText) activity.findViewById(R.id.snscustom_url_editText)).setText(url);
        ((EditText) activity.findViewById(R.id.snscustom_streamkey_editText)).setText("golive");
        activity.findViewById(R.id.broadcast_button).performClick();
        mHost.Run(200);
        activity.findViewById(R.id.broadcast_button).performClick();
        mHost.Run(200);
    }

    /** A music player plays a stereo frame (8000, -4000), a second long, into the engine's mix. */
    private void PlayTone() {
        ByteBuffer pcm = ByteBuffer.allocate(FRAMES * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) 8000).putShort((short) -4000);
        RAPEngine.setMusicPlayerVolume(0, 1.0f);
        RAPEngine.writeMusicPlayerBuffer(0, 2, pcm.array(), FRAMES * 4, 1);
        RAPEngine.startMusicPlayer(0);
        // Time for the tone to pass the engine's one-second record buffer and the encoder.
        mHost.Run(3000);
    }

    /** The user taps the record toggle and answers Yes. */
    private ToggleButton Toggle(BroadcastActivity activity) {
        ToggleButton toggle = activity.findViewById(R.id.record_toggleButton);
        toggle.performClick();
        mHost.Run(200);
        ((AlertDialog) BroadcastSetting.gBroadcastSetting.m_pConDlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.Run(200);
        return toggle;
    }

    /** How many frames of the tone (8000, -4000), scaled by volume, data holds, at any byte offset. */
    private static int ToneFrames(byte[] data, float volume) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        for (int i = 0; i + 4 <= data.length; i++) {
            if (b.getShort(i) == (short) (8000 * volume) && b.getShort(i + 2) == (short) (-4000 * volume)) count++;
        }
        return count;
    }

    @Test
    public void recordChosenInThePopupWritesTheMixToAnMp4AtItsVolume() throws Exception {
        BroadcastActivity activity = StartConsole();
        File dir = new File(activity.getExternalFilesDir(null), "GoLivecast");
        activity.findViewById(R.id.record_radioButton).performClick();
        ((SeekBar) activity.findViewById(R.id.broadcastvolume_seekBar)).setProgress(50);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sns_listview).getVisibility());
        Toggle(activity);
        assertTrue(BroadcastActivity.gBroadcasting);
        // Refused while recording.
        activity.findViewById(R.id.live_radioButton).performClick();
        assertTrue(BroadcastActivity.gRecordMode);
        PlayTone();
        ToggleButton toggle = Toggle(activity);
        mHost.Run(500);

        assertFalse(toggle.isChecked());
        assertEquals("REC", toggle.getText().toString());
        File[] files = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        // The stand-in AAC encoder passes PCM through, so the audio track holds the mix itself.
        assertTrue(ToneFrames(Files.readAllBytes(files[0].toPath()), 0.5f) > 0);

        // Both choices outlive the app: a new process reads them at launch.
        mHost.Quit();
        BroadcastActivity.gRecordMode = false;
        BroadcastActivity.gBroadcastVolume = 1.0f;
        activity = StartConsole();
        assertTrue(((RadioButton) activity.findViewById(R.id.record_radioButton)).isChecked());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.broadcastvolume_seekBar)).getProgress());
    }

    @Test
    public void recordWithNowhereToWriteTheFileStartsNothing() throws Exception {
        BroadcastActivity activity = StartConsole();
        // Storage the movie can't be written to: a plain file stands where its folder goes.
        File dir = new File(activity.getExternalFilesDir(null), "GoLivecast");
        dir.delete();
        assertTrue(dir.createNewFile());
        activity.findViewById(R.id.record_radioButton).performClick();
        ToggleButton toggle = Toggle(activity);
        mHost.Run(500);

        assertFalse(BroadcastActivity.gBroadcasting);
        assertFalse(toggle.isChecked());
    }

    @Test
    public void liveModePublishesToTheCustomRtmpServer() throws Exception {
        LocalRtmpServer server = new LocalRtmpServer();
        server.Start();
        try {
            BroadcastActivity activity = StartConsole();
            SetCustomRTMP(activity, "rtmp://127.0.0.1:1935/live");
            Toggle(activity);
            mHost.Run(1500);
            assertTrue(BroadcastActivity.gBroadcasting);
            assertEquals("Connection success", ShadowToast.getTextOfLatestToast());
            PlayTone();
            ToggleButton toggle = Toggle(activity);
            assertFalse(toggle.isChecked());
            mHost.Run(500);
        } finally {
            server.Stop();
        }

        List<Object[]> tags = LocalRtmpServer.RecordedTags("golive");
        int toneFrames = 0, keyFrames = 0;
        for (Object[] tag : tags) {
            byte[] p = (byte[]) tag[1];
            if ((Integer) tag[0] == 8) toneFrames += ToneFrames(p, 1.0f);
            if ((Integer) tag[0] == 9 && p[0] == 0x17 && p[1] == 1) keyFrames++;
        }
        assertTrue(toneFrames > 0);
        // The encoder's SPS/PPS went ahead of its frames: the server kept its key frames.
        assertTrue(keyFrames > 0);
    }

    @Test
    public void refusedConnectionCancelsTheBroadcast() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        BroadcastActivity activity = StartConsole();
        SetCustomRTMP(activity, "rtmp://127.0.0.1:" + port + "/live");
        ToggleButton toggle = Toggle(activity);
        mHost.Run(1000);

        assertFalse(BroadcastActivity.gBroadcasting);
        assertFalse(toggle.isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection failed"));
    }
}
