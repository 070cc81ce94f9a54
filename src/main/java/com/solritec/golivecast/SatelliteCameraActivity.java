/*
 * Shows a camera preview on a TextureView and streams it through a TL_INetCastSender. When the
 * view's surface becomes available, setReady releases any earlier sender and renderer. It then
 * builds a SatelliteRender on that surface, runs it on its own thread, and creates a sender whose
 * frame size follows the display rotation. The sender's OnConnected and OnDisconnected callbacks
 * start or stop capture into the sender's video encoder, lock or unlock the screen orientation,
 * and close or reopen the waiting fragment. onPause releases the sender and renderer, and a
 * display listener reapplies the preview transform after the rotation changes.
 */
package com.solritec.golivecast;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solritec.golivecast.camera.CameraObject;
import com.solritec.golivecast.fragment.satellitecamera.SatelliteCameraWaitingFragment;
import com.solritec.golivecast.fragment.satellitecamera.SatelliteMicSetting;
import com.solritec.golivecast.videopipeline.SatelliteRender;

import sg.quavatra.tl_inetcastlibrary.ITL_INetCastSenderCallback;
import sg.quavatra.tl_inetcastlibrary.TL_INetCastSender;
import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastAudioEncoder;

public class  SatelliteCameraActivity extends AppCompatActivity implements ITL_INetCastSenderCallback {
    private final String LOG_TAG = "SatelliteCameraActivity";

    /**
     * Static reference to the most recently created instance, set in onCreate; onDestroy does not
     * clear it.
     */
    public static SatelliteCameraActivity gSatelliteCameraActivity;

    /**
     * Flash toggle state flipped by the light button; onPause resets it to false because the
     * renderer and its camera are released there.
     */
    private boolean mFlashStatus;

    /**
     * Last known display rotation as a Surface.ROTATION_* value, shared by setReady (frame size),
     * the ConfigureTextureView calls and OnConnected (which orientation to lock); written by
     * onCreate, the display listener and ChangeCameraPose.
     */
    private static int gDefaultDisplayRotation;

    private TL_INetCastSender   mSender;
    private SatelliteRender mMyGLRender;
    /**
     * Thread that runs mMyGLRender as its Runnable; replaced each time setReady builds a new
     * renderer.
     */
    private Thread        mMyRenderThread;

    private DisplayManager.DisplayListener    mDisplayListener;
    private TextureView                mTextureView;

    private ImageButton     mInOutCameraButton;
    private ImageButton mLightButton;
    private ImageButton mMicButton;
    private ImageButton mPoseChangeButton;

    /**
     * Request code that onActivityResult matches to re-enable the setup button.
     */
    private final static int REQUEST_SATELLITESETTING_ACTIVITY = 10;
    private Button mSetupButton;
    private Fragment mCurrentPopupFragment;
    /**
     * Button id of the popup currently shown, so that a second click on the same button closes the
     * popup instead of reopening it.
     */
    private int mCurrentPopupFragmentResourceID;

