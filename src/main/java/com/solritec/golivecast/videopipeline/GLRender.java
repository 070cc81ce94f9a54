/*
 * Runs a dedicated OpenGL ES render thread that composites the camera image and overlay players
 * onto a screen SurfaceTexture and, while recording, onto an encoder input surface. The
 * constructor only stores parameters. run() builds the EGL context in GLSetup and then calls
 * RenderLoop at the gRecordFPS pace until release() sets the stop flag and waits for EGL teardown.
 * StartRecord, StopRecord, SetSubCameraPlayer and the camera-open callback only set fields or
 * flags that RenderLoop applies on a later frame, and mRecordLock guards the recording state. The
 * static gGLRender refers to the live instance from construction until release().
 */
package com.solritec.golivecast.videopipeline;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.camera.CameraObject;
import com.solritec.golivecast.camera.ICameraObjectCallback;
import com.solritec.golivecast.player.CameraPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import sg.quavatra.tl_gleslibrary.TL_EglCore;
import sg.quavatra.tl_gleslibrary.TL_EglWindowSurface;
import sg.quavatra.tl_videolibrary.movieexport.TL_VideoExport_MediaVideoEncoder;

public class GLRender implements Runnable, ICameraObjectCallback {
    /**
     * Read once when run() starts pacing, so a later change affects only a new render thread.
     */
    public static int gRecordFPS = 30;
    /**
     * When true, draw() renders the satellite player before the camera instead of after it.
     */
    public static boolean gExchangeMode = false;
    public static GLRender gGLRender = null;

    private Activity mOwnerActivity;
    private CameraObject mCameraObject = null;
    private CameraPlayer mCameraMainRender = null;
    private CameraPlayer mCameraSubRender = null;
    private SurfaceTexture mScreenSurfaceTexture;
    private TL_EglCore mMyEglCore;
    private TL_EglWindowSurface mWindowSurfaceForPreview;
    private IGLRenderCallback mCallback;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mLoopStatus;
    private TL_EglWindowSurface mWindowSurfaceForRecord;
    private int mRecordWidth;
    private int mRecordHeight;
    /**
     * Monitor shared by run() and release() for the mLoopStatus and mRequestThreadStop handshake.
     */
    private Object mQuitSyncObject;
    private boolean mRequestThreadStop;
    /**
     * This flag and mRequestToStopRecord are set under mRecordLock from any thread and consumed on
     * the render thread.
     */
    private boolean mRequestToStartRecord;
    private boolean mRequestToStopRecord;
    private TL_VideoExport_MediaVideoEncoder mVideoEncoder;
    private boolean mIsRecording;
    private ReentrantLock mRecordLock;
    /**
     * Tells RenderLoop to rebuild the list of surfaces the camera feeds; it is cleared after
     * AttachSurface.
     */
    private boolean mUpdateCameraSurfaceCaptures;
    /**
     * Set by the camera-open callback; RenderLoop then resizes the camera texture to the preview
     * size.
     */
    private boolean mChangedCameraResolution;
    private Handler mMainThreadHandler;

    public GLRender(Activity ownerActivity, SurfaceTexture screenSurfaceTexture, int recordWidth, int recordHeight) {
        gGLRender = this;
        mOwnerActivity = ownerActivity;
        mScreenSurfaceTexture = screenSurfaceTexture;
        mRecordWidth = recordWidth;
        mRecordHeight = recordHeight;
        mRecordLock = new ReentrantLock();
        mQuitSyncObject = new Object();

        // The no-argument Handler binds to the constructing thread's Looper, so construction needs
        // a looper thread; GLSetup posts to it.
        mMainThreadHandler = new Handler();
    }

