/*
 * Shows a live preview in which the shared renderer's camera image is drawn behind a clone of the
 * chosen photo or movie. The user can cycle that clone's layout, and Done reports the chosen
 * layout back to the owning settings fragment. The texture-view listener stores the SurfaceTexture
 * and registers this fragment as the renderer's callback. The renderer then calls onExtDraw, which
 * builds the EGL window surface, camera player and media player when they are missing and draws
 * both each frame. GLRelease shares mGLLock with onExtDraw and tears those objects down on pause
 * or surface loss, and onResume starts the setup again.
 */
package com.solritec.golivecast.fragment.photomovie;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.player.CameraPlayer;
import com.solritec.golivecast.player.MoviePicturePlayer;
import com.solritec.golivecast.videopipeline.GLRender;
import com.solritec.golivecast.videopipeline.IGLRenderCallback;

import sg.quavatra.tl_gleslibrary.TL_EglWindowSurface;

public class PhotoMovieLayoutFragment extends Fragment implements IGLRenderCallback {
    private TextureView mTextureView;
    private Button mLayoutButton;
    private Button mDoneButton;

    private SurfaceTexture mSurfaceTexture;
    /**
     * EGL window surface over mSurfaceTexture, built inside onExtDraw; null means the next frame
     * must rebuild it along with the camera player.
     */
    private TL_EglWindowSurface mWindowSurfaceForPreview;
    /**
     * Read from the window surface when it is built and used as the viewport and canvas size for
     * both players.
     */
    private int mSurfaceWidth, mSurfaceHeight;
    /**
     * Clone of the owner's item with volume set to zero; the Done button reads its layout without
     * a null check, so SetTargetMediaItem must run before the view can be tapped.
     */
    private GoLiveMediaItem mTargetMediaItem;
    private MoviePicturePlayer mTemporaryPlayer;
    private CameraPlayer mCameraRender;

    private PhotoMovieSettingFragment mOwner;
    /**
     * Serializes onExtDraw and GLRelease so GL objects are never freed while a frame is being
     * drawn with them.
     */
    private Object mGLLock = new Object();

    /**
     * The owner receives OnNotify_DoneLayoutSetting when Done is pressed; the Done button uses it
     * without a null check.
     */
    public void SetOwner(PhotoMovieSettingFragment owner) {
        mOwner = owner;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_movie_layout, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.photomovie_layout_textureView);

