/*
 * Captures the screen shown through a MediaProjection and feeds it to a video encoder. prepare
 * gets the encoder's input Surface, starts the codec and launches a render thread running
 * RenderLoop. That thread builds an EGL context on the encoder surface and routes a mirrored
 * virtual display into a SurfaceTexture. On each wake it draws the latest texture into the
 * encoder. The frame listener on a handler thread and stopRecording signal the render thread
 * through mSync, mRequestDraw and mIsRecording, and the loop releases its own resources once
 * recording stops.
 */
package sg.quavatra.tl_mediaprojection.visual;

import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

import sg.quavatra.tl_gleslibrary.TL_EglCore;
import sg.quavatra.tl_gleslibrary.TL_EglTextureRender;
import sg.quavatra.tl_gleslibrary.TL_EglWindowSurface;
import sg.quavatra.tl_mediaprojection.ITL_MPMediaMuxer;
import sg.quavatra.tl_mediaprojection.TL_MPMediaEncoder;

public class TL_MPMediaScreenEncoder extends TL_MPMediaVideoEncoderBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "TL_MPMediaScreenEncoder";

    private static final String MIME_TYPE = "video/avc";
    // parameters for recording
    private static final int FRAME_RATE = 25;

    private TL_EglCore mMyEglCore;
    private TL_EglWindowSurface mOffscreenSurface;
    private TL_EglTextureRender mTextureRender;

    private Surface mSurface;
    private boolean mIsRecording;
    /**
     * Monitor the render thread waits on; both the frame listener and stopRecording notify it.
     */
    private Object mSync =new Object();
    /**
     * Set by the frame listener and cleared by the render loop under mSync, so several frames
     * arriving during one wait collapse into a single texture update.
     */
    private boolean mRequestDraw;
    private int mFPS;
    private int mBitrate;
    private int mDensity;
    private MediaProjection mMediaProjection;
    private Handler mHandler;
    private Surface mSourceSurface;
    private SurfaceTexture mSourceTexture;

    private final float[] mTexMatrix = new float[16];
    private final SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener
            = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
            // Runs on mHandler's thread, so it only flags the frame; the GL work stays on the
            // render thread.
            if (mIsRecording) {
                synchronized (mSync) {
                    mRequestDraw = true;
                    mSync.notifyAll();
                }
            }
        }
    };

    /**
     * Callback for Screen-Mirrorring
     */
    private final VirtualDisplay.Callback mCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            // do nothing
        }

        @Override
        public void onResumed() {
            // do nothing
        }

        @Override
        public void onStopped() {
            // do nothing
        }
    };

    public TL_MPMediaScreenEncoder(final ITL_MPMediaMuxer muxer, final TL_MPMediaEncoder.MediaEncoderListener listener,
                                   final MediaProjection projection, int width, int height, int density, int bitrate, int fps)
        {
            super(muxer, listener, width, height);
            mMediaProjection = projection;
            mDensity = density;
            // fps outside 1..30 falls back to FRAME_RATE, so 0 or 60 both become 25.
            mFPS = ( fps > 0 && fps <=30 ) ? fps : FRAME_RATE;
            // A bitrate of zero or less is derived from the chosen frame rate through calcBitRate.
            mBitrate = bitrate > 0 ? bitrate : calcBitRate(mFPS);
            // A dedicated looper receives the frame and virtual display callbacks off the render
            // thread; release quits it.
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }

    @Override
        protected void release() {
            mHandler.getLooper().quit();
            super.release();
        }

    /**
     * 録画準備
     */
    @Override
    public void prepare() throws IOException {
            // RenderLoop wraps mSurface in its EGL window surface, so it must be assigned before
            // the render thread starts below.
            mSurface = prepare_surface_encoder(MIME_TYPE, mFPS, mBitrate);
            mMediaCodec.start();

            // Set before the thread starts so the loop's first check does not exit at once.
            mIsRecording = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RenderLoop();
                }
            }).start();

            if (mListener != null) {
                try {
                    mListener.onPrepared(this);
                } catch (final Exception e) {
                    Log.e(TAG, "prepare:", e);
                }
            }
    } // prepare

    @Override
    public void stopRecording() {
        synchronized (mSync) {
            // Notifying under mSync wakes the render loop now rather than after its timeout, so it
            // sees the cleared flag and cleans up.
            mIsRecording = false;
            mSync.notifyAll();
        }
        super.stopRecording();
    }

    /**
     * スクリーンイメージを取得スレッド
     */
    public void RenderLoop() {
        // Every GL object is created and made current on this thread, so all GL calls in the loop
        // must stay here.
        mMyEglCore = new TL_EglCore(null, TL_EglCore.FLAG_RECORDABLE);
        mOffscreenSurface = new TL_EglWindowSurface(mMyEglCore, mSurface, false);
        mOffscreenSurface.makeCurrent();

        mTextureRender = new TL_EglTextureRender();
        mTextureRender.surfaceCreated();
        mTextureRender.changeVerties( mWidth,  0.5625f, 0.5625f );

        // The virtual display renders into mSourceSurface, and each frame reaches the renderer's
        // texture only when updateTexImage runs.
        mSourceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        mSourceTexture.setDefaultBufferSize(mWidth, mHeight);
        mSourceSurface = new Surface(mSourceTexture);
        mSourceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener, mHandler);

        // From Android 14 on, a projection takes a callback before its virtual display.
        mMediaProjection.registerCallback(new MediaProjection.Callback() { }, mHandler);
        final VirtualDisplay display = mMediaProjection.createVirtualDisplay(
                "Capturing Display", mWidth, mHeight, mDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSourceSurface, mCallback, mHandler);

        // One frame period as the wait timeout: 25 fps gives 1000/25 = 40 ms, and 30 fps truncates
        // 33.3 to 33 ms.
        long wait_for_frame = (long)(1000.0f / mFPS);

        boolean requestDraw = false;
        for (;;) {
            requestDraw = false;
            synchronized(mSync) {
                try {
                    // On timeout requestDraw stays false and the previous texture is drawn again,
                    // so the encoder keeps receiving frames at about mFPS while the screen is
                    // static.
                    mSync.wait(wait_for_frame);
                    requestDraw = mRequestDraw;
                    mRequestDraw = false;
                } catch (final InterruptedException e) {
                    // An interrupt ends the loop; the release below still runs.
                    break;
                }
            }
            // Checked right after each wait, so a stop is noticed within one frame period.
            if (!mIsRecording) break;

            if (requestDraw) {
                // Latches the newest frame into the texture; this needs the GL context current on
                // this thread.
                mSourceTexture.updateTexImage();
                mSourceTexture.getTransformMatrix(mTexMatrix);
            }

            mOffscreenSurface.makeCurrent();
            mTextureRender.drawFrame(mSourceTexture, true, false);
            // Submits the drawn frame to the encoder surface before the base class is told through
            // frameAvailableSoon.
            mOffscreenSurface.swapBuffers();
            GLES20.glFlush();
            frameAvailableSoon();
        } // end of for

        // This cleanup runs once stopRecording has cleared mIsRecording or the thread was
        // interrupted. The renderer's program and texture go with the EGL context.
        if (display != null) {
            // The display is released first so nothing is still producing into mSourceSurface when
            // that surface and its texture are released; the EGL surface goes before its core.
            display.release();
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        mSourceSurface.release();
        mSourceTexture.release();
        mOffscreenSurface.release();
        mMyEglCore.release();
    } // RenderLoop
}