    /**
     * Sets the stop flag and blocks until run() has released its EGL objects, then closes the
     * camera. It must not be called on the render thread, which would wait on itself. The flags
     * are set and read while the lock is held, so run()'s notifyAll cannot fire before this wait
     * begins; a thread still in GLSetup is waited for, and one not yet in run() does not start.
     */
    public void release() {
        synchronized (mQuitSyncObject) {
            mRequestThreadStop = true;
            if(mLoopStatus) {
                try {
                    mQuitSyncObject.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The camera is shut only after the wait above, so a running RenderLoop has stopped using
        // it.
        if(mCameraObject != null) {
            mCameraObject.stopBackgroundThread();
            mCameraObject.closeCamera();

            mCameraObject.release();
            mCameraObject = null;
        }

        if (mCameraMainRender != null) {
            mCameraMainRender.release();
            mCameraMainRender = null;
        }

        // Frees the overlay players GLSetup allocated, after the render thread's EGL objects are
        // gone.
        OpeningActivity.gOpeningActivity.FreeMediaPlayers();

        gGLRender = null;
    }

    public void SetCallback(IGLRenderCallback callback) {
        mCallback = callback;
    }

    public void SetBeautyMode(boolean on) {
        // mCameraMainRender exists only after GLSetup has run on the render thread.
        mCameraMainRender.SetBeautyMode(on);
    }

    public CameraObject GetCameraObject() {
        return mCameraObject;
    }

    // マルチスレッド処理なのでこの関数が呼ばれるころにはカメラが開放されている可能性があり、その場合はnullが返される
    public Size GetCameraResolution() {
        if(mCameraObject == null) return null;
        return mCameraObject.GetPreviewSize();
    }

    public void SetSubCameraPlayer(CameraPlayer subPlayer) {
        mCameraSubRender = subPlayer;
        // The camera is reattached with the new surface list on the next frame.
        mUpdateCameraSurfaceCaptures = true;
    }

    public void RequestChangeCameraLayout(int layoutMode) {
        /* setup()が完了してから呼ぶこと */
        if(mCameraMainRender != null) {
            mCameraMainRender.RequestChangeCameraLayout(layoutMode);
        }
    }

    public void OpenCamera(int cameraIndex) {
        mCameraObject = new CameraObject(cameraIndex);
        mCameraObject.startBackgroundThread();
        mCameraObject.SetCallback(this);

        // The record size is the requested size; OnOpenedCamera then makes RenderLoop rebuild the
        // texture for the preview size the camera reports.
        mCameraObject.openCamera(mOwnerActivity,mRecordWidth,mRecordHeight);
    }

    @Override
    public void OnOpenedCamera() {
        mChangedCameraResolution = true;
    }

    /**
     * Needs an opened camera, since mCameraObject is used without a null check.
     */
    public void ConfigureTransform(int displayRotation,int width,int height) {
        /* 画面転回コールバック */
        mCameraObject.SetDefaultDisplayRotation(displayRotation);

        if(OpeningActivity.gMoviePicturePlayer != null)
            OpeningActivity.gMoviePicturePlayer.SetCanvasSize(width,height);
        // Six text player slots, matching GLSetup and draw; empty slots are skipped.
        for(int i=0;i<6;i++) {
            if(OpeningActivity.gTextPlayers[i] != null)
                OpeningActivity.gTextPlayers[i].SetCanvasSize(width,height);
        }
    }

    public void StartRecord(TL_VideoExport_MediaVideoEncoder encoder) {
        mRecordLock.lock();
        // Encoder and flag change under one lock, so the render thread never sees the flag without
        // its encoder.
        mVideoEncoder = encoder;
        mRequestToStartRecord = true;
        mRecordLock.unlock();
    }

    public void StopRecord() {
        mRecordLock.lock();
        mRequestToStopRecord = true;
        mRecordLock.unlock();
    }

    public boolean IsRecording() {
        // Becomes true only once the render thread has applied a StartRecord on a later frame.
        return mIsRecording;
    }

    @Override
    public void SetCameraSatus(Integer cameraId,int error) {
    }

    /**
     * Applies pending requests on the render thread, where the EGL context is current. Start is
     * handled first, so if both flags are set for the same frame, the new record surface is
     * created and then released at once, leaving recording off.
     */
    final private void UpdateCaptureOnRenderThread() {
        mRecordLock.lock();

        if(mRequestToStartRecord) {
            mRequestToStartRecord = false;

            Surface surface = mVideoEncoder.GetInputSurface();
            if(mWindowSurfaceForRecord != null) mWindowSurfaceForRecord.release();
            // Wraps the encoder's input surface in the shared EGL core so draw() output can target
            // it.
            mWindowSurfaceForRecord = new TL_EglWindowSurface(mMyEglCore, surface, false);
            mIsRecording = true;
        }
        if(mRequestToStopRecord) {
            mRequestToStopRecord = false;

            if(mWindowSurfaceForRecord != null) {
                mWindowSurfaceForRecord.release();
                mWindowSurfaceForRecord = null;
            }
            mIsRecording = false;
        }

        mRecordLock.unlock();
    }

    private void GLSetup() {
        mMyEglCore = new TL_EglCore(null, TL_EglCore.FLAG_RECORDABLE);
        mWindowSurfaceForPreview = new TL_EglWindowSurface(mMyEglCore, mScreenSurfaceTexture);
        mWindowSurfaceForPreview.makeCurrent();

        // The preview viewport uses the screen surface size, while the camera player canvas uses
        // the record size.
        mSurfaceWidth = mWindowSurfaceForPreview.getWidth();
        mSurfaceHeight = mWindowSurfaceForPreview.getHeight();

        mCameraMainRender = new CameraPlayer();
        mCameraMainRender.SetupGL();
        mCameraMainRender.SetBeautyMode(CameraObject.gBeautyFilter);
        mCameraMainRender.SetCanvasSize(mRecordWidth,mRecordHeight);

        // The overlay players are allocated on the render thread and freed in release().
        OpeningActivity.gOpeningActivity.AllocateMediaPlayers();
        OpeningActivity.gMoviePicturePlayer.SetCanvasSize(mSurfaceWidth,mSurfaceHeight);
        OpeningActivity.gSatellitePlayer.SetCanvasSize(mSurfaceWidth,mSurfaceHeight);
        for(int i=0;i<6;i++) {
            OpeningActivity.gTextPlayers[i].SetCanvasSize(mSurfaceWidth,mSurfaceHeight);
        }

        // GLSetup runs on the render thread, so the UI notification is posted to the main thread.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A console closed while this thread was still setting up is gone by now.
                if(BroadcastActivity.gBroadcastActivity != null)
                    BroadcastActivity.gBroadcastActivity.OnNotify_AllocatedMediaPlayers();
            }
        });
    }

