/*
 * Drives the static RAPEngine mixer through its public calls and checks the 16-bit PCM it hands
 * back for recording, then checks that SatelliteCameraMicAudio capture resumes after a stop. The
 * first test loads one stereo and one mono music-player buffer, sets the player, pad and broadcast
 * volumes, starts recording and both players, then sums each channel of one readForRecord call.
 * tearDown stops recording and turns echo off so the engine's static state does not carry into
 * later tests. The second test swaps Robolectric's AudioRecord source for one that counts reads.
 */
package com.solritec.golivecast.audiopipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RAPEngineTest {
    private static final int FRAMES = 4800;

    /**
     * Repeats the given interleaved frame FRAMES times as little-endian 16-bit samples; Pcm(16000,
     * -8000) gives 4800 stereo frames in 19200 bytes, the FRAMES * 4 passed below.
     */
    private static byte[] Pcm(short... frame) {
        ByteBuffer buf = ByteBuffer.allocate(FRAMES * frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < FRAMES; i++) {
            for (short s : frame) buf.putShort(s);
        }
        return buf.array();
    }

    @After
    public void tearDown() {
        RAPEngine.stopRecord();
        RAPEngine.setEchoOn(false);
    }

    @Test
    public void musicPlayersComeBackMixedAndScaledFromReadForRecord() {
        RAPEngine.create();
        RAPEngine.setFrameBufScale(1);
        RAPEngine.setEchoOn(true);
        RAPEngine.setPadVolume(0.5);
        RAPEngine.setBroadcastVolume(0.5);
        RAPEngine.setMusicPlayerVolume(0, 0.5f);
        // The second argument follows each buffer's channel count here: 2 for this stereo pair, 1
        // for the mono buffer of player 1.
        RAPEngine.writeMusicPlayerBuffer(0, 2, Pcm((short) 16000, (short) -8000), FRAMES * 4, 1);
        RAPEngine.writeMusicPlayerBuffer(1, 1, Pcm((short) 16000), FRAMES * 2, 1);
        RAPEngine.startRecord();
        RAPEngine.startMusicPlayer(0);
        RAPEngine.startMusicPlayer(1);

        // Half a second of the record mix holds all of both players, wherever the buffers fell.
        byte[] out = new byte[24000 * 4];
        RAPEngine.readForRecord(out.length, out);
        ShortBuffer mix = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        long left = 0, right = 0;
        // Samples are interleaved, so each pass takes one left and one right sample.
        while (mix.hasRemaining()) {
            left += mix.get();
            right += mix.get();
        }
        // (player 0 at 0.5 + player 1) x pad 0.5 x broadcast 0.5
        assertEquals(FRAMES * 6000L, left);
        // Right: (-8000 x 0.5 + 16000) x 0.5 x 0.5 = 3000 per frame, so the mono player reaches
        // both channels.
        assertEquals(FRAMES * 3000L, right);
        // The loudest sample, 6000, as a fraction of full scale: 6000 / 32768, about 0.183.
        assertEquals(6000 / 32768f, RAPEngine.getPeakAmp(), 1e-4f);
        assertTrue(RAPEngine.getAverageAmp() > 0);
    }

    @Test
    public void satelliteMicCaptureStartsAgainAfterAStop() throws InterruptedException {
        AtomicInteger reads = new AtomicInteger();
        // Each read sleeps 10 ms, so 200 ms of capture gives a bounded, nonzero count, and it
        // reports the whole requested size as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                reads.incrementAndGet();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                return sizeInBytes;
            }
        });
        SatelliteCameraMicAudio mic = new SatelliteCameraMicAudio();
        mic.startRecording();
        Thread.sleep(200);
        mic.stopRecording();
        // The pause lets the capture thread finish before the count is taken, so only reads after
        // the restart can push the total past it.
        Thread.sleep(100);
        int stopped = reads.get();
        mic.startRecording();
        Thread.sleep(200);
        mic.stopRecording();
        assertTrue(stopped > 0);
        assertTrue(reads.get() > stopped);
    }
}
