/*
 * Coordinates one video and one audio export encoder around a single MediaMuxer. Encoders register
 * themselves on construction, and prepare, startRecording and stopRecording fan out to whichever
 * encoders are registered. Each encoder adds its track and then calls start; the muxer starts only
 * when the call count reaches the registered count. stop counts back down, so the last one stops
 * and releases it. The methods the encoder threads call are synchronized on the wrapper, which is
 * also the monitor they wait on.
 */
package sg.quavatra.tl_videolibrary.movieexport;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.solritec.golivecast.OpeningActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Joins one video and one audio encoder. With an extension it writes both tracks into a new file
 * in the publish folder (OpeningActivity.GetPublishDir); without one it writes
 * nothing and the encoders' output only goes to their listener (live streaming).
 */
public class TL_VideoExport_MediaMuxerWrapper {
    private String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private int mEncoderCount, mStartedCount;
    private int mTrackCount;
    private boolean mIsStarted;
    private TL_VideoExport_MediaEncoder mVideoEncoder, mAudioEncoder;

    public TL_VideoExport_MediaMuxerWrapper(String ext) throws IOException {
        File dir = OpeningActivity.gOpeningActivity.GetPublishDir();
        dir.mkdirs();
        // Names the file after the current local time down to the second, formatted with the US
        // locale.
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        mOutputPath = new File(dir, name + ext).getPath();
        mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public TL_VideoExport_MediaMuxerWrapper() {
        mOutputPath = null;
        mMediaMuxer = null;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    /**
     * Video is prepared before audio; each prepare builds and starts its codec.
     */
    public void prepare() throws IOException {
        if (mVideoEncoder != null)
            mVideoEncoder.prepare();
        if (mAudioEncoder != null)
            mAudioEncoder.prepare();
    }

    public void startRecording() {
        if (mVideoEncoder != null)
            mVideoEncoder.startRecording();
        if (mAudioEncoder != null)
            mAudioEncoder.startRecording();
    }

    /**
     * Only requests the stops; each encoder's own thread finishes and releases later. Dropping the
     * references makes a second call do nothing.
     */
    public void stopRecording() {
        if (mVideoEncoder != null)
            mVideoEncoder.stopRecording();
        mVideoEncoder = null;
        if (mAudioEncoder != null)
            mAudioEncoder.stopRecording();
        mAudioEncoder = null;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    void addEncoder(final TL_VideoExport_MediaEncoder encoder) {
        if (encoder instanceof TL_VideoExport_MediaVideoEncoder) {
            if (mVideoEncoder != null)
                throw new IllegalArgumentException("Video encoder already added.");
            mVideoEncoder = encoder;
        } else if (encoder instanceof TL_VideoExport_MediaAudioEncoder) {
            if (mAudioEncoder != null)
                throw new IllegalArgumentException("Audio encoder already added.");
            mAudioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        // Recomputed from both slots, so it is 1 or 2 after any successful registration.
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    /**
     * Returns true once every encoder has called it, and then starts the muxer.
     */
    synchronized boolean start() {
        mStartedCount++;
        // Example: with both encoders registered, the first call leaves the count at 1 and returns
        // false; the second makes it 2, starts the muxer and wakes the encoders waiting on this
        // monitor.
        if ((mEncoderCount > 0) && (mStartedCount == mEncoderCount)) {
            if (mMediaMuxer != null)
                mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /**
     * The last started encoder to stop closes the file.
     */
    synchronized void stop() {
        // Only encoders that reached start call this, so the count reaches zero after the last of
        // them stops.
        mStartedCount--;
        if ((mStartedCount <= 0) && mIsStarted) {
            if (mMediaMuxer != null) {
                mMediaMuxer.stop();
                mMediaMuxer.release();
            }
            mIsStarted = false;
        }
    }

    synchronized int addTrack(final MediaFormat format) {
        if (mIsStarted)
            throw new IllegalStateException("muxer already started");
        // Without a file, track indexes are handed out in order, 0 and then 1.
        if (mMediaMuxer == null)
            return mTrackCount++;
        return mMediaMuxer.addTrack(format);
    }

    synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        // Samples are written only while some started encoder has not stopped, and only when there
        // is a file.
        if (mStartedCount > 0 && mMediaMuxer != null)
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }
}
