package com.solritec.golivecast.player;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Size;
import android.view.Surface;

import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.audiopipeline.RAPEngine;

import sg.quavatra.tl_inetcastlibrary.ITL_INetCastReceiverCallback;
import sg.quavatra.tl_inetcastlibrary.TL_INetCastReceiver;

/**
 * The console's end of the satellite camera: owns the TL_INetCastReceiver, which finds a satellite
 * on the LAN and decodes its video into this player's OES texture and its sound into OnReceived.
 * Render draws the picture with the satellite layout chosen by SetSatelliteCameraStatus.
 */
public class SatellitePlayer extends BasePlayer {
    private TL_INetCastReceiver mReceiver;
    private int mTexture;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private volatile boolean mFrameAvailable;
    private volatile boolean mChangedResolution;
    private volatile int mStatus;
    private Size mCanvas;

    public SatellitePlayer() {
        super();
    }

    /**
     * On the GL thread: the output texture, then the receiver, which starts looking for a
     * satellite under any name but this device's own.
     */
    @Override
    public void Setup() {
        super.Setup();
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        mTexture = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        mSurfaceTexture = new SurfaceTexture(mTexture);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mFrameAvailable = true;
            }
        });
        mSurface = new Surface(mSurfaceTexture);

        RAPEngine.startSatelliteCamera();
        mReceiver = new TL_INetCastReceiver();
        mReceiver.SetOutputSurface(mSurface);
        mReceiver.Setup(OpeningActivity.gOpeningActivity, Build.MANUFACTURER + " " + Build.MODEL);
    }

    public void SetCallback(ITL_INetCastReceiverCallback callback) {
        mReceiver.SetCallback(callback);
    }

    public void release() {
        if (mReceiver != null) {
            mReceiver.release();
            mReceiver = null;
            RAPEngine.stopSatelliteCamera();
        }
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
        super.release();
    }

    /**
     * The receiver's video decoder knows the new picture size; Render fits the quad to it.
     */
    public void OnChangedResolution() {
        mChangedResolution = true;
    }

    /**
     * Decoded 16-bit PCM of the satellite's microphone, handed on to the engine.
     */
    public void OnReceived(int sampleRate, int channels, byte[] pcm) {
        RAPEngine.writeSatelliteCameraBuffer(channels, 0, pcm, pcm.length, AudioTrack.WRITE_BLOCKING);
    }

    public void SetCanvasSize(int width, int height) {
        mCanvas = new Size(width, height);
        mChangedResolution = true;
    }

    /**
     * 0 hides the satellite picture; 1 left tile, 2 right tile, 3 full canvas.
     */
    public void SetSatelliteCameraStatus(int status) {
        mStatus = status;
    }

    public boolean IsEnabled() {
        return mReceiver != null && mReceiver.IsConnected();
    }

    public String GetConnectedServerName() {
        String name = mReceiver == null ? null : mReceiver.GetConnectedServerName();
        return name == null ? "" : name;
    }

    public void Render() {
        if (mSurfaceTexture == null || mCanvas == null) return;
        if (mFrameAvailable) {
            mFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
        }
        if (mChangedResolution && mReceiver.IsResolved()) {
            mChangedResolution = false;
            setCanvasSize(mCanvas, new Size(mReceiver.GetWidth(), mReceiver.GetHeight()), 0);
        }
        int status = mStatus;
        if (status <= 0 || mTextureSize == null || !IsEnabled()) return;
        setSatelliteLayoutType(status - 1);
        drawOESFrame(mTexture);
    }
}
