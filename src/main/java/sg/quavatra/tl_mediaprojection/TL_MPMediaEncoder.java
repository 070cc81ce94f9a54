package sg.quavatra.tl_mediaprojection;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the encoders: a thread of its own drains the codec into the muxer each time
 * frameAvailableSoon is called, and on stopRecording ends the stream and releases the codec.
 */
public abstract class TL_MPMediaEncoder implements Runnable {
    private static final String TAG = "TL_MPMediaEncoder";
    protected static final int TIMEOUT_USEC = 10000;
    // Drain passes without output after end of stream before the codec is given up.
    private static final int MAX_EOS_WAIT = 50;

    public interface MediaEncoderListener {
        void onPrepared(TL_MPMediaEncoder encoder);
        void onStopped(TL_MPMediaEncoder encoder);
    }

    protected final Object mSync = new Object();
    protected volatile boolean mIsCapturing;
    private int mRequestDrain;
    protected volatile boolean mRequestStop;
    protected boolean mIsEOS;
    protected boolean mMuxerStarted;
    protected int mTrackIndex;
    protected MediaCodec mMediaCodec;
    protected final ITL_MPMediaMuxer mMuxer;
    protected final MediaEncoderListener mListener;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private long mPrevOutputPTSUs;

    public TL_MPMediaEncoder(final ITL_MPMediaMuxer muxer, final MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
        synchronized (mSync) {
            new Thread(this, getClass().getSimpleName()).start();
            try {
                mSync.wait();
            } catch (final InterruptedException e) {
            }
        }
    }

    public abstract void prepare() throws IOException;

    public void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    public void stopRecording() {
        synchronized (mSync) {
            if (mRequestStop)
                return;
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * Asks the encoder thread to drain; false while not recording.
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop)
                return false;
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        synchronized (mSync) {
            mRequestStop = false;
            mRequestDrain = 0;
            mSync.notify();
        }
        for (;;) {
            boolean localRequestStop;
            boolean localRequestDrain;
            synchronized (mSync) {
                localRequestStop = mRequestStop;
                localRequestDrain = (mRequestDrain > 0);
                if (localRequestDrain)
                    mRequestDrain--;
            }
            if (localRequestStop) {
                drain();
                signalEndOfInputStream();
                mIsEOS = true;
                drain();
                release();
                break;
            }
            if (localRequestDrain) {
                drain();
            } else {
                synchronized (mSync) {
                    try {
                        if (!mRequestStop && mRequestDrain == 0)
                            mSync.wait();
                    } catch (final InterruptedException e) {
                        break;
                    }
                }
            }
        }
        synchronized (mSync) {
            mRequestStop = true;
            mIsCapturing = false;
        }
    }

    protected void release() {
        mIsCapturing = false;
        if (mListener != null) {
            try {
                mListener.onStopped(this);
            } catch (final Exception e) {
                Log.e(TAG, "failed onStopped", e);
            }
        }
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (final Exception e) {
                Log.e(TAG, "failed releasing MediaCodec", e);
            }
            mMediaCodec = null;
        }
        if (mMuxerStarted) {
            mMuxerStarted = false;
            try {
                mMuxer.stop();
            } catch (final Exception e) {
                Log.e(TAG, "failed stopping muxer", e);
            }
        }
    }

    protected void signalEndOfInputStream() {
        if (mMediaCodec != null)
            mMediaCodec.signalEndOfInputStream();
    }

    /**
     * Moves all output the codec has ready into the muxer. After end of stream it waits for the
     * codec's last buffer.
     */
    protected void drain() {
        if (mMediaCodec == null)
            return;
        int count = 0;
        for (;;) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!mIsEOS || ++count > MAX_EOS_WAIT)
                    break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted)
                    throw new RuntimeException("format changed twice");
                MediaFormat format = mMediaCodec.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(format);
                mMuxerStarted = true;
                if (!mMuxer.start()) {
                    // Waits until the other encoders have added their tracks too.
                    synchronized (mMuxer) {
                        while (!mMuxer.isStarted() && !mRequestStop) {
                            try {
                                mMuxer.wait(100);
                            } catch (final InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                ByteBuffer encodedData = mMediaCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The muxer takes the codec config from the format.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mMuxerStarted && encodedData != null) {
                    if (mBufferInfo.presentationTimeUs < mPrevOutputPTSUs)
                        mBufferInfo.presentationTimeUs = mPrevOutputPTSUs;
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mPrevOutputPTSUs = mBufferInfo.presentationTimeUs;
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mIsCapturing = false;
                    break;
                }
            }
        }
    }
}
