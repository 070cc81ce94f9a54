package sg.quavatra.tl_inetcastlibrary;

import static org.junit.Assert.assertEquals;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    private volatile boolean mRendering = true;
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
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
                try {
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
            Surface surface = (encoder != null) ? encoder.GetInputSurface() : null;
            if (surface != null) {
                if (window == null)
                    window = new TL_EglWindowSurface(core, surface, false);
                window.makeCurrent();
                window.swapBuffers();
                encoder.FrameAvailableSoon();
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    @Test
    public void micAudioReachesReceiverAsPCMWithGain() throws Exception {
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
        assertEquals(48000, mSampleRate);
        assertEquals(1, mChannelCount);
        assertTrue(mPCM.length > 0);
        for (short sample : mPCM)
            assertEquals(500, sample);
        // The SPS sent before the first IDR carries the sender's size.
        assertEquals(640, mReceiver.GetWidth());
        assertEquals(360, mReceiver.GetHeight());
    }
}