    /**
     * The listener is built here but only takes effect once onCreate registers it with the
     * DisplayManager.
     */
    public SatelliteCameraActivity(){
        mDisplayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // A change is handled one second later and only if the rotation really differs, so
                // display changes that leave the rotation as it was cause no work.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The window manager or its default display may be unavailable by the time
                        // the delayed task runs, so the task then does nothing.
                        if (getWindowManager() == null) {
                            return;
                        }
                        if (getWindowManager().getDefaultDisplay() == null) {
                            return;
                        }
                        int steadyRotation = getWindowManager().getDefaultDisplay().getRotation();
                        if(steadyRotation != gDefaultDisplayRotation) {
                            gDefaultDisplayRotation = steadyRotation;
                            if(mMyGLRender != null) {
                                // The renderer is given the new rotation first, then the view
                                // matrix is rebuilt from the same rotation and the current view
                                // size.
                                mMyGLRender.ConfigureTransform(gDefaultDisplayRotation, mTextureView.getWidth(), mTextureView.getHeight());
                            }
                            ConfigureTextureView(steadyRotation, mTextureView.getWidth(), mTextureView.getHeight());
                        }
                    }
                }, 1000);
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_satellite_camera);

        SatelliteCameraActivity.gSatelliteCameraActivity = this;

        // Resets the static CameraObject.gFrontCamera flag to false each time the activity is
        // created.
        CameraObject.gFrontCamera = false;
        // The screen starts unlocked, following the sensor; OnConnected locks it and
        // OnDisconnected unlocks it again.
        mFixedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        setRequestedOrientation(mFixedOrientation);

        ///////////////////　hide navigation bar and status bar
        hideSystemUI();

        View decorView = getWindow().getDecorView();

        ///////////////////// Setting Button
        mSetupButton = findViewById(R.id.satellitesetting_button);
        mSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until onActivityResult sees REQUEST_SATELLITESETTING_ACTIVITY, so
                // repeated taps cannot launch the setup screen twice.
                mSetupButton.setEnabled(false);

                Intent intent = new Intent(getApplication(), SatelliteSetupActivity.class);

                startActivityForResult(intent, REQUEST_SATELLITESETTING_ACTIVITY);
            }
        });

        ///////////////////// Pose Change
        mPoseChangeButton = findViewById(R.id.satellite_portland_imageButton);
        mPoseChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ///////////////////// Mic
        mMicButton = findViewById(R.id.satellite_mic_imageButton);
        mMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSetting(R.id.satellite_mic_imageButton);
            }
        });
        // Sets the mic icon from the current gain before the user touches anything.
        UpdateMicImageButton();

        ///////////////////// Camera in/out
        mInOutCameraButton = findViewById(R.id.satellite_inout_imageButton);
        mInOutCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ///////////////////// camera flash
        mLightButton = findViewById(R.id.cameraflash_imageButton);
        mLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored state and then applies it to the renderer's current camera.
                CameraObject camera = mMyGLRender.GetCameraObject();
                mFlashStatus = !mFlashStatus;
                if (mFlashStatus){
                    camera.turnOnFlashLight();
                }
                else{
                    camera.turnOffFlashLight();
                }
            }
        });

        PackageManager pm = getApplicationContext().getPackageManager();
        Boolean isFlashAvailable = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // The flash button stays usable only on devices that report a camera flash.
        mLightButton.setEnabled(isFlashAvailable);

        DisplayManager dm = (DisplayManager) getSystemService (Context.DISPLAY_SERVICE);
        // With a null handler, display callbacks arrive on the calling thread's looper, here the
        // main thread, which is where the delayed Handler in the listener posts.
        dm.registerDisplayListener(mDisplayListener, null);
        mTextureView = decorView.findViewById(R.id.satellitecamera_textureView);

        // Seeds the rotation before any surface callback or setReady reads it.
        gDefaultDisplayRotation = getWindowManager().getDefaultDisplay().getRotation();
        // The waiting fragment stays until OnConnected closes it.
        OpenWaitingFragment();

    }

    private SatelliteCameraWaitingFragment mWaitingFragment;
    private void OpenWaitingFragment(){
        // Guard that makes repeated calls harmless; onCreate and onResume both call this.
        if(mWaitingFragment != null) return;

        mWaitingFragment = new SatelliteCameraWaitingFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft= fm.beginTransaction();
        ft.replace(R.id.child_fragment, mWaitingFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void CloseWaitingFrament(){
        if(mWaitingFragment == null) return;
        // commitAllowingStateLoss lets the removal go ahead even if the activity state has already
        // been saved, since OnConnected triggers it asynchronously through runOnUiThread.
        getSupportFragmentManager().beginTransaction().remove(mWaitingFragment).commitAllowingStateLoss();
        mWaitingFragment = null;
    }


    // Called at the start of the visible lifetime.
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {

        // Unregisters the listener registered in onCreate; nulling it keeps this from running
        // twice.
        if (mDisplayListener != null) {
            DisplayManager dm = (DisplayManager) getSystemService (Context.DISPLAY_SERVICE);
            dm.unregisterDisplayListener(mDisplayListener);
            mDisplayListener = null;
        }

        super.onDestroy();
    }

    private boolean  mPaused;

    @Override
    public void onPause() {
        // Tears down the streaming pipeline before the keep-screen-on flag is cleared and the
        // superclass pauses.
        onPause_Custom();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    private void onPause_Custom() {
        // The sender is released first, then the texture listener is detached so that no surface
        // callback rebuilds the pipeline while paused, and only then is the renderer released.
        if(mSender!=null) {
            mSender.release();
            mSender = null;
        }

        if(mTextureView != null){
            mTextureView.setSurfaceTextureListener(null);
        }

        if(mMyGLRender != null){
            mMyGLRender.release();
            mMyGLRender = null;
        }

        mFlashStatus = false;
        // Read by OnDisconnected to decide whether to reopen the waiting fragment.
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUI();
        onResume_Custom();
    }

    private void onResume_Custom() {
        if(mTextureView != null)
        {
            // If the surface already exists, the listener would not be told again, so its
            // available callback is called directly to rebuild the sender and renderer; otherwise
            // the listener attached below runs setReady once the surface arrives.
            if(mTextureView.isAvailable()){
                mTextureListener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
            mTextureView.setSurfaceTextureListener(mTextureListener);
        }

        // OnConnected may have closed the waiting fragment, so it is shown again until the rebuilt
        // sender connects.
        OpenWaitingFragment();
    }

    private int mFixedOrientation;

    /**
     * Locks the screen to the current rotation: ROTATION_90 gives LANDSCAPE, ROTATION_270 gives
     * REVERSE_LANDSCAPE, and ROTATION_0 or ROTATION_180 give PORTRAIT. For example, a device at
     * ROTATION_270 while the orientation follows the sensor requests REVERSE_LANDSCAPE and stores
     * ROTATION_270; a second call in that pose returns early.
     */
    public void ChangeCameraPose(){
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int fixedOrientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if(rotation == Surface.ROTATION_90)
            fixedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if(rotation == Surface.ROTATION_270)
            fixedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

        if(mFixedOrientation== fixedOrientation) return;
        mFixedOrientation= fixedOrientation;

        gDefaultDisplayRotation = rotation;
        setRequestedOrientation(fixedOrientation);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case REQUEST_SATELLITESETTING_ACTIVITY:
                // Re-enabled whatever resultCode the setup screen returns.
                mSetupButton.setEnabled(true);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Toggles popups by button id. A first mic click shows SatelliteMicSetting; a second mic click
     * removes it and returns. Any other id removes the current popup and records the id, but only
     * the mic id creates a new fragment, so other ids show nothing.
     */
    public void ShowSetting(int resourceID){
        if(mCurrentPopupFragment != null){
            getSupportFragmentManager().beginTransaction().remove(mCurrentPopupFragment).commit();
            mCurrentPopupFragment = null;
            if(mCurrentPopupFragmentResourceID == resourceID) {
                return;
            }
        }

        if(resourceID == R.id.satellite_mic_imageButton){
            mCurrentPopupFragment = new SatelliteMicSetting(this);
        }
        mCurrentPopupFragmentResourceID = resourceID;

        if(mCurrentPopupFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragmentContainer, mCurrentPopupFragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Requests sticky immersive full-screen mode with the layout extending under the hidden bars;
     * onCreate and onResume both call it.
     */
    public void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });
    }

    /**
     * Builds a matrix that fills the view with the camera frame while keeping its aspect ratio,
     * cropping the overflow, and does nothing until the renderer can report a camera resolution.
     */
    public void ConfigureTextureView(int dispRotation, int vw, int vh){
        if(mTextureView == null) return;
        if(mMyGLRender == null) return;

        android.util.Size size =  mMyGLRender.GetCameraResolution();
        if(size == null) return;

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, vw, vh);
        RectF camRect;

        // ROTATION_0 and ROTATION_180 treat the camera frame as portrait by swapping its width and
        // height; ROTATION_90 and ROTATION_270 keep the sensor's landscape shape.
        if(dispRotation == Surface.ROTATION_0 || dispRotation == Surface.ROTATION_180) {
            camRect = new RectF(0, 0, size.getHeight(), size.getWidth());
        } else{
            camRect = new RectF(0, 0, size.getWidth(), size.getHeight());
        }

        float vCX = viewRect.centerX();
        float vCY = viewRect.centerY();
        float scale;
        if (dispRotation== Surface.ROTATION_90 || dispRotation== Surface.ROTATION_270)
        {
            // Picks the larger of the two view/camera ratios so that the frame covers the whole
            // view; the ratio pairs are swapped for portrait rotations to match the swapped
            // camRect.
            scale = Math.max(
                    (float) vh / size.getHeight(),
                    (float) vw / size.getWidth());
        }
        else
        {
            scale = Math.max(
                    (float) vh / size.getWidth(),
                    (float) vw / size.getHeight());

        }

        float cCX = camRect.centerX();
        float cCY = camRect.centerY();
        float dx = vCX-cCX;
        float dy = vCY-cCY;

        camRect.offset(dx, dy);

        // The rectangle mapping first squeezes the view to the centred camera rectangle, and
        // postScale then enlarges it about the view centre. For example, a 1280x720 camera in a
        // 1080x2400 view at ROTATION_0 gives x 720/1080 and y 1280/2400, both then multiplied by
        // 1.875, for net scales of 1.25 and 1.0: 1350x2400 shown, the same 0.5625 aspect as
        // 720x1280, with the sides cropped.
        matrix.setRectToRect(viewRect, camRect, Matrix.ScaleToFit.FILL);
        matrix.postScale(scale, scale, vCX, vCY);
        mTextureView.setTransform(matrix);
    }

    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            setReady(surface);
            ConfigureTextureView(gDefaultDisplayRotation, mTextureView.getWidth(), mTextureView.getHeight());
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
            // A size change also rebuilds the pipeline, because the renderer is bound to the
            // surface at construction.
            setReady(surface);
            ConfigureTextureView(gDefaultDisplayRotation, mTextureView.getWidth(), mTextureView.getHeight());
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true tells the TextureView to release the SurfaceTexture itself once the
            // renderer using it has been released.
            if(mMyGLRender != null){
                mMyGLRender.release();
                mMyGLRender = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    public void OnConnected() {
        // Uses the same rotation-to-orientation mapping as ChangeCameraPose, with every value
        // other than 90 and 270 treated as portrait.
        switch(gDefaultDisplayRotation){
            case Surface.ROTATION_90:
                mFixedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                mFixedOrientation= ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                mFixedOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        OpeningActivity.SetSatelliteCameraQuality();
        // UI and fragment work is posted with runOnUiThread, so the callback can arrive on any
        // thread; capture starts feeding the sender's video encoder only once a connection exists.
        runOnUiThread(new Runnable(){
            public void run() {
                CloseWaitingFrament();
                if(mMyGLRender != null) {
                    mMyGLRender.StartCapture(mSender.GetVideoEncoder());
                }
                setRequestedOrientation(mFixedOrientation);
            }
        });
    }

    @Override
    public void OnDisconnected() {
        // Unlocks the orientation so that the device can rotate freely while waiting for a new
        // connection.
        mFixedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        runOnUiThread(new Runnable(){
            public void run() {
                if(mMyGLRender != null) {
                    mMyGLRender.StopCapture();
                }
                setRequestedOrientation(mFixedOrientation);

                // While paused the fragment is not opened here, because onResume_Custom opens it
                // on return.
                if(!mPaused) {
                    OpenWaitingFragment();
                }
            }
        });
    }

    public void UpdateMicImageButton(){
        // A gain of zero or less shows the muted icon; any positive gain shows the active one.
        if (TL_INetCastAudioEncoder.gAudioRecordGain <= 0) {
            mMicButton.setImageResource(R.drawable.mic_mute);
        } else {
            mMicButton.setImageResource(R.drawable.mic_effects);
        }
    }

    protected void setReady(SurfaceTexture surface) {

        // Releases the sender before the renderer, the same order as onPause_Custom.
        if (mSender != null) {
            mSender.release();
            mSender = null;
        }

        if (mMyGLRender != null) {
            mMyGLRender.release();
            mMyGLRender = null;
        }

        if (mMyRenderThread != null) {
            // Only the reference is dropped; the old thread is neither joined nor interrupted
            // here.
            mMyRenderThread = null;
        }

        // The renderer always works at 1280x720 and opens the camera for the current display
        // rotation.
        mMyGLRender = new SatelliteRender(surface, 1280, 720);
        mMyGLRender.OpenCamera(this, gDefaultDisplayRotation);

        mMyRenderThread = new Thread(mMyGLRender, "Videopipeline");
        mMyRenderThread.start();

        int frameWidth, frameHeight;
        // The sender's frame size swaps with rotation: ROTATION_0, ROTATION_180 and any unknown
        // value give portrait 720x1280, while ROTATION_90 and ROTATION_270 give landscape
        // 1280x720.
        switch (gDefaultDisplayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                frameWidth = 720;
                frameHeight = 1280;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                frameWidth = 1280;
                frameHeight = 720;
                break;
            default:
                frameWidth = 720;
                frameHeight = 1280;
                break;
        }

        // Bit rate and frame rate come from BroadcastActivity's static fields. The callback is set
        // before Setup so that connection events reach this activity, and the device is named as
        // manufacturer and model joined by a space.
        mSender = new TL_INetCastSender();
        mSender.SetBitRate(BroadcastActivity.gSatelliteCameraBitRate);
        mSender.SetFrameRate(BroadcastActivity.gSatelliteCameraFrameRate);
        mSender.SetCallback(this);
        mSender.Setup(this, Build.MANUFACTURER + " " + Build.MODEL, frameWidth, frameHeight);
    }
}