    private void RenderLoop() {
        // Derived from the preview surface, so a 1920x1080 surface is landscape and a square one
        // is not.
        boolean isLandscape = mSurfaceWidth > mSurfaceHeight;

        mWindowSurfaceForPreview.makeCurrent();

        // Handled before the reattach step because AllocateTexture replaces the texture whose
        // surface must be given to the camera again.
        if(mChangedCameraResolution) {
            /* カメラ解像度に適合させたテクスチャに切り替え、カメラSurfaceとの接続をやり直す */
            Size sz = mCameraObject.GetPreviewSize();
            mCameraMainRender.SetCameraResolution(sz.getWidth(),sz.getHeight());
            mCameraMainRender.AllocateTexture();
            mUpdateCameraSurfaceCaptures = true;
            mChangedCameraResolution = false;
        }
        if(mUpdateCameraSurfaceCaptures) {
            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(mCameraMainRender.GetSurface());
            if(mCameraSubRender != null) surfaces.add(mCameraSubRender.GetSurface());
            // The main player's surface is always first, and the sub player's surface is added
            // only when one was set.
            mCameraObject.AttachSurface(surfaces);

            mUpdateCameraSurfaceCaptures = false;
        }

        GLES20.glViewport(0,0,mSurfaceWidth,mSurfaceHeight);

        // When a callback is set, draw() is skipped for the preview pass.
        if(mCallback == null) {
            // 画面描画 = SurfaceTextureUpdate + その結果のレンダリング + フィルタ処理
            draw(isLandscape, false);
        }
        mWindowSurfaceForPreview.swapBuffers();

        if(mCallback != null) mCallback.onExtDraw(isLandscape);

        // The unlocked check avoids taking the lock on most frames; UpdateCaptureOnRenderThread
        // checks the flags again under the lock.
        if(mRequestToStartRecord || mRequestToStopRecord) {
            UpdateCaptureOnRenderThread();
        }

        // Held for the whole record pass, so StartRecord cannot replace mVideoEncoder mid-frame.
        mRecordLock.lock();
        if(mIsRecording) {
            // 画面描画 = SurfaceTextureUpdate + その結果のレンダリング & フィルタ処理
            mWindowSurfaceForRecord.makeCurrent();
            // In portrait the record viewport swaps width and height: a 1280x720 record size gives
            // a 720x1280 viewport.
            if(isLandscape) {
                GLES20.glViewport(0, 0, mRecordWidth, mRecordHeight);
            }
            else {
                GLES20.glViewport(0, 0, mRecordHeight, mRecordWidth);
            }

            draw(isLandscape, true);
            mWindowSurfaceForRecord.swapBuffers();

            mVideoEncoder.frameAvailableSoon();
        }
        mRecordLock.unlock();
    }

