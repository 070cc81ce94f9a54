package com.solritec.golivecast.player;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Size;
import android.view.Surface;

import com.solritec.golivecast.camera.CameraObject;

/**
 * Draws the camera preview: an OES texture whose SurfaceTexture's Surface the camera session draws
 * into. All calls but RequestChangeCameraLayout and SetBeautyMode run on the GL thread that owns
 * the current context.
 */
public class CameraPlayer extends BasePlayer {
    private int mTexture;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private boolean mFrameAvailable;
    private int mCanvasWidth, mCanvasHeight;
    private int mCameraWidth, mCameraHeight;
    private int mImageRotation = -1;
    private volatile int mRequestedLayout = -1;
    private int mCameraLayout = -2;

    public CameraPlayer() {
        super();
    }

    public void SetupGL() {
        Setup();
    }

    public void SetBeautyMode(boolean on) {
        mSmooth = on;
    }

    public void SetCanvasSize(int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
        mImageRotation = -1;
    }

    public void SetCameraResolution(int width, int height) {
        mCameraWidth = width;
        mCameraHeight = height;
        mImageRotation = -1;
    }

    /**
     * Makes a new OES texture and the SurfaceTexture/Surface on it at the camera resolution; the
     * old ones are freed, so the camera must be attached to GetSurface() again.
     */
    public void AllocateTexture() {
        FreeTexture();
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        mTexture = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        mSurfaceTexture = new SurfaceTexture(mTexture);
        mSurfaceTexture.setDefaultBufferSize(mCameraWidth, mCameraHeight);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mFrameAvailable = true;
            }
        });
        mSurface = new Surface(mSurfaceTexture);
    }

    public Surface GetSurface() {
        return mSurface;
    }

    /**
     * 0 until a texture is allocated.
     */
    public int GetTexture() {
        return mSurfaceTexture == null ? 0 : mTexture;
    }

    /**
     * Latches the newest camera frame and fits the quad to the camera's rotation against the
     * display and to the requested layout.
     */
    public void UpdateVertex(CameraObject cameraObject) {
        if (mSurfaceTexture != null && mFrameAvailable) {
            mFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
        }
        int layout = mRequestedLayout;
        if (layout != mCameraLayout) {
            mCameraLayout = layout;
            // -1 fills the canvas; 0, 1 and 2 are the satellite layout's tiles.
            if (layout < 0) setLayoutType(2);
            else setSatelliteLayoutType(layout);
            mRemakeMesh = true;
        }
        int rotation = cameraObject == null ? 0 : cameraObject.GetImageRotation();
        if (rotation != mImageRotation && mCameraWidth > 0 && mCanvasWidth > 0) {
            mImageRotation = rotation;
            Size texSize = (rotation % 180 == 0) ? new Size(mCameraWidth, mCameraHeight) : new Size(mCameraHeight, mCameraWidth);
            setCanvasSize(new Size(mCanvasWidth, mCanvasHeight), texSize, rotation);
        }
    }

    public void drawFrame(int textureId, boolean mirror) {
        if (mCanvasSize == null || mTextureSize == null) return;
        if (mMirror != mirror) {
            mMirror = mirror;
            mRemakeMesh = true;
        }
        drawOESFrame(textureId);
    }

    /**
     * -1 draws the camera over the whole canvas, 0/1/2 as the left, right or full satellite tile.
     * Any thread; the GL thread applies it at the next UpdateVertex.
     */
    public void RequestChangeCameraLayout(int layoutMode) {
        mRequestedLayout = layoutMode;
    }

    private void FreeTexture() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
            mTexture = 0;
        }
    }

    @Override
    public void release() {
        FreeTexture();
        super.release();
    }
}
