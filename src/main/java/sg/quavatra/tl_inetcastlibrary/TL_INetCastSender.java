/*
 * Adds video and audio encoders to the base sender's per-client loop. OnEnterLoop creates them for
 * each accepted client, OnDrainLoop pulls encoded output by passing this sender to each encoder's
 * Drain, and OnExitLoop releases them. A failure to prepare the video encoder ends the session at
 * the first drain, while a failed audio encoder only leaves audio out.
 */
package sg.quavatra.tl_inetcastlibrary;

import java.io.IOException;

import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastAudioEncoder;
import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastVideoEncoder;

public class TL_INetCastSender extends TL_INetCastSenderWithoutEncode {
    protected volatile TL_INetCastVideoEncoder mVideoEncoder;
    protected TL_INetCastAudioEncoder mAudioEncoder;
    /**
     * These defaults are read when each client's video encoder is created, so the setters take
     * effect from the next connection.
     */
    protected int mBitRate = 2097152;
    protected int mFrameRate = 30;

    @Override
    public void release() {
        mQuitStatus = true;
        mLoopStatus = false;
        // Stops the encoder again every 10 ms until the encode thread's OnExitLoop nulls the
        // field. It returns at once if no client is being served.
        while (true) {
            if (mVideoEncoder == null)
                break;
            mVideoEncoder.Stop();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        super.release();
    }

    public TL_INetCastVideoEncoder GetVideoEncoder() {
        return mVideoEncoder;
    }

    public TL_INetCastAudioEncoder GetAudioEncoder() {
        return mAudioEncoder;
    }

    public void SetBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public void SetFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    protected void OnEnterLoop() {
        // encode to AVC
        mVideoEncoder = new TL_INetCastVideoEncoder(mWidth, mHeight, mBitRate, mFrameRate);
        try {
            // A failed prepare leaves mVideoEncoder null, so the session sends nothing and ends at
            // the first drain.
            mVideoEncoder.Prepare();
        } catch (IOException e) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if( mVideoEncoder == null )
            return;

        mAudioEncoder = new TL_INetCastAudioEncoder();
        try {
            mAudioEncoder.Prepare();
        } catch (IOException e) {
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        // Recording starts only after a successful prepare; without it, AppendAudioPacket receives
        // nothing from this encoder.
        if (mAudioEncoder != null)
            mAudioEncoder.startRecording();
    }

    protected void OnExitLoop() {
        if (mVideoEncoder != null)
            mVideoEncoder.release();
        mVideoEncoder = null;
        if (mAudioEncoder != null)
            mAudioEncoder.release();
        mAudioEncoder = null;
    }

    /**
     * A false result from either encoder, or no video encoder, ends the encode loop for the
     * current client; without an audio encoder only video is sent.
     */
    protected boolean OnDrainLoop() {
        if (mVideoEncoder == null || !mVideoEncoder.Drain(this))
            return false;
        if (mAudioEncoder != null && !mAudioEncoder.Drain(this))
            return false;

        return true;
    }
}