        mLayoutButton = view.findViewById(R.id.layout_button);
        mLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mTargetMediaItem == null)
                    return;
                // Cycles the layout through 0, 1 and 2: for example 2 + 1 = 3 exceeds 2 and wraps
                // to 0.
                int layout = mTargetMediaItem.GetVideopictLayoutType() + 1;
                if(layout > 2)
                    layout = 0;
                mTargetMediaItem.SetVideopictLayoutType(layout);
                // The player holds the same cloned item, so it only needs to be told that the
                // layout type changed.
                if(mTemporaryPlayer != null)
                    mTemporaryPlayer.ChangedLayoutType();
            }
        });

        final PhotoMovieLayoutFragment fragment = this;
        mDoneButton = view.findViewById(R.id.photomovie_layout_donebutton);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The layout travels in this fragment's own arguments bundle under "layout", which
                // the owner reads back in OnNotify_DoneLayoutSetting.
                args.putInt("layout", mTargetMediaItem.GetVideopictLayoutType());
                fragment.setArguments(args);
                mOwner.OnNotify_DoneLayoutSetting(fragment);
            }
        });

        View bgView = view.findViewById(R.id.photomovie_bg_view);
        // The empty listener makes the background clickable, so taps on it are consumed instead of
        // reaching views behind the preview.
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the camera sub-player and the callback from the shared renderer before
        // GLRelease, so the renderer stops using objects that are about to be freed.
        if(GLRender.gGLRender != null) {
            GLRender.gGLRender.SetSubCameraPlayer(null);
            GLRender.gGLRender.SetCallback(null);
        }
        GLRelease();
        // Without the listener, a surface event cannot call setReady while paused; onResume
        // attaches it again.
        if(mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mTextureView != null) {
            // A texture that is already available does not fire onSurfaceTextureAvailable again,
            // so the listener is invoked directly to store it and set the transform.
            if(mTextureView.isAvailable())
                mTextureListener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(),
                        mTextureView.getWidth(), mTextureView.getHeight());     // call event-listener
            mTextureView.setSurfaceTextureListener(mTextureListener);
        }
    }

    private void GLRelease() {
        // Held against onExtDraw so the players and window surface aren't released mid-frame.
        // Setting them to null makes the next onExtDraw rebuild them.
        synchronized (mGLLock) {
            if (mTemporaryPlayer != null) {
                mTemporaryPlayer.release();
                mTemporaryPlayer = null;
            }
            if (mWindowSurfaceForPreview != null) {
                mWindowSurfaceForPreview.release();
                mWindowSurfaceForPreview = null;
            }
            if (mCameraRender != null) {
                mCameraRender.release();
                mCameraRender = null;
            }
        }
    }

    /**
     * Layout cycling changes only the clone, so the owner's item stays unchanged until the owner
     * copies the layout in OnNotify_DoneLayoutSetting.
     */
    public void SetTargetMediaItem(boolean isMovie, Uri mediaUri, GoLiveMediaItem baseItem) {
        mTargetMediaItem = baseItem.Clone();    // item for preview
        mTargetMediaItem.SetVolume(0.0f);
        if(isMovie)
            mTargetMediaItem.AssignMovie(mediaUri);
        else
            mTargetMediaItem.AssignPicture(mediaUri);
        mTargetMediaItem.requestToShow();
    }

    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            int rotation = BroadcastActivity.gDefaultDisplayRotation;
            setReady(surfaceTexture);
            // Uses the view's current width and height rather than the callback's arguments.
            ConfigureTextureView(rotation, mTextureView.getWidth(), mTextureView.getHeight());
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            int rotation = BroadcastActivity.gDefaultDisplayRotation;
            setReady(surfaceTexture);
            ConfigureTextureView(rotation, mTextureView.getWidth(), mTextureView.getHeight());
        }
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself once the GL
            // objects over it are gone.
            GLRelease();
            return true;
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    // Keep the surface texture and register this fragment as render callback
    protected void setReady(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
        GLRender.gGLRender.SetCallback(this);
    }

    // Render procedure of preview in PhotoMovieLayoutFragment
    @Override
    public void onExtDraw(boolean isLandscape) {
        // preview rendering screen
        synchronized (mGLLock) {
            // True on the first frame and after any GLRelease, so the surface and camera player
            // are rebuilt here.
            if (mWindowSurfaceForPreview == null) {
                // The camera resolution is null until the camera is open; the frame is skipped.
                if (GLRender.gGLRender.GetCameraResolution() == null)
                    return;
                mWindowSurfaceForPreview = new TL_EglWindowSurface(GLRender.gGLRender.GetEglCore(), mSurfaceTexture);
                // The surface is made current before SetupGL and AllocateTexture, so the camera
                // player's GL objects are created in this surface's context.
                mWindowSurfaceForPreview.makeCurrent();
                mSurfaceWidth = mWindowSurfaceForPreview.getWidth();
                mSurfaceHeight = mWindowSurfaceForPreview.getHeight();

                mCameraRender = new CameraPlayer();
                mCameraRender.SetupGL();
                mCameraRender.SetCanvasSize(mSurfaceWidth, mSurfaceHeight);
                Size size = GLRender.gGLRender.GetCameraResolution();
                mCameraRender.SetCameraResolution(size.getWidth(), size.getHeight());
                mCameraRender.AllocateTexture();
                // The renderer keeps this player until onPause clears it with
                // SetSubCameraPlayer(null).
                GLRender.gGLRender.SetSubCameraPlayer(mCameraRender);
                mCameraRender.RequestChangeCameraLayout(-1);
            }

            // Built after the surface so the canvas size is known; GLRelease nulls it as well, so
            // it is rebuilt here.
            if(mTemporaryPlayer == null) {
                mTemporaryPlayer = new MoviePicturePlayer();
                mTemporaryPlayer.SetCanvasSize(mSurfaceWidth, mSurfaceHeight);
                mTemporaryPlayer.Setup();
                mTemporaryPlayer.SetTargetMediaItem(mTargetMediaItem);
            }

            // Made current on every frame so that the drawing lands in this preview surface even
            // if another surface was current.
            mWindowSurfaceForPreview.makeCurrent();
            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // draw background camera texture
            mCameraRender.UpdateVertex(GLRender.gGLRender.GetCameraObject());
            int texId = mCameraRender.GetTexture();
            // A texture id of 0 means there is no camera texture, so the camera draw is skipped.
            if(texId != 0) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                mCameraRender.drawFrame(texId, false);
            }

            // draw texture movie that selected by user.
            if (mTemporaryPlayer != null) {
                // Drawn after the camera frame so the selected media appears on top of it.
                mTemporaryPlayer.Render();
            }
            mWindowSurfaceForPreview.swapBuffers();
        }
    }

    // Adjust preview ratio of camera screen that to fit image on frame canvas.
    // This function is called on SurfaceTextureView by callback
    public void ConfigureTextureView(int displayRotation, int width, int height) {
        // Each guard leaves the current transform unchanged; the camera resolution is null until
        // the camera is open.
        if (mTextureView == null) {
            return;
        }
        if(GLRender.gGLRender == null)
            return;
        Size cameraResolution = GLRender.gGLRender.GetCameraResolution();
        if(cameraResolution == null)
            return;
        Matrix matrix = new Matrix();

        // Trim on camera preview canvas. Ratio is width:height of camera preview.
        RectF viewRect = new RectF(0, 0, width, height);
        // At rotation 0 the camera width and height are swapped, because the portrait view shows
        // the landscape sensor image turned.
        RectF bufferRect = (displayRotation == 0) ?
                new RectF(0, 0, cameraResolution.getHeight(), cameraResolution.getWidth()) :
                new RectF(0, 0, cameraResolution.getWidth(), cameraResolution.getHeight());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // Judge vertical and beside by rotation value.
        float scale;
        if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            // The larger ratio wins, so the image fills the view and crops along the other axis.
            // Example with a 1920x1080 camera, rotation 0 and a 720x1280 view: scale =
            // max(1280/1920, 720/1080) = 0.667.
            scale = Math.max((float) height / cameraResolution.getWidth(),
                    (float) width / cameraResolution.getHeight());  // no rotated, then create scale by origin ratio
        } else {
            scale = Math.max((float) height / cameraResolution.getHeight(),
                    (float) width / cameraResolution.getWidth());  // rotated, then create scale by reverse ratio
        }

        // adjust shape about "bufferRect" to "viewRect" by "center point"
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        // Continuing the example, bufferRect is 1080x1920 centred at (360, 640), so the view is
        // stretched 1.5 times; postScale by 0.667 brings it back to 720x1280, an exact fill.
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        matrix.postScale(scale, scale, centerX, centerY);
        mTextureView.setTransform(matrix);
    }
}
