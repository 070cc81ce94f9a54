package sg.quavatra.tl_videolibrary.movieexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.solritec.golivecast.OpeningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TL_VideoExport_MediaMuxerWrapperTest {
    /** Plays the part of OutputManager's listener and GLRender: records what the encoders hand over. */
    private class Listener implements TL_VideoExport_MediaEncoderListener {
        final CountDownLatch mStopped = new CountDownLatch(2);
        final ByteArrayOutputStream mPCM = new ByteArrayOutputStream();
        final ByteArrayOutputStream mAudioSamples = new ByteArrayOutputStream();
        final ArrayList<String> mFormats = new ArrayList<>();
        int mNext;

        @Override public void onPrepared(TL_VideoExport_MediaEncoder encoder) { }
        @Override public void onStarted(TL_VideoExport_MediaEncoder encoder) {
            if (encoder instanceof TL_VideoExport_MediaVideoEncoder)
                encoder.frameAvailableSoon();
        }
        @Override public void onStopped(TL_VideoExport_MediaEncoder encoder) { mStopped.countDown(); }
        @Override public synchronized void onChangeFormat(TL_VideoExport_MediaEncoder encoder, MediaFormat format) {
            mFormats.add(format.getString(MediaFormat.KEY_MIME));
        }
        @Override public synchronized void writeSampleData(TL_VideoExport_MediaEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            assertEquals(info.size, buffer.remaining());
            if (encoder instanceof TL_VideoExport_MediaAudioEncoder) {
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                mAudioSamples.write(data, 0, data.length);
            }
        }
        @Override public synchronized ByteBuffer onReadAudioBuffer(int sampleSize) {
            byte[] data = new byte[sampleSize];
            for (int i = 0; i < sampleSize; i++)
                data[i] = (byte) (mNext++);
            mPCM.write(data, 0, sampleSize);
            return ByteBuffer.wrap(data);
        }
    }

    @Before
    public void setUp() {
        standin.StandIns.Install();
        OpeningActivity.gOpeningActivity = Robolectric.buildActivity(OpeningActivity.class).get();
    }

    private Listener record(TL_VideoExport_MediaMuxerWrapper muxer) throws Exception {
        Listener listener = new Listener();
        new TL_VideoExport_MediaVideoEncoder(muxer, listener, 640, 360, 5 * 1024 * 1024, 2);
        new TL_VideoExport_MediaAudioEncoder(muxer, listener, 48000, 128000);
        muxer.prepare();
        muxer.startRecording();
        Thread.sleep(300);
        muxer.stopRecording();
        assertTrue(listener.mStopped.await(5, TimeUnit.SECONDS));
        return listener;
    }

    @Test
    public void recordWritesAudioTrackIntoPublishFolder() throws Exception {
        TL_VideoExport_MediaMuxerWrapper muxer = new TL_VideoExport_MediaMuxerWrapper(".mp4");
        File file = new File(muxer.getOutputPath());
        assertEquals(OpeningActivity.gOpeningActivity.GetPublishDir(), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));

        Listener listener = record(muxer);

        assertTrue(listener.mFormats.contains("audio/mp4a-latm"));
        assertTrue(listener.mFormats.contains("video/avc"));
        // The stand-in AAC codec passes PCM through, so the file holds every pulled PCM byte.
        byte[] written = Files.readAllBytes(file.toPath());
        assertTrue(written.length >= 4096);
        assertArrayEquals(listener.mPCM.toByteArray(), written);
    }

    @Test
    public void liveWritesNoFileAndHandsSamplesToListener() throws Exception {
        TL_VideoExport_MediaMuxerWrapper muxer = new TL_VideoExport_MediaMuxerWrapper();
        assertNull(muxer.getOutputPath());

        Listener listener = record(muxer);

        assertTrue(listener.mAudioSamples.size() >= 4096);
        assertArrayEquals(listener.mPCM.toByteArray(), listener.mAudioSamples.toByteArray());
    }
}
