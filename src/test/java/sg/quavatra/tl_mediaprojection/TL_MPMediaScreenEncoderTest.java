/*
 * Robolectric tests that drive a TL_MPMediaScreenEncoder through a TL_MPMediaMuxer using a granted
 * screen-capture projection. One test records briefly and checks the opening bytes of the written
 * file. The other checks the bit rate the encoder sets when it is given an out-of-range frame rate
 * and a zero bit rate. Each test builds the encoder against the muxer, calls the muxer's prepare,
 * and ends with its stopRecording.
 */
package sg.quavatra.tl_mediaprojection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sg.quavatra.tl_mediaprojection.visual.TL_MPMediaScreenEncoder;

@RunWith(RobolectricTestRunner.class)
public class TL_MPMediaScreenEncoderTest {
    /** The system's screen-capture consent, granted. */
    private static MediaProjection GrantedProjection(Context context) {
        // Installs StandIns before the projection service is fetched and the grant intent is
        // built.
        standin.StandIns.Install();
        return ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, standin.ScreenCapture.GrantIntent());
    }

    @Test
    public void screenRecordingWritesVideoFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaProjection projection = GrantedProjection(context);
        File file = new File(context.getCacheDir(), "screen.mp4");
        // The listener's onStopped counts this down, so the test can wait for the encoder to
        // finish.
        final CountDownLatch stopped = new CountDownLatch(1);

        TL_MPMediaMuxer muxer = new TL_MPMediaMuxer(file.getPath());
        new TL_MPMediaScreenEncoder(muxer, new TL_MPMediaEncoder.MediaEncoderListener() {
            @Override public void onPrepared(TL_MPMediaEncoder encoder) { }
            @Override public void onStopped(TL_MPMediaEncoder encoder) { stopped.countDown(); }
        }, projection, 640, 360, 320, 0, 25);
        muxer.prepare();
        muxer.startRecording();
        // The muxer starts once the encoder has drained its first frame.
        for (int i = 0; i < 1000 && !muxer.isStarted(); i++)
            Thread.sleep(10);
        // Lets more frames be encoded after the muxer has started and before recording stops.
        Thread.sleep(200);
        muxer.stopRecording();
        // The file is read only after onStopped has fired, and the test waits at most five seconds
        // for it.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));

        // The render loop redraws at the frame rate, so frames go in even while the screen stays
        // still; the file starts with the first key frame.
        byte[] written = Files.readAllBytes(file.toPath());
        assertTrue(written.length > 7 * 3);
        // Bytes 0, 0, 0, 1 form an Annex B start code, and 0x65 is the header byte of an H.264 IDR
        // slice.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, Arrays.copyOf(written, 5));
    }

    @Test
    public void frameRateOutOfRangeGivesBitRateOfTheRateUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaProjection projection = GrantedProjection(context);
        TL_MPMediaMuxer muxer = new TL_MPMediaMuxer(new File(context.getCacheDir(), "rate.mp4").getPath());
        // The listener is null here, since this test never starts recording or waits for a
        // callback.
        TL_MPMediaScreenEncoder encoder = new TL_MPMediaScreenEncoder(muxer, null, projection, 640, 360, 320, 0, 60);
        // The bit rate is read from the codec only after prepare. Worked example: 640 × 360 =
        // 230400 pixels, times 0.25 bits is 57600 bits a frame, times 25 fps is 1440000 bits a
        // second.
        muxer.prepare();
        // 60 fps falls back to 25; bit rate 0 asks for 0.25 bits a pixel at that rate.
        assertEquals(1440000, encoder.mMediaCodec.getInputFormat().getInteger(MediaFormat.KEY_BIT_RATE));
        // Ends the encoder the same way the first test does, though startRecording was never
        // called here.
        muxer.stopRecording();
    }
}