    @Override
    public void run() {
        long startTime;
        long currentTime;
        long spendTime;
        long frameCount;

        // Checking the stop flag under the monitor means that either release() sees the loop
        // running and waits, or run() sees the stop and returns.
        synchronized (mQuitSyncObject) {
            if(mRequestThreadStop) return;
            mLoopStatus = true;
        }
        // Integer division: at 30 fps this is 33,333,333 ns.
        final long nsPerFrame = (1000000000 / gRecordFPS);
        try {
            GLSetup();
            frameCount = 0;
            startTime = System.nanoTime();
            while(true) {
                if(mRequestThreadStop) break;
                RenderLoop();
                currentTime = System.nanoTime();
                // How far now is past this frame's scheduled start. At 30 fps frame 2 is due at
                // start+66,666,666 ns; at start+80,000,000 the value is 13,333,334, and the thread
                // sleeps (33,333,333−13,333,334)/1,000,000 = 19 ms.
                spendTime = currentTime - (startTime + nsPerFrame * frameCount);
                frameCount++;
                if(spendTime < nsPerFrame) {
                    try {
                        Thread.sleep((nsPerFrame - spendTime) / 1000000);
                    } catch (InterruptedException e) {
                    }
                }
                else{
                    // A frame that overran its slot restarts the schedule instead of letting later
                    // frames run back to back to catch up.
                    startTime = System.nanoTime();
                    frameCount = 0;
                }
            }
        } finally {
            // Runs even if GLSetup or RenderLoop throws; both window surfaces are released before
            // the core they belong to.
            if(mWindowSurfaceForPreview != null) {
                mWindowSurfaceForPreview.release();
                mWindowSurfaceForPreview = null;
            }
            if(mWindowSurfaceForRecord != null) {
                mWindowSurfaceForRecord.release();
                mWindowSurfaceForRecord = null;
            }
            if(mMyEglCore != null) {
                mMyEglCore.release();
                mMyEglCore = null;
            }

            // Notifies only after EGL teardown, so release() returns once the context is gone,
            // also when the loop ended with an exception.
            synchronized (mQuitSyncObject) {
                mLoopStatus = false;
                mQuitSyncObject.notifyAll(); // スレッド終了を要求スレッドに通知
            }
        }
    }

    private void draw(boolean isLandscape,boolean is_recording) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        mCameraMainRender.UpdateVertex(mCameraObject);

        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Mirroring happens only with the front camera and gInCameraMirroring false; the back
        // camera is never mirrored.
        boolean mirror = CameraObject.gFrontCamera;

        /* mirrorは前面カメラが選択された場合にtrueとなるが、標準の動作ではテクスチャが鏡像転写され左右反転して見えるため、リバースする */
        if(CameraObject.gFrontCamera && CameraObject.gInCameraMirroring) mirror = !mirror;
        int cameraTex = mCameraMainRender.GetTexture();

        if(gExchangeMode) {
            OpeningActivity.gSatellitePlayer.Render();
            mCameraMainRender.drawFrame(cameraTex, mirror);
        }
        else {
            mCameraMainRender.drawFrame(cameraTex, mirror);
            OpeningActivity.gSatellitePlayer.Render();
        }
        OpeningActivity.gMoviePicturePlayer.Render();

        // Only the text layers are drawn with blending on, and it is turned off again before the
        // next pass.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for(int i=0;i<6;i++) {
            if(OpeningActivity.gTextPlayers[i] != null)
                OpeningActivity.gTextPlayers[i].Render();
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Null before GLSetup and again after the render loop has ended.
     */
    public TL_EglCore GetEglCore() { return mMyEglCore; }
}
