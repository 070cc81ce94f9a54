/*
 * Render polls the target item on every GL frame and reloads it when the item, its URI or its
 * media type differs from what is loaded. A picture is uploaded once into a 2D texture. A movie
 * starts two threads: one decodes video into mSurface, which feeds the OES texture through
 * mSurfaceTexture, and one sends the sound to MusicPlayer.PlayAudio. Both threads share the
 * MoviePlaying condition with the GL thread through volatile fields, and StopMovie joins them
 * before anything is reloaded or released. Setup must run before Render, because it creates both
 * textures and the surface.
 */
package com.solritec.golivecast.player;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;
import android.view.Surface;

import com.solritec.golivecast.datas.GoLiveMediaItem;

import java.util.concurrent.Callable;

/**
 * Shows the photo/movie pad's item while it is shown, placed by its layout type. A picture is
 * drawn from its bitmap; a movie is decoded into an OES texture, with its sound going to the
 * engine's movie player. Setup, SetCanvasSize and Render run on the GL thread.
 */
public class MoviePicturePlayer extends BasePlayer {
    private GoLiveMediaItem mTargetMediaItem;
    /**
     * The item, URI and type from the last Load; Render compares against these to decide whether
     * to reload.
     */
    private GoLiveMediaItem mLoadedItem;
    private Uri mLoadedUri;
    private int mLoadedType;
    private boolean mPictureReady;
    private Size mPictureSize;
    private int mPictureTexture;
    private int mMovieTexture;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * Set by the SurfaceTexture listener, which may run on another thread, and consumed by Render,
     * which latches the frame.
     */
    private volatile boolean mFrameAvailable;
    /**
     * False until the first decoded frame of the current movie is latched, so the texture's
     * previous content is never drawn for a new movie.
     */
    private boolean mMovieFrameShown;
    /**
     * Written by the video thread, first from the track format and again on an output format
     * change; read on the GL thread.
     */
    private volatile Size mMovieSize;
    private Size mCanvas;
    /**
     * Raised by a canvas change, a layout type change, a newly loaded picture or a movie size;
     * UpdateLayout clears it after refitting.
     */
    private volatile boolean mChangedLayout;
    private volatile boolean mMovieRunning;
    private Thread mVideoThread;
    private Thread mAudioThread;

    public MoviePicturePlayer() {
        super();
    }

