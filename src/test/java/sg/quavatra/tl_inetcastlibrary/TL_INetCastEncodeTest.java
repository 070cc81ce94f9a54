/*
 * Runs a TL_INetCastSender and a TL_INetCastReceiver in one process and checks the audio, the
 * resolution, shutdown and the parser. setUp installs StandIns and a shadow microphone. Some tests
 * add a render thread that draws into the sender's video encoder surface. mRendering, mReceived
 * and the volatile result fields are shared by the test thread, the render thread and the
 * receiver's callback. tearDown stops the render loop, releases the receiver before the sender,
 * and restores the static gAudioRecordGain so a changed gain cannot leak into later tests.
 */
package sg.quavatra.tl_inetcastlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sg.quavatra.tl_gleslibrary.TL_EglCore;
import sg.quavatra.tl_gleslibrary.TL_EglWindowSurface;
import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastAudioEncoder;
import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastVideoEncoder;

@RunWith(RobolectricTestRunner.class)
public class TL_INetCastEncodeTest {
    private TL_INetCastSender mSender;
    private TL_INetCastReceiver mReceiver;
    /**
     * Volatile so the render loop sees tearDown's write and ends.
     */
    private volatile boolean mRendering = true;
    /**
     * Released by the first OnReceived; later callbacks only overwrite the fields below.
     */
    private final CountDownLatch mReceived = new CountDownLatch(1);
    private volatile int mSampleRate, mChannelCount;
    private volatile short[] mPCM;

    @Before
    public void setUp() {
        standin.StandIns.Install();
        // A mic that hears a steady level of 1000, at the pace of 44.1 kHz.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Fills only the requested range, so every sample the encoder reads is 1000.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
                try {
                    // Sleeps for the time those samples last at 44.1 kHz: 4410 shorts give 4410 ×
                    // 1000 / 44100 = 100 ms.
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                }
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        mRendering = false;
        if (mReceiver != null)
            mReceiver.release();
        if (mSender != null)
            mSender.release();
        TL_INetCastAudioEncoder.gAudioRecordGain = 1.0f;
    }

