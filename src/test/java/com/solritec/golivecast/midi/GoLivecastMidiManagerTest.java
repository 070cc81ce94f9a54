/*
 * Runs OpeningActivity and BroadcastActivity against the GoLivecastController, and checks what
 * GoLivecastMidiManager, AudiopipelineManager and RAPEngine do with it. setUp grants the needed
 * permissions, marks the terms as agreed and clears BroadcastActivity's static console fields, so
 * each test begins at the opening screen. Background work is awaited by polling with WaitFor. The
 * controller's mVolumeQueries count and the engine's echo flag serve as progress markers. The
 * tests cover startup, a pad button, the volume knob, a MIDI device without a product name, a
 * released audio pipeline and a missing controller.
 */
package com.solritec.golivecast.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.audiopipeline.AudiopipelineManager;
import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.datas.GoLiveMediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.GoLivecastController;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class GoLivecastMidiManagerTest {
    private ActivityController<OpeningActivity> mOpening;

    @Before
    public void setUp() {
        StandIns.Install();
        // Echo is static engine state, and several tests wait for it to turn on as the sign that
        // the engine started, so it must begin off.
        RAPEngine.setEchoOn(false);
        // Leftover console fields from an earlier test would stop the opening screen from
        // launching a new console.
        BroadcastActivity.gBroadcastActivity = null;
        BroadcastActivity.gCreating = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AgreeTermsUse", true).commit();
    }

    @After
    public void tearDown() {
        RAPEngine.setEchoOn(false);
    }

    /**
     * Polls up to 100 times, sleeping 10 ms and running up to 100 ms of main-looper work each
     * time; on timeout it returns quietly and leaves the failure to the asserts that follow.
     */
    private static void WaitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The console as OpeningActivity opens it, once the controller's volume was queried that many times. */
    private BroadcastActivity OpenConsole(int volumeQueries) throws InterruptedException {
        // The console is built from the exact intent OpeningActivity started, after pausing and
        // stopping the opening screen as a covering activity would.
        Intent intent = shadowOf(mOpening.get()).getNextStartedActivity();
        mOpening.pause().stop();
        BroadcastActivity console = Robolectric.buildActivity(BroadcastActivity.class, intent).setup().get();
        // The wait also ends when no controller exists, which is the unplugged case that passes 0.
        WaitFor(() -> GoLivecastController.gController == null || GoLivecastController.gController.mVolumeQueries == volumeQueries);
        return console;
    }

    @Test
    public void openingFindsTheControllerStartsTheEngineOnItsAudioAndMovesOnToTheConsole() throws InterruptedException {
        mOpening = Robolectric.buildActivity(OpeningActivity.class).setup();
        WaitFor(() -> RAPEngine.isEchoOn() && GoLivecastController.gController.mVolumeQueries == 1);
        assertTrue(RAPEngine.isEchoOn());
        // Once the engine runs on the controller's audio, the test expects a frame buffer scale of
        // 9 and LED 6 lit.
        assertEquals(9, RAPEngine.getFrameBufScale());
        assertTrue(AudiopipelineManager.gAudiopipelineManager.FoundGoLivecastAudio());
        assertTrue(GoLivecastController.gController.mLED[6]);
        assertEquals(BroadcastActivity.class.getName(),
                shadowOf(mOpening.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void padNoteShowsThePadsItemWithItsLEDOn() throws InterruptedException {
        mOpening = Robolectric.buildActivity(OpeningActivity.class).setup();
        WaitFor(() -> GoLivecastController.gController.mVolumeQueries == 1);
        // Opening the console raises the controller's volume-query count from 1 to 2.
        BroadcastActivity console = OpenConsole(2);
        // The item at index 2 is the one pad button 2 should show.
        GoLiveMediaItem item = console.GetCurrentMediaDataSet().GetMediaItemAtIndex(2);
        item.AssignTelop("Hello");

        GoLivecastController.gController.PressButton(2);
        ShadowLooper.idleMainLooper();
        assertTrue(item.isShown());
        assertTrue(GoLivecastController.gController.mLED[2]);
    }

    @Test
    public void knobSetsTheEnginesPadVolume() throws InterruptedException {
        mOpening = Robolectric.buildActivity(OpeningActivity.class).setup();
        WaitFor(() -> GoLivecastController.gController.mVolumeQueries == 1 && RAPEngine.isEchoOn());
        // Knob value 64 is expected to become a pad volume of 64 / 127, about 0.504.
        GoLivecastController.gController.TurnKnob(64);

        int frames = 4800;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) 16000);
        RAPEngine.writeMusicPlayerBuffer(0, 1, pcm.array(), frames * 2, 1);
        RAPEngine.startRecord();
        RAPEngine.startMusicPlayer(0);
        byte[] out = new byte[24000 * 4];
        RAPEngine.readForRecord(out.length, out);
        RAPEngine.stopMusicPlayer(0);
        long sum = 0;
        for (ByteBuffer mix = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN); mix.hasRemaining(); ) sum += mix.getShort();
        // Each of the 4800 mono frames lands in both channels as (short)(16000 x 64 / 127) = 8062,
        // so the sum over every short is 9600 x 8062 = 77,395,200.
        assertEquals(frames * 2L * (short) (16000 * (64 / 127f)), sum);
    }

    @Test
    public void aMidiDeviceWithNoProductNameIsPassedOverAndLaterQueriesStillRun() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Removing the product name from the first MIDI device before the opening screen starts
        // makes the manager meet a device without one.
        Bundle properties = ((MidiManager) app.getSystemService(Context.MIDI_SERVICE)).getDevices()[0].getProperties();
        properties.remove(MidiDeviceInfo.PROPERTY_PRODUCT);
        mOpening = Robolectric.buildActivity(OpeningActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A real sleep gives the manager's background query time to finish before the check.
        Thread.sleep(300);
        assertFalse(GoLivecastMidiManager.gMIDIManager.FoundGoLivecastMIDI());

        // With the name restored, a fresh QueryGoLiveCast must still run and find the controller,
        // so the earlier skipped device left no stuck state.
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, GoLivecastController.PRODUCT_NAME);
        GoLivecastMidiManager.gMIDIManager.QueryGoLiveCast();
        WaitFor(() -> GoLivecastController.gController.mVolumeQueries == 1);
        assertTrue(GoLivecastMidiManager.gMIDIManager.FoundGoLivecastMIDI());
    }

    @Test
    public void aReleasedAudioPipelineNoLongerFollowsTheDevices() throws InterruptedException {
        mOpening = Robolectric.buildActivity(OpeningActivity.class).setup();
        WaitFor(RAPEngine::isEchoOn);
        // release also clears the static gAudiopipelineManager reference.
        AudiopipelineManager.gAudiopipelineManager.release();
        assertNull(AudiopipelineManager.gAudiopipelineManager);

        // The controller's USB audio goes: a live manager would stop the engine and move it.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Removes each input device whose product name matches the controller's; contentEquals is
        // used because getProductName returns a CharSequence.
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (GoLivecastController.PRODUCT_NAME.contentEquals(device.getProductName()))
                shadowOf(audio).removeInputDevice(device, true);
        }
        // Echo still on shows that nothing reacted to the device going away.
        assertTrue(RAPEngine.isEchoOn());
    }

    @Test
    public void withoutTheControllerTheRecordToggleStartsNothing() throws InterruptedException {
        // The controller is removed before the opening screen starts, so its search finds nothing;
        // skip_button then moves on to the console.
        GoLivecastController.Unplug();
        mOpening = Robolectric.buildActivity(OpeningActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        mOpening.get().findViewById(R.id.skip_button).performClick();
        BroadcastActivity console = OpenConsole(0);
        // Opens the broadcast settings, where the record toggle sits.
        console.findViewById(R.id.broadcast_button).performClick();
        ShadowLooper.idleMainLooper();
        ToggleButton record = console.findViewById(R.id.record_toggleButton);
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(record.isChecked());
        assertFalse(BroadcastActivity.gBroadcasting);
    }
}
