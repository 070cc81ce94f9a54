/*
 * Builds a surface-input video encoder on the shared encoder base. A subclass calls
 * prepare_surface_encoder with a mime type, frame rate and bitrate, and gets back the codec's
 * input surface to draw into; the subclass then starts the codec itself. calcBitRate offers a
 * bitrate derived from the frame size.
 */
package sg.quavatra.tl_mediaprojection.visual;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import sg.quavatra.tl_mediaprojection.ITL_MPMediaMuxer;
import sg.quavatra.tl_mediaprojection.TL_MPMediaEncoder;

/**
 * A video encoder fed through an input Surface.
 */
public abstract class TL_MPMediaVideoEncoderBase extends TL_MPMediaEncoder {
    /**
     * Bits per pixel per frame, used by calcBitRate.
     */
    private static final float BPP = 0.25f;
    private static final int I_FRAME_INTERVAL = 10;

    protected final int mWidth;
    protected final int mHeight;

    public TL_MPMediaVideoEncoderBase(final ITL_MPMediaMuxer muxer, final MediaEncoderListener listener, final int width, final int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    /**
     * Configures mMediaCodec for surface input and returns that surface; the caller starts the
     * codec.
     */
    protected Surface prepare_surface_encoder(final String mime, final int frameRate, final int bitrate) throws IOException {
        // Resets the inherited track index and flags before a new codec is built.
        mTrackIndex = -1;
        mMuxerStarted = mIsEOS = false;

        final MediaFormat format = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        mMediaCodec = MediaCodec.createEncoderByType(mime);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return mMediaCodec.createInputSurface();
    }

    /**
     * Example: at 30 fps and 1280x720, 0.25 * 30 * 921600 = 6912000 bits per second; the product
     * is computed in float and truncated to int.
     */
    protected int calcBitRate(final int frameRate) {
        return (int) (BPP * frameRate * mWidth * mHeight);
    }
}
