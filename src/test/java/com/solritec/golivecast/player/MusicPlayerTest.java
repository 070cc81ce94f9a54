/*
 * Feeds mono WAV files, written into a temporary folder, to a MusicPlayer bound to a
 * GoLiveMediaItem. It then reads RAPEngine's record mix to check the sound's level, its pad
 * turning off at the end, and its pitch. setUp creates the engine with a frame buffer scale of 1,
 * echo on and unit pad and broadcast volume, so only the item's own volume scales the mix.
 * tearDown releases the player and stops the engine. RecordedPitch is public and static, so it can
 * be used outside this class.
 */
package com.solritec.golivecast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.datas.GoLiveMediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.function.IntUnaryOperator;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private static final int FRAMES = 4800;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private MusicPlayer mPlayer;

    @Before
    public void setUp() {
        StandIns.Install();
        RAPEngine.create();
        RAPEngine.setFrameBufScale(1);
        RAPEngine.setEchoOn(true);
        RAPEngine.setPadVolume(1.0);
        RAPEngine.setBroadcastVolume(1.0);
    }

    @After
    public void tearDown() {
        if (mPlayer != null) mPlayer.release();
        RAPEngine.stopRecord();
        RAPEngine.setEchoOn(false);
    }

    /** A mono WAV at rate of frames samples. */
    private Uri Wav(int rate, int frames, IntUnaryOperator sample) throws Exception {
        // The header takes 44 bytes and each 16-bit mono frame 2; the RIFF size field is the file
        // length minus 8, that is 36 + frames * 2.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + frames * 2).putInt(0x45564157);
        // PCM format 1 with one channel, the given rate, byte rate rate * 2, block align 2 and 16
        // bits per sample.
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.putInt(0x61746164).putInt(frames * 2);
        for (int i = 0; i < frames; i++) b.putShort((short) sample.applyAsInt(i));
        // TemporaryFolder.newFile fails if the name exists, so each test may call Wav only once.
        File f = mFolder.newFile("sfx.wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return Uri.fromFile(f);
    }

    @Test
    public void shownSoundReachesEngineAtItsVolumeThenTurnsOff() throws Exception {
        GoLiveMediaItem item = new GoLiveMediaItem();
        item.AssignSFX(Wav(48000, FRAMES, i -> 16000));
        // At volume 0.5 each sample of 16000 becomes 8000 in the left channel, so the 4800 frames
        // sum to 38,400,000.
        item.SetVolume(0.5f);
        RAPEngine.startRecord();
        mPlayer = new MusicPlayer(2);
        mPlayer.Setup(new Handler(Looper.getMainLooper()));
        mPlayer.SetTargetMediaItem(item);
        item.requestToShow();

        // The record mix, read until the whole 0.1 s sound has passed (at most 5 s).
        byte[] out = new byte[4800 * 4];
        long left = 0;
        // Reads 0.1 s chunks up to 50 times and stops once the full sum is reached, wherever in
        // the stream the sound started.
        for (int i = 0; i < 50 && left < FRAMES * 8000L; i++) {
            RAPEngine.readForRecord(out.length, out);
            ShortBuffer mix = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (mix.hasRemaining()) {
                left += mix.get();
                mix.get();
            }
        }
        assertEquals(FRAMES * 8000L, left);

        // An SFX that ended turns its pad off.
        for (int i = 0; i < 100 && item.isShown(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(item.isShown());
    }

    /**
     * The pitch of the tone in the engine's record mix (its left channel), read for frames from
     * now; 0 where the tone has a gap once it has begun.
     */
    public static double RecordedPitch(int frames) {
        byte[] out = new byte[frames * 4];
        RAPEngine.readForRecord(out.length, out);
        ShortBuffer mix = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int first = -1, last = -1, crossings = 0, silent = 0;
        for (int i = 1; i < frames; i++) {
            // Silence is counted only after the first rising crossing, so lead-in silence before
            // the tone is ignored.
            if (first >= 0) silent = mix.get(2 * i) == 0 ? silent + 1 : 0;
            // 48 zero samples in a row is 1 ms at 48 kHz, which is treated as a gap in the tone.
            if (silent >= 48) return 0;
            // Counts rising zero crossings of the left channel, one per cycle of the tone.
            if (mix.get(2 * i - 2) < 0 && mix.get(2 * i) >= 0) {
                if (first < 0) first = i;
                last = i;
                crossings++;
            }
        }
        // There are crossings - 1 whole cycles between the first and last crossings; at 440 Hz
        // these fall about 109 frames apart, giving roughly 440 Hz.
        return (crossings - 1) * 48000.0 / (last - first);
    }

    @Test
    public void soundAtAnotherRateKeepsItsPitch() throws Exception {
        GoLiveMediaItem item = new GoLiveMediaItem();
        // Two seconds of a 440 Hz sine at 44100 Hz; RecordedPitch counts at 48000 Hz, so playing
        // it without rate conversion would measure about 479 Hz instead of 440 ± 2.
        item.AssignMusic(Wav(44100, 44100 * 2, i -> (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100))));
        RAPEngine.startRecord();
        mPlayer = new MusicPlayer(4);
        mPlayer.Setup(new Handler(Looper.getMainLooper()));
        mPlayer.SetTargetMediaItem(item);
        item.requestToShow();
        assertEquals(440.0, RecordedPitch(48000), 2.0);
    }
}
