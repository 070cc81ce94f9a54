/*
 * Runs the satellite camera screen and the broadcast console side by side under Robolectric, with
 * network service discovery between them. setUp installs a scripted microphone for Robolectric's
 * AudioRecord shadow, then brings the console up through the first-run flow and Skip. Satellite
 * activities are built with Robolectric and kept in mSender, which tearDown winds down before
 * quitting the Host. Await polls a condition while the Host runs, so tests can wait on connection,
 * disconnection and discovery, which all happen asynchronously.
 */
package com.solritec.golivecast;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.TextureView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.fragment.satellitecamera.SatelliteCameraWaitingFragment;
import com.solritec.golivecast.fragment.satellitecamera.SatelliteMicSetting;
import com.solritec.golivecast.player.MusicPlayerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastAudioEncoder;
import standin.GoLivecastController;
import standin.Host;
import standin.StandIns;

/** The satellite camera (a second device) and the console, in one process, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class SatelliteCameraTest {
    private Host mHost;
    private ActivityController<SatelliteCameraActivity> mSender;
    /**
     * The mic's clock: mMicStart is set at the first frame, and mMicFrames counts the frames
     * handed out so far. JUnit builds a fresh instance for each test, so both start at zero.
     */
    private long mMicStart, mMicFrames;

    @Before
    public void setUp() {
        StandIns.Install();
        GoLivecastController.Unplug();
        // The satellite's mic hears a 600 Hz tone, at the rate the app opens it with, in real time.
        // Robolectric asks for the source at every read, so the mic's clock is kept here.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // The rate is read from the recording, so the tone stays at 600 Hz whatever rate
                // the app opened it with.
                int rate = record.getSampleRate();
                if (mMicFrames == 0) mMicStart = System.nanoTime();
                for (int i = 0; i < sizeInShorts; i++, mMicFrames++) {
                    // Amplitude 8000 of a possible 32767. The phase runs on from the frame count,
                    // so consecutive reads join without a jump.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 600 * mMicFrames / rate));
                }
                // Nanoseconds until this read's last frame is due; at 48000 Hz, for example, frame
                // 4800 is due 100 ms after mMicStart. Sleeping off a positive remainder, in whole
                // ms, keeps reads from running ahead of real time, and a late read does not sleep.
                long due = mMicStart + mMicFrames * 1000000000L / rate - System.nanoTime();
                try {
                    if (due > 0) Thread.sleep(due / 1000000);
                } catch (InterruptedException e) {
                }
                return sizeInShorts;
            }
        });
        mHost = OpeningActivityTest.Started();
        mHost.Top().findViewById(R.id.skip_button).performClick();
        mHost.Run(500);
    }

    @After
    public void tearDown() {
        // Only tests that built a satellite have a sender to wind down.
        if (mSender != null) mSender.pause().stop().destroy();
        mHost.Quit();
    }

    private void Await(BooleanSupplier done) {
        boolean met;
        // The condition is checked before each 100 ms run, for up to 300 runs. The assert uses the
        // last check, so a condition met on the final check still passes.
        for (int i = 0; !(met = done.getAsBoolean()) && i < 300; i++) mHost.Run(100);
        assertTrue(met);
    }

    private boolean Waiting(SatelliteCameraActivity satellite) {
        Fragment shown = satellite.getSupportFragmentManager().findFragmentById(R.id.child_fragment);
        return shown instanceof SatelliteCameraWaitingFragment && shown.isAdded();
    }

    /** The satellite device starts its camera screen; its window gives the preview its surface. */
    private SatelliteCameraActivity StartSatellite() {
        mSender = Robolectric.buildActivity(SatelliteCameraActivity.class).setup();
        TextureView preview = mSender.get().findViewById(R.id.satellitecamera_textureView);
        // A new SurfaceTexture is set on the preview and announced at 1280x720, as a window would
        // announce it once the view is shown.
        SurfaceTexture surface = new SurfaceTexture(false);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        return mSender.get();
    }

    @Test
    public void satelliteConnectsAndItsMicReachesTheEngine() {
        // The gain is static, so it is set to 1.0 here rather than left at a value another test
        // set, such as the 0.4 of micPopupOutlivesTheScreenBeingRecreated.
        TL_INetCastAudioEncoder.gAudioRecordGain = 1.0f;
        BroadcastActivity console = (BroadcastActivity) mHost.Top();
        console.findViewById(R.id.satellite_button).performClick();
        mHost.Run(100);
        StartSatellite();

        // Once connected, the console switches its layout to the stored satellite layout.
        Await(() -> BroadcastActivity.gSatelliteCameraLayout == BroadcastActivity.gSatelliteCameraLayoutStored);
        String host = OpeningActivity.gSatellitePlayer.GetConnectedServerName();
        assertTrue(host.length() > 0);
        assertTrue(((TextView) console.findViewById(R.id.connected_host_textView)).getText().toString().contains(host));
        // The satellite's mic is in the engine's mix, as the record encoder reads it: once the
        // stream has settled, a whole second of it at its own pitch, without a gap.
        RAPEngine.startRecord();
        // Waits until the recorded pitch is within 3 Hz of the mic's 600 Hz.
        Await(() -> Math.abs(MusicPlayerTest.RecordedPitch(48000) - 600.0) < 3.0);
        RAPEngine.stopRecord();
    }

    @Test
    public void disconnectReturnsTheSatelliteToWaitingAndTurnsTheLayoutOff() {
        SatelliteCameraActivity satellite = StartSatellite();
        // Leaving the waiting screen marks the satellite as connected.
        Await(() -> !Waiting(satellite));
        Await(() -> BroadcastActivity.gSatelliteCameraLayout == BroadcastActivity.gSatelliteCameraLayoutStored);

        // The console's receiver goes away: its player is released, as when the console closes.
        OpeningActivity.gSatellitePlayer.release();
        // The console's layout drops to 0, and then the satellite is back to waiting.
        Await(() -> BroadcastActivity.gSatelliteCameraLayout == 0);
        Await(() -> Waiting(satellite));
    }

    @Test
    public void setupChoiceSetsTheSatelliteBitRate() {
        SatelliteCameraActivity satellite = StartSatellite();
        satellite.findViewById(R.id.satellitesetting_button).performClick();
        Intent started = shadowOf(satellite).getNextStartedActivity();
        SatelliteSetupActivity setup = Robolectric.buildActivity(SatelliteSetupActivity.class, started).setup().get();
        ListView list = setup.findViewById(android.R.id.list);
        // The first setting row opens a choice dialog, and its third entry (index 2) is picked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        mHost.Run(50);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        mHost.Run(50);

        // The choice takes effect when the quality is applied: index 2 gives 3 × 1024 × 1024 =
        // 3145728 bit/s.
        OpeningActivity.SetSatelliteCameraQuality();
        assertEquals(3 * 1024 * 1024, BroadcastActivity.gSatelliteCameraBitRate);
    }

    @Test
    public void surfaceSizeChangeLeavesOneSatelliteOnTheLan() {
        int[] found = new int[2];
        // Counts the satellite's announcements: found[0] counts services found, found[1] services
        // lost.
        RuntimeEnvironment.getApplication().getSystemService(NsdManager.class).discoverServices("_tl_inetcast._tcp.", NsdManager.PROTOCOL_DNS_SD, new NsdManager.DiscoveryListener() {
            public void onServiceFound(NsdServiceInfo info) { found[0]++; }
            public void onServiceLost(NsdServiceInfo info) { found[1]++; }
            public void onDiscoveryStarted(String type) {}
            public void onDiscoveryStopped(String type) {}
            public void onStartDiscoveryFailed(String type, int error) {}
            public void onStopDiscoveryFailed(String type, int error) {}
        });
        TextureView preview = StartSatellite().findViewById(R.id.satellitecamera_textureView);
        Await(() -> found[0] == 1);
        // Turning the surface to portrait makes the satellite announce itself again.
        preview.getSurfaceTextureListener().onSurfaceTextureSizeChanged(preview.getSurfaceTexture(), 720, 1280);
        Await(() -> found[0] == 2);
        mHost.Run(200);
        // The 200 ms run lets a late loss arrive. Found twice and lost once leaves 2 − 1 = 1
        // announced service.
        assertEquals(1, found[0] - found[1]);
    }

    @Test
    public void backFromSetupLetsTheWaitingScreenOpenItAgain() {
        mSender = Robolectric.buildActivity(SatelliteCameraActivity.class).setup();
        mHost.Run(100);
        Fragment waiting = mSender.get().getSupportFragmentManager().findFragmentById(R.id.child_fragment);
        waiting.getView().findViewById(R.id.satellitesetting_button).performClick();
        // The click starts the setup screen, and the pause-to-resume sequence is the return from
        // it.
        mSender.pause().stop().restart().start().resume();
        assertTrue(waiting.getView().findViewById(R.id.satellitesetting_button).isEnabled());
    }

    @Test
    public void micPopupOutlivesTheScreenBeingRecreated() {
        mSender = Robolectric.buildActivity(SatelliteCameraActivity.class).setup();
        mSender.get().findViewById(R.id.satellite_mic_imageButton).performClick();
        mHost.Run(100);
        // recreate destroys and rebuilds the activity, and the mic popup must come back in the
        // fragment container.
        mSender.recreate();
        mHost.Run(100);
        Fragment mic = mSender.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(mic instanceof SatelliteMicSetting);
        ((SeekBar) mic.getView().findViewById(R.id.gainBar)).setProgress(40);
        // Progress 40 on the restored popup's gain bar sets the static gain to 0.4.
        assertEquals(0.4f, TL_INetCastAudioEncoder.gAudioRecordGain, 0.001f);
    }
}
