/*
 * Configures an H.264 encoder at a fixed 30 fps that takes its frames from its own input surface.
 * prepare creates the surface between configure and start, as surface input requires, and exposes
 * it through GetInputSurface. The base worker thread drains output after each frameAvailableSoon.
 * End of input goes through the codec's own signal, and release frees the surface before the base
 * releases the codec.
 */
package sg.quavatra.tl_videolibrary.movieexport;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * H.264 encoder fed through its input Surface; the renderer draws into GetInputSurface and calls
 * frameAvailableSoon after each frame.
 */
public class TL_VideoExport_MediaVideoEncoder extends TL_VideoExport_MediaEncoder {
    private static final String TAG = "TL_VideoExport_MediaVideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Passed to the codec as its nominal frame rate; the key-frame interval comes from the
     * constructor.
     */
    private static final int FRAME_RATE = 30;

    private final int mWidth;
    private final int mHeight;
    private final int mBitRate;
    private final int mIFrameInterval;
    private Surface mSurface;

    public TL_VideoExport_MediaVideoEncoder(final TL_VideoExport_MediaMuxerWrapper muxer, final TL_VideoExport_MediaEncoderListener listener,
                                            final int width, final int height, final int bitRate, final int iFrameInterval) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mIFrameInterval = iFrameInterval;
    }

    /**
     * Null before prepare has run and again after release.
     */
    public Surface GetInputSurface() {
        return mSurface;
    }

    @Override
    void prepare() throws IOException {
        mTrackIndex = -1;
        // Resets the track and end-of-stream state inherited from the base before a new codec is
        // built.
        mMuxerStarted = mIsEOS = false;

        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mMediaCodec.createInputSurface();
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
    protected void signalEndOfInputStream() {
        // Surface input has no input buffers to flag, so end of stream is signalled on the codec
        // itself.
        if (mMediaCodec != null)
            mMediaCodec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        // The surface is released first, then the base stops and releases the codec and the muxer
        // share.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        super.release();
    }
}
