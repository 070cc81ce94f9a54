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

    /** A mono 48 kHz WAV of FRAMES samples of value. */
    private Uri Wav(short value) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + FRAMES * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + FRAMES * 2).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2).putShort((short) 16);
        b.putInt(0x61746164).putInt(FRAMES * 2);
        for (int i = 0; i < FRAMES; i++) b.putShort(value);
        File f = mFolder.newFile("sfx.wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return Uri.fromFile(f);
    }

    @Test
    public void shownSoundReachesEngineAtItsVolumeThenTurnsOff() throws Exception {
        GoLiveMediaItem item = new GoLiveMediaItem();
        item.AssignSFX(Wav((short) 16000));
        item.SetVolume(0.5f);
        RAPEngine.startRecord();
        mPlayer = new MusicPlayer(2);
        mPlayer.Setup(new Handler(Looper.getMainLooper()));
        mPlayer.SetTargetMediaItem(item);
        item.requestToShow();

        // The record mix, read until the whole 0.1 s sound has passed (at most 5 s).
        byte[] out = new byte[4800 * 4];
        long left = 0;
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
}