    @Override
    public void Setup() {
        super.Setup();
        int[] tex = new int[2];
        GLES20.glGenTextures(2, tex, 0);
        mPictureTexture = tex[0];
        mMovieTexture = tex[1];
        // Only the movie texture gets its parameters here; the picture texture is configured in
        // Load when a bitmap is uploaded.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mMovieTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        mSurfaceTexture = new SurfaceTexture(mMovieTexture);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mFrameAvailable = true;
            }
        });
        mSurface = new Surface(mSurfaceTexture);
    }

    public void SetCanvasSize(int width, int height) {
        mCanvas = new Size(width, height);
        mChangedLayout = true;
    }

    public void SetTargetMediaItem(GoLiveMediaItem item) {
        mTargetMediaItem = item;
    }

    /**
     * The item's layout type changed; the next Render places it anew.
     */
    public void ChangedLayoutType() {
        mChangedLayout = true;
    }

    public void Render() {
        GoLiveMediaItem item = mTargetMediaItem;
        // When there is nothing to show, any movie is stopped and mLoadedItem is cleared, so the
        // same item shown again is loaded afresh. A movie therefore restarts from its beginning.
        // Checking mCanvas here also guarantees that Load can read the canvas size.
        if (item == null || !item.isShown() || item.GetMediaUri() == null || mCanvas == null || mCanvas.getWidth() <= 0) {
            StopMovie();
            mLoadedItem = null;
            return;
        }
        // If a picture fails to load, mLoadedItem is still set, so the load is not retried every
        // frame; it is retried only when the item, URI or type changes.
        if (item != mLoadedItem || !item.GetMediaUri().equals(mLoadedUri) || item.GetMediaType() != mLoadedType) {
            Load(item);
        }
        if (mLoadedType == GoLiveMediaItem.GoLiveMediaType_Picture) {
            if (!mPictureReady) return;
            UpdateLayout(item);
            if (mCanvasSize != null) drawFrame(mPictureTexture);
        } else {
            if (mFrameAvailable) {
                mFrameAvailable = false;
                // The SurfaceTexture was created on this GL thread, so updateTexImage runs here.
                // It latches the newest decoded frame into mMovieTexture.
                mSurfaceTexture.updateTexImage();
                mMovieFrameShown = true;
            }
            if (!mMovieFrameShown) return;
            UpdateLayout(item);
            if (mCanvasSize != null) drawOESFrame(mMovieTexture);
        }
    }

    private void UpdateLayout(GoLiveMediaItem item) {
        if (mChangedLayout) {
            mChangedLayout = false;
            // For a movie, mMovieSize is set before the decoder starts, so by the time the first
            // frame is latched the size is usually known. The flag is cleared even when the size
            // is still null.
            Size size = mLoadedType == GoLiveMediaItem.GoLiveMediaType_Picture ? mPictureSize : mMovieSize;
            if (size != null) setCanvasSize(mCanvas, size, 0);
        }
        // The layout type is applied on every frame, so a change in the item shows at once.
        setLayoutType(item.GetVideopictLayoutType());
    }

    private void Load(GoLiveMediaItem item) {
        // The old movie threads are joined before the loaded fields change, so they never see a
        // half-switched state.
        StopMovie();
        mLoadedItem = item;
        mLoadedUri = item.GetMediaUri();
        mLoadedType = item.GetMediaType();
        mPictureReady = false;
        if (mLoadedType == GoLiveMediaItem.GoLiveMediaType_Picture) {
            // The picture is decoded no larger than the canvas's longer side. For example, a
            // 1920x1080 canvas caps the bitmap at 1920 on its longer side. A null context is
            // accepted by LoadBitmap for file URIs.
            Bitmap bitmap = PictureAllocater.LoadBitmap(null, mLoadedUri, Math.max(mCanvas.getWidth(), mCanvas.getHeight()));
            if (bitmap == null) return;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPictureTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // texImage2D copies the pixels into GL, which is why the bitmap can be recycled right
            // after the size is taken.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            mPictureSize = new Size(bitmap.getWidth(), bitmap.getHeight());
            mChangedLayout = true;
            bitmap.recycle();
            mPictureReady = true;
        } else {
            StartMovie(item);
        }
    }

    /**
     * This is the stop condition that both movie threads poll. It turns false when StopMovie
     * clears mMovieRunning, when another item becomes the target, or when the item is hidden. In
     * the last two cases the threads end on their own, and the next Render joins them.
     */
    private boolean MoviePlaying(GoLiveMediaItem item) {
        return mMovieRunning && mTargetMediaItem == item && item.isShown();
    }

    private void StartMovie(final GoLiveMediaItem item) {
        mMovieRunning = true;
        // These are reset before the threads start, so Render neither draws the previous movie nor
        // fits the quad to its size.
        mMovieFrameShown = false;
        mMovieSize = null;
        mVideoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PlayVideo(item);
            }
        }, "MovieVideo");
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Index -1 sends the sound to the engine's movie player. The Callable lets
                // PlayAudio stop on the same condition as the video.
                MusicPlayer.PlayAudio(-1, item, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return MoviePlaying(item);
                    }
                });
            }
        }, "MovieAudio");
        mVideoThread.start();
        mAudioThread.start();
    }

    private void StopMovie() {
        mMovieRunning = false;
        try {
            // Each join waits until that thread's loop sees MoviePlaying false. The loops check it
            // after each dequeue, which has a 10 ms timeout, and after each sleep of at most 10
            // ms, so the GL thread blocks only briefly.
            if (mVideoThread != null) mVideoThread.join();
            if (mAudioThread != null) mAudioThread.join();
        } catch (InterruptedException e) {
        }
        mVideoThread = null;
        mAudioThread = null;
    }

    /**
     * Decodes the movie's pictures into the surface at their presentation times, from the start
     * again at the end while the item loops; the last picture stays when it does not.
     */
    private void PlayVideo(GoLiveMediaItem item) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(item.GetMediaUri().getPath());
            MediaFormat format = MusicPlayer.SelectTrack(extractor, "video/");
            if (format == null) return;
            mMovieSize = new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            mChangedLayout = true;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, mSurface, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // startMs ties presentation time zero to the wall clock. A frame stamped 2,000,000 µs
            // is released at startMs + 2000 ms.
            long startMs = System.currentTimeMillis();
            long lastPtsUs = -1;
            while (MoviePlaying(item)) {
                // At most one input sample is queued per pass. FeedInput seeks back to the start
                // for a looping item, which makes the presentation times drop.
                if (!inputDone) inputDone = MusicPlayer.FeedInput(codec, extractor, item);
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    mMovieSize = new Size(f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT));
                    mChangedLayout = true;
                } else if (out >= 0) {
                    // A time that goes back means the movie started over.
                    if (info.presentationTimeUs < lastPtsUs) startMs = System.currentTimeMillis();
                    lastPtsUs = info.presentationTimeUs;
                    long wait = startMs + info.presentationTimeUs / 1000 - System.currentTimeMillis();
                    // The wait is cut into sleeps of at most 10 ms so that a stop is noticed
                    // quickly. A late frame, with wait ≤ 0, is released at once rather than
                    // dropped.
                    while (wait > 0 && MoviePlaying(item)) {
                        MusicPlayer.Sleep(Math.min(wait, 10));
                        wait = startMs + info.presentationTimeUs / 1000 - System.currentTimeMillis();
                    }
                    // Only a buffer with data is rendered to the surface, which raises
                    // onFrameAvailable. The empty end-of-stream buffer is not rendered, so the
                    // last picture stays in the texture.
                    codec.releaseOutputBuffer(out, info.size > 0);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (codec != null) {
                try {
                    // An IllegalStateException from stop is ignored, so release and the
                    // extractor's release still run.
                    codec.stop();
                } catch (IllegalStateException e) {
                }
                codec.release();
            }
            extractor.release();
        }
    }

    @Override
    public void release() {
        // The decoder threads are joined before the surface they render into is released.
        StopMovie();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mPictureTexture != 0) {
            // Both textures were generated together in Setup, so one non-zero check covers
            // deleting both.
            GLES20.glDeleteTextures(2, new int[]{mPictureTexture, mMovieTexture}, 0);
            mPictureTexture = 0;
            mMovieTexture = 0;
        }
        super.release();
    }
}
