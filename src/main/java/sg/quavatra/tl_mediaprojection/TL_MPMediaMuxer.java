/*
 * Collects encoders, passes prepare, startRecording and stopRecording on to each in the order they
 * were added, and gates one MediaMuxer on them. Each call to start() counts up, and the muxer
 * starts only when the count equals the number of added encoders. Each stop() counts down, and the
 * muxer is stopped and released once the count reaches zero. Tracks must be added before that
 * start, and samples are written only while the muxer is started. The synchronized methods share
 * the count and the started flag across callers, and start() wakes any thread waiting on this
 * object.
 */
package sg.quavatra.tl_mediaprojection;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes the tracks of its encoders into one MP4 file at the given path.
 */
public class TL_MPMediaMuxer implements ITL_MPMediaMuxer {
    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private final ArrayList<TL_MPMediaEncoder> mEncoders = new ArrayList<>();
    /**
     * Number of start() calls not yet matched by a stop() call.
     */
    private int mStartedCount;
    private boolean mIsStarted;

    public TL_MPMediaMuxer(String outputPath) throws IOException {
        mOutputPath = outputPath;
        mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    @Override
    public void addEncoder(TL_MPMediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    @Override
    public void prepare() throws IOException {
        for (TL_MPMediaEncoder encoder : mEncoders)
            encoder.prepare();
    }

    @Override
    public void startRecording() {
        for (TL_MPMediaEncoder encoder : mEncoders)
            encoder.startRecording();
    }

    @Override
    public void stopRecording() {
        for (TL_MPMediaEncoder encoder : mEncoders)
            encoder.stopRecording();
    }

    @Override
    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public synchronized boolean start() {
        mStartedCount++;
        // With two encoders, the first call makes the count 1 and returns false. The second makes
        // it 2, starts the muxer and returns true. With no encoders the muxer never starts.
        if ((mEncoders.size() > 0) && (mStartedCount == mEncoders.size())) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    @Override
    public synchronized void stop() {
        mStartedCount--;
        if ((mStartedCount <= 0) && mIsStarted) {
            mMediaMuxer.stop();
            mMediaMuxer.release();
            mIsStarted = false;
        }
    }

    @Override
    public synchronized int addTrack(MediaFormat format) {
        if (mIsStarted)
            throw new IllegalStateException("muxer already started");
        return mMediaMuxer.addTrack(format);
    }

    @Override
    public synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Samples that arrive before every encoder has started, or after the muxer has stopped,
        // are dropped.
        if (mStartedCount > 0 && mIsStarted)
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }
}
