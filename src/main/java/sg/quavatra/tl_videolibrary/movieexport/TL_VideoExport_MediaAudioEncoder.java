/*
 * Encodes 16-bit stereo PCM to AAC-LC for the export muxer. prepare builds and starts the codec.
 * startRecording fixes a start time and spawns a thread whose loop does four things: it sleeps
 * until each frame is due, asks the listener for that frame's PCM, queues it with a presentation
 * time derived from the sample count so far, and asks the base thread to drain. When the base
 * thread stops, signalEndOfInputStream joins that thread and queues an empty end-of-stream buffer
 * timed just after the last sample.
 */
package sg.quavatra.tl_videolibrary.movieexport;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC encoder for 16-bit stereo PCM. While recording, a thread pulls one frame of PCM at a time
 * through the listener's onReadAudioBuffer, at the pace of the sample rate.
 */
public class TL_VideoExport_MediaAudioEncoder extends TL_VideoExport_MediaEncoder {
    private static final String TAG = "TL_VideoExport_MediaAudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int CHANNEL_COUNT = 2;
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * 4096 bytes: 1024 samples times 2 channels times 2 bytes per 16-bit sample; it is also the
     * codec's maximum input size.
     */
    private static final int FRAME_BYTES = SAMPLES_PER_FRAME * CHANNEL_COUNT * 2;

    private final int mSampleRate;
    private final int mBitRate;
    private Thread mAudioThread;
    private long mStartTimeUs;
    /**
     * Samples per channel queued since startRecording; presentation times come from this count
     * rather than from the wall clock at queue time.
     */
    private long mSampleCount;

    public TL_VideoExport_MediaAudioEncoder(final TL_VideoExport_MediaMuxerWrapper muxer, final TL_VideoExport_MediaEncoderListener listener,
                                            final int sampleRate, final int bitRate) {
        super(muxer, listener);
        mSampleRate = sampleRate;
        mBitRate = bitRate;
    }

    @Override
    void prepare() throws IOException {
        mTrackIndex = -1;
        mMuxerStarted = mIsEOS = false;

        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null) {
            try {
                mListener.onPrepared(this);
            } catch (final Exception e) {
                Log.e(TAG, "prepare:", e);
            }
        }
    }

    @Override
    void startRecording() {
        super.startRecording();
        // Both are reset here so a new recording starts its timestamps at the current time and at
        // sample zero.
        mStartTimeUs = System.nanoTime() / 1000;
        mSampleCount = 0;
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioLoop();
            }
        }, "TL_VideoExport_AudioThread");
        mAudioThread.start();
    }

    private void AudioLoop() {
        while (mIsCapturing && !mRequestStop) {
            // Example: at 44100 Hz, after 44100 samples ptsUs is the start time plus 1000000, one
            // second later.
            long ptsUs = mStartTimeUs + mSampleCount * 1000000L / mSampleRate;
            long waitUs = ptsUs - System.nanoTime() / 1000;
            // More than a millisecond early: sleeps the whole milliseconds left and checks the
            // loop condition again; an interrupt ends the loop.
            if (waitUs > 1000) {
                try {
                    Thread.sleep(waitUs / 1000);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            ByteBuffer pcm = mListener.onReadAudioBuffer(FRAME_BYTES);
            // A null frame leaves the sample count and time unchanged, so the next pass asks for
            // the same frame again.
            if (pcm == null)
                continue;
            // Counts samples per channel from the bytes actually returned, which may be fewer than
            // asked for; 4096 bytes gives 1024.
            final int samples = pcm.remaining() / (CHANNEL_COUNT * 2);
            encode(pcm, ptsUs, 0);
            mSampleCount += samples;
            frameAvailableSoon();
        }
    }

    /**
     * Queues pcm into as many input buffers as it needs; flags go with the last one.
     */
    private void encode(final ByteBuffer pcm, final long ptsUs, final int flags) {
        int tries = 0;
        // With flags zero it runs only while capturing; the end-of-stream call runs regardless of
        // capture state.
        while (mIsCapturing || (flags != 0)) {
            final int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index < 0) {
                // The end of stream is given up when the codec takes no input for a while.
                if ((flags != 0) && (++tries > 50))
                    break;
                continue;
            }
            final ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(index);
            inputBuffer.clear();
            // Copies at most what the input buffer holds. A duplicate with a narrowed limit is
            // read so pcm's own limit stays as it is, and pcm's position is then advanced by hand.
            final int length = Math.min(pcm.remaining(), inputBuffer.remaining());
            final ByteBuffer part = pcm.duplicate();
            part.limit(part.position() + length);
            inputBuffer.put(part);
            pcm.position(pcm.position() + length);
            // An empty pcm counts as last on its first buffer, so the end-of-stream flag goes out
            // in a buffer of length zero.
            final boolean last = !pcm.hasRemaining();
            mMediaCodec.queueInputBuffer(index, 0, length, ptsUs, last ? flags : 0);
            if (last)
                break;
        }
    }

    @Override
    protected void signalEndOfInputStream() {
        // Joining first means the loop has stopped queuing PCM before the end-of-stream buffer is
        // queued, since the base thread only gets here after a stop request.
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
            }
            mAudioThread = null;
        }
        if (mMediaCodec != null)
            encode(ByteBuffer.allocate(0), mStartTimeUs + mSampleCount * 1000000L / mSampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