    /** Plays SatelliteRender: draws frames into the encoder's surface while a client is connected. */
    private void render() {
        TL_EglCore core = new TL_EglCore(null, 1);
        TL_EglWindowSurface window = null;
        while (mRendering) {
            TL_INetCastVideoEncoder encoder = mSender.GetVideoEncoder();
            // Before a client connects there may be no encoder or no surface yet; the loop then
            // only sleeps.
            Surface surface = (encoder != null) ? encoder.GetInputSurface() : null;
            if (surface != null) {
                // The window is made for the first surface seen and reused for every later frame.
                if (window == null)
                    window = new TL_EglWindowSurface(core, surface, false);
                window.makeCurrent();
                window.swapBuffers();
                encoder.FrameAvailableSoon();
            }
            try {
                // 33 ms between frames, about 30 per second.
                Thread.sleep(33);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    @Test
    public void micAudioReachesReceiverAsPCMWithGain() throws Exception {
        // With the mic at 1000, a gain of 0.5 should deliver samples of 500.
        TL_INetCastAudioEncoder.gAudioRecordGain = 0.5f;
        Context context = RuntimeEnvironment.getApplication();

        mSender = new TL_INetCastSender();
        mSender.Setup(context, "Satellite", 640, 360);
        mReceiver = new TL_INetCastReceiver();
        mReceiver.SetCallback(new ITL_INetCastReceiverCallback() {
            @Override public void OnConnected() { }
            @Override public void OnDisconnected() { }
            @Override public void OnChangedResolution() { }
            @Override public void OnReceived(int sampleRate, int channelCount, byte[] data) {
                short[] pcm = new short[data.length / 2];
                // Reads the bytes as little-endian 16-bit samples, 2 bytes each; an odd last byte
                // would be dropped.
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                mSampleRate = sampleRate;
                mChannelCount = channelCount;
                mPCM = pcm;
                mReceived.countDown();
            }
        });
        mReceiver.Setup(context, "Console");
        new Thread(this::render).start();

        assertTrue(mReceived.await(20, TimeUnit.SECONDS));
        // Although the source paces itself at 44.1 kHz, the receiver must report 48000 Hz and one
        // channel.
        assertEquals(48000, mSampleRate);
        assertEquals(1, mChannelCount);
        assertTrue(mPCM.length > 0);
        // Every sample must be exactly 1000 × 0.5 = 500.
        for (short sample : mPCM)
            assertEquals(500, sample);
        // The SPS sent before the first IDR carries the sender's size.
        assertEquals(640, mReceiver.GetWidth());
        assertEquals(360, mReceiver.GetHeight());
    }

    @Test
    public void lastVideoPacketIsTakenWithNothingAfterIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mSender = new TL_INetCastSender();
        mSender.Setup(context, "Satellite", 640, 360);
        mReceiver = new TL_INetCastReceiver();
        mReceiver.Setup(context, "Console");

        // SPS (640x360), PPS, IDR and a P frame, then a pause: the P frame's start code ends the IDR.
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5, 0x40};
        // AppendVideoPacket returns false until it accepts. The SPS is retried every 10 ms for up
        // to 20 s, and the packets after it must be accepted at once.
        for (int i = 0; i < 2000 && !mSender.AppendVideoPacket(0, ByteBuffer.wrap(sps)); i++)
            Thread.sleep(10);
        assertTrue(mSender.AppendVideoPacket(0, ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80})));
        assertTrue(mSender.AppendVideoPacket(0, ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, 0x40})));
        assertTrue(mSender.AppendVideoPacket(0, ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x20})));
        // The receiver has up to 300 × 10 ms = 3 s to read the size from the SPS.
        for (int i = 0; i < 300 && !mReceiver.IsResolved(); i++)
            Thread.sleep(10);
        assertTrue(mReceiver.IsResolved());
        assertEquals(640, mReceiver.GetWidth());
        assertEquals(360, mReceiver.GetHeight());
    }

    @Test
    public void receiverWithoutCallbackKeepsDecodingAndReleases() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mSender = new TL_INetCastSender();
        mSender.Setup(context, "Satellite", 640, 360);
        TL_INetCastReceiver receiver = new TL_INetCastReceiver();
        receiver.Setup(context, "Console");
        new Thread(this::render).start();
        // Waits up to 2000 × 10 ms = 20 s for the receiver to read the video size.
        for (int i = 0; i < 2000 && !receiver.IsResolved(); i++)
            Thread.sleep(10);
        assertTrue(receiver.IsResolved());

        // The satellite's sound is decoded with no callback to take it; release still ends the
        // receive loop.
        Thread.sleep(1000);
        // Runs release on a daemon thread so a hang cannot keep the JVM alive; after a 5 s join
        // the thread must have ended.
        Thread release = new Thread(receiver::release);
        release.setDaemon(true);
        release.start();
        release.join(5000);
        assertFalse(release.isAlive());
        // The thread that tries other servers 3 s after a connection ends is gone after its try.
        Thread.sleep(500);
        // Moves the shadow clock 4 s ahead, past the 3 s delay, so the retry happens and its
        // thread can end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        Thread.sleep(500);
        // No live thread named "TryOthers" may remain.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertFalse(thread.isAlive() && thread.getName().equals("TryOthers"));
    }

    @Test
    public void parserFindsPacketsAgainAfterItsBufferFilled() {
        TL_INetCastParser parser = new TL_INetCastParser();
        // The parser is opened before any data is added.
        parser.Open();
        // 3 MB without a start code, more than the buffer holds, then an IDR and a P frame.
        byte[] noise = new byte[128 * 1024];
        Arrays.fill(noise, (byte) 0x55);
        for (int i = 0; i < 24; i++)
            parser.AddStreamData(0, noise);
        parser.AddStreamData(0, new byte[] {0, 0, 0, 1, 0x65, 0x11});
        parser.AddStreamData(0, new byte[] {0, 0, 0, 1, 0x41, 0x22});
        // The P frame's start code ends the IDR, so nextPacket returns the IDR; its byte 4, after
        // the 4-byte start code, is the NAL header 0x65.
        TL_INetCastPacket packet = parser.nextPacket();
        assertNotNull(packet);
        assertEquals(0x65, packet.mBuffer[4]);
    }
}
