/*
 * Runs a full-screen editor for a caption ("telop") on a live camera preview and saves the result
 * onto a media item and into a list-item file. SetOwner and SetTargetMediaItem must be called
 * before the view is created, because onViewCreated fills the editor from the fields they set.
 * Button, seek bar and palette changes update local fields and restyle the EditText. The preview
 * is drawn by GLRender through the onExtDraw callback into an EGL surface on the TextureView,
 * guarded by a lock. The Done button copies the fields back, captures the EditText as a bitmap,
 * saves it and notifies the owner.
 */
package com.solritec.golivecast.fragment.telop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.listitem.TelopListItem;
import com.solritec.golivecast.player.CameraPlayer;
import com.solritec.golivecast.player.TextPlayer;
import com.solritec.golivecast.videopipeline.GLRender;
import com.solritec.golivecast.videopipeline.IGLRenderCallback;
import com.solritec.golivecast.view.DetectableSoftKeyLayout;
import com.solritec.golivecast.view.TelopColorPaletteButton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import sg.quavatra.tl_gleslibrary.TL_EglWindowSurface;

public class TelopLayoutFragment extends Fragment implements IGLRenderCallback {
    private TelopSettingFragment mOwner;

    /**
     * Besides storing the owner, fixes the canvas size that onExtDraw later passes to the preview
     * CameraPlayer.
     */
    public void SetOwner(TelopSettingFragment owner) {
        mOwner = owner;
        mRecordWidth = 1280;
        mRecordHeight = 720;
    }

    private File mTargetTemplateFile;
    private GoLiveMediaItem mTargetMediaItem;
    /**
     * Copies every caption setting out of the item into local fields; edits change only these
     * copies until FinishProcedure writes them back, so leaving without Done leaves the item
     * untouched.
     */
    public void SetTargetMediaItem(GoLiveMediaItem item, File templatefile) {
        mTargetMediaItem = item;
        mTargetTemplateFile = templatefile;
        mTelopText = mTargetMediaItem.GetTelopText();
        mFontSize = mTargetMediaItem.GetTelopFontSize();
        mFontColor = mTargetMediaItem.GetTelopColor();
        mBGMode = mTargetMediaItem.IsTelopBGMode();
        mHAlignType = mTargetMediaItem.GetTelopHAlign();
        mVAlignType = mTargetMediaItem.GetTelopVAlign();
    }

    private int mRecordWidth;
    private int mRecordHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private SurfaceTexture mSurfaceTexture;
    private TL_EglWindowSurface mWindowSurfaceForPreview;
    private CameraPlayer mCameraRender;

    private DetectableSoftKeyLayout mTopLayouter;
    private TextureView mTextureView;
    private EditText mTelopTextView;

    private SeekBar mTelopFontSizeBar;

    private Button mHAlignButton;
    private Button mVAlignButton;

    private Button mTelopBGModeButton;
    private Button mDoneButton;
    private LinearLayout mPaletteLayout;

    private String mTelopText;
    private float mFontSize;
    private int mFontColor;
    private boolean mBGMode;
    private int mHAlignType;
    private int mVAlignType;

    public TelopLayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_telop_layout, container, false);
    }

    /**
     * Nine colours, each turned into one palette button in onViewCreated; the high byte of each
     * entry is zero.
     */
    private static int[] PresetColors = {
            0x00FFFFFF,
            0x00000000,
            0x003897F0,
            0x0070C050,
            0x00FDCB5C,
            0x00FD8D32,
            0x00EA9198,
            0x00D10849,
            0x00A307BA
    };

    /**
     * Wires the views to the fields loaded by SetTargetMediaItem, builds the palette, then applies
     * background, colour and alignment once so the screen matches the stored settings before any
     * input.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTopLayouter = view.findViewById(R.id.telop_layout_toplayouter);
        // The layout holds this fragment as its owner; OnNotify_Softkeyboard is the matching
        // handler for keyboard open and close.
        mTopLayouter.mOwner = this;
        mTextureView = view.findViewById(R.id.telop_layout_textureView);

        mTelopTextView = view.findViewById(R.id.telop_editText);
        mTelopTextView.setText(mTelopText);
        mTelopTextView.setTextSize(mFontSize);
        mTelopTextView.setTextColor(mFontColor);

        mTelopFontSizeBar = view.findViewById(R.id.telop_size_seekBar);
        mTelopFontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar counts from a minimum size of 10, so progress 0 gives size 10 and
                // progress 14 gives size 24.
                mFontSize = progress + 10;
                mTelopTextView.setTextSize(mFontSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Inverse of the listener mapping: a stored size of 24.0 sets progress 14. The listener is
        // attached first, so a change here also runs onProgressChanged.
        mTelopFontSizeBar.setProgress((int)mFontSize - 10);

        mHAlignButton = view.findViewById(R.id.telop_halign_button);
        mHAlignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through 0, 1, 2 and back to 0; UpdateHAlign reads 0 as centre, 1 as left
                // and 2 as right.
                ++mHAlignType;
                if(mHAlignType >= 3) mHAlignType = 0;
                UpdateHAlign();
            }
        });

        mVAlignButton = view.findViewById(R.id.telop_valign_button);
        mVAlignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 0, 1, 2 cycle; UpdateVAlign reads 0 as centre, 1 as top and 2 as bottom.
                ++mVAlignType;
                if(mVAlignType >= 3) mVAlignType = 0;
                UpdateVAlign();
            }
        });

        mTelopBGModeButton = view.findViewById(R.id.telop_bg_button);
        mTelopBGModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBGMode = !mBGMode;
                UpdateBGButton();
            }
        });

        mDoneButton = view.findViewById(R.id.teloplayout_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before saving so the screen is out of the edit state
                // before the owner is notified.
                InputMethodManager imm = (InputMethodManager) BroadcastActivity.gBroadcastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                FinishProcedure();
            }
        });

        mPaletteLayout = view.findViewById(R.id.telop_palette_layout);

        // Each colour adds a 100x100 px button followed by a 30x1 px spacer, so nine colours add
        // eighteen children to the palette row.
        for(int i = 0; i < PresetColors.length; ++i) {
            int colorValue = PresetColors[i];
            TelopColorPaletteButton colorbutton = new TelopColorPaletteButton(BroadcastActivity.gBroadcastActivity);
            colorbutton.SetOwner(this);
            colorbutton.SetColor(colorValue);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
            mPaletteLayout.addView(colorbutton, lp);

            Space spacer = new Space(BroadcastActivity.gBroadcastActivity);
            lp = new LinearLayout.LayoutParams(30, 1);
            mPaletteLayout.addView(spacer, lp);
        }

        // Consume clicks on the background view
        view.findViewById(R.id.teloplayout_bgview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        UpdateBGButton();

        UpdateHAlign();
        UpdateVAlign();

        //Hide navigation bar
        int uiOption =  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Only the navigation bar is hidden here; the fuller immersive flags are applied in
        // OnNotify_Softkeyboard once the keyboard closes.
        BroadcastActivity.gBroadcastActivity.getWindow().getDecorView().setSystemUiVisibility(uiOption);
    }

    /**
     * Writes the edited settings back to the media item, then builds a TelopListItem with the same
     * values and a captured bitmap and saves it. The owner is notified after the try block,
     * whether or not saving succeeded.
     */
    private void FinishProcedure() {
        // Hides the caret before CaptureView below so it is not drawn into the saved bitmap.
        mTelopTextView.setCursorVisible(false);
        String text = mTelopTextView.getText().toString();
        mTargetMediaItem.SetTelopText(text);
        mTargetMediaItem.SetTelopFontSize(mFontSize);
        mTargetMediaItem.SetTelopColor(mFontColor);
        mTargetMediaItem.SetTelopBGMode(mBGMode);
        mTargetMediaItem.SetTelopHAlign(mHAlignType);
        mTargetMediaItem.SetTelopVAlign(mVAlignType);
        TelopListItem listItem = null;
        try {
            listItem = new TelopListItem();

            File savefile = mTargetTemplateFile;
            // Editing a new caption has no template file, so a fresh "data*.dat" file is made in
            // the caption directory; an existing template is overwritten in place.
            if (savefile == null) {
                savefile = File.createTempFile("data", ".dat", OpeningActivity.gOpeningActivity.GetTelopDir());
            }

            listItem.mBitmap = TextPlayer.CaptureView(mTelopTextView);
            // The media item gets its own copy, so it does not share the bitmap that
            // listItem.release() is called on in finally.
            Bitmap savebmp = listItem.mBitmap.copy(listItem.mBitmap.getConfig(), listItem.mBitmap.isMutable());
            mTargetMediaItem.SetTelopImage(savebmp);
            // The title is the text with line breaks removed, so "Hello\nWorld" is listed as
            // "HelloWorld", while mTelopText keeps the break.
            listItem.mTitle = text.replace("\n", "");
            listItem.mTelopText = text;
            listItem.mTextColor = mFontColor;
            listItem.mTextFontSize = mFontSize;
            listItem.mTextHLayoutType = mHAlignType;
            listItem.mTextVLayoutType = mVAlignType;
            listItem.mTextBGMode = mBGMode;

            // The private file is written first and then copied to the public folder, so the copy
            // always reads the data just saved.
            TelopListItem.Save(OpeningActivity.gOpeningActivity, savefile.getAbsolutePath(), listItem);
            TelopListItem.CopyToPublicFolder(OpeningActivity.gOpeningActivity, savefile.getAbsolutePath());
        } catch(IOException e) {
        } finally {
            if (listItem != null) {
                listItem.release();
            }
        }

        mOwner.OnNotify_DoneLayoutSetting(this, mTargetMediaItem);
    }

    /**
     * In background mode the caption background drawable is tinted with the chosen colour by
     * MULTIPLY, and the text switches to black on white or white on any other colour so it stays
     * readable. Without background mode the background is cleared and the text itself takes the
     * colour.
     */
    private void UpdateTelopColor() {
        if(mBGMode) {
            mTelopTextView.getBackground().setColorFilter(mFontColor, PorterDuff.Mode.MULTIPLY);
            if(mFontColor == Color.WHITE) {
                mTelopTextView.setTextColor(Color.BLACK);
            } else {
                mTelopTextView.setTextColor(Color.WHITE);
            }
        } else {
            mTelopTextView.setBackgroundColor(Color.TRANSPARENT);
            mTelopTextView.setTextColor(mFontColor);
        }
    }

    /**
     * The sheet drawable is only set when turning background mode on; turning it off relies on
     * UpdateTelopColor clearing the background to transparent.
     */
    private void UpdateBGButton() {
        if(mBGMode) {
            mTelopBGModeButton.setBackgroundResource(R.drawable.telop_base_sheet_on);
            mTelopTextView.setBackgroundResource(R.drawable.telop_edit_corner);
        } else {
            mTelopBGModeButton.setBackgroundResource(R.drawable.telop_base_sheet_off);
        }

        UpdateTelopColor();
    }

    /**
     * Only the closing of the keyboard is acted on: the full set of immersive and fullscreen flags
     * is reapplied, since the flags set in onViewCreated hide only the navigation bar.
     */
    public void OnNotify_Softkeyboard(boolean opened) {
        if(!opened) {
            int uiOption =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            BroadcastActivity.gBroadcastActivity.getWindow().getDecorView().setSystemUiVisibility(uiOption);
        }
    }

    /**
     * Detaches from GLRender before releasing, so the renderer stops using the sub camera player
     * and stops calling onExtDraw before the surface and CameraPlayer they draw with are freed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(GLRender.gGLRender != null) {
            GLRender.gGLRender.SetSubCameraPlayer(null);
            GLRender.gGLRender.SetCallback(null);
        }

        GLRelease();

        if(mTextureView != null) mTextureView.setSurfaceTextureListener(null);
    }

    /**
     * When the TextureView already has a surface, the listener's available callback will not fire
     * again, so it is run by hand before the listener is set.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(mTextureView == null) {
            return;
        }
        if(mTextureView.isAvailable()) {
            mTextureListener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }
        mTextureView.setSurfaceTextureListener(mTextureListener);
    }

    /**
     * Stores the picked colour and restyles the caption at once; the stored value is what
     * FinishProcedure saves.
     */
    public void OnClicked_Palette(int colorvalue) {
        mFontColor = colorvalue;
        UpdateTelopColor();
    }

    /**
     * Rebuilds the caption's constraints against the TextureView from both alignment fields. The
     * paddings are in dp and converted to pixels, so at a density of 2.0 they become 80 px and 140
     * px. A centred axis is connected on both sides, and one-sided alignment clears the opposite
     * side so an old constraint does not pull the view back.
     */
    private void UpdateTextLayout() {
        final int PADDING_X = 40;
        final int PADDING_Y = 70;

        final Resources res = getResources();
        int paddingx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_X, res.getDisplayMetrics());
        int paddingy = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_Y, res.getDisplayMetrics());

        final ConstraintSet set = new ConstraintSet();
        set.clone(mTopLayouter);

        switch(mHAlignType) {
            case 1:
                //PARENT START
                set.connect(mTelopTextView.getId(), ConstraintSet.START, R.id.telop_layout_textureView, ConstraintSet.START, paddingx);
                set.clear(mTelopTextView.getId(), ConstraintSet.END);
                break;
            // Any value other than 0 or 1, which includes 2, pins the caption to the end side.
            default:
                //PARENT END
                set.connect(mTelopTextView.getId(), ConstraintSet.END, R.id.telop_layout_textureView, ConstraintSet.END, paddingx);
                set.clear(mTelopTextView.getId(), ConstraintSet.START);
                break;
            case 0:
                //CENTER
                set.connect(mTelopTextView.getId(), ConstraintSet.END, R.id.telop_layout_textureView, ConstraintSet.END, paddingx);
                set.connect(mTelopTextView.getId(), ConstraintSet.START, R.id.telop_layout_textureView, ConstraintSet.START, paddingx);
                break;
        }
        // Height wraps the text, so vertical centring between both connections moves the view
        // rather than stretching it.
        set.constrainHeight(mTelopTextView.getId(), ConstraintSet.WRAP_CONTENT);

        switch(mVAlignType) {
            case 1:
                //PARENT TOP
                set.connect(mTelopTextView.getId(), ConstraintSet.TOP, R.id.telop_layout_textureView, ConstraintSet.TOP, paddingy);
                set.clear(mTelopTextView.getId(), ConstraintSet.BOTTOM);
                break;
            case 2:
                //PARENT BOTTOM
                set.connect(mTelopTextView.getId(), ConstraintSet.BOTTOM, R.id.telop_layout_textureView, ConstraintSet.BOTTOM, paddingy);
                set.clear(mTelopTextView.getId(), ConstraintSet.TOP);
                break;
            default:
                //CENTER
                set.connect(mTelopTextView.getId(), ConstraintSet.BOTTOM, R.id.telop_layout_textureView, ConstraintSet.BOTTOM, paddingy);
                set.connect(mTelopTextView.getId(), ConstraintSet.TOP, R.id.telop_layout_textureView, ConstraintSet.TOP, paddingy);
                break;
        }

        set.applyTo(mTopLayouter);
    }
    /**
     * Value 0 and any value other than 1 or 2 show the centre icon, matching the centred case in
     * UpdateTextLayout for 0.
     */
    public void UpdateHAlign() {
        int resid;
        switch(mHAlignType) {
            default:
                resid = R.drawable.telop_h_align_center;
                break;
            case 1:
                resid = R.drawable.telop_h_align_left;
                break;
            case 2:
                resid = R.drawable.telop_h_align_right;
                break;
        }

        mHAlignButton.setBackgroundResource(resid);
        UpdateTextLayout();
    }

    /**
     * Value 0 and any value other than 1 or 2 show the centre icon; UpdateTextLayout likewise
     * centres all values other than 1 and 2.
     */
    public void UpdateVAlign() {
        int resid;
        switch(mVAlignType) {
            default:
                resid = R.drawable.telop_v_align_center;
                break;
            case 1:
                resid = R.drawable.telop_v_align_top;
                break;
            case 2:
                resid = R.drawable.telop_v_align_bottom;
                break;
        }

        mVAlignButton.setBackgroundResource(resid);
        UpdateTextLayout();
    }

    /**
     * This lock guards mWindowSurfaceForPreview and mCameraRender between GLRelease and onExtDraw.
     */
    private ReentrantLock mGLSurfaceLock = new ReentrantLock();
    /**
     * Called both from onPause and when the surface texture is destroyed; the null checks make a
     * second call do nothing.
     */
    private void GLRelease() {
        mGLSurfaceLock.lock();
        if (mWindowSurfaceForPreview != null) {
            mWindowSurfaceForPreview.release();
            mWindowSurfaceForPreview = null;
        }
        if (mCameraRender != null) {
            mCameraRender.release();
            mCameraRender = null;
        }
        mGLSurfaceLock.unlock();
    }

    /**
     * Registering as the GLRender callback is what makes onExtDraw start running, and it will draw
     * into the surface stored here.
     */
    protected void setReady(SurfaceTexture surface) {
        mSurfaceTexture = surface;
        GLRender.gGLRender.SetCallback(this);
    }

    /**
     * Maps the view rectangle onto a camera-sized rectangle centred in the view, then scales it up
     * by the larger of the two axis ratios so the preview fills the view and crops the overflow.
     * Example: a 1080x1920 view, a 1280x720 camera and rotation 0 give a 720x1280 rectangle offset
     * by (180, 320); the first mapping shrinks by 2/3 and both scales are 1.5, so the result fills
     * the view exactly.
     */
    public void ConfigureTextureView(int rotation, int width, int height) {
        if(mTextureView == null) return;
        if(GLRender.gGLRender == null) {
            return;
        }

        float scalex = 1.0f, scaley = 1.0f;
        Size size = GLRender.gGLRender.GetCameraResolution();
        if(size == null) return;

        Matrix matrix = new Matrix();
        RectF viewrect = new RectF(0.0f, 0.0f, width, height);
        RectF camerarect;
        // Surface.ROTATION_0 is 0, so this matches the first branch below: at the default rotation
        // the camera width and height are swapped.
        if(rotation == 0) {
            camerarect = new RectF(0.0f, 0.0f, size.getHeight(), size.getWidth());
        } else {
            camerarect = new RectF(0.0f, 0.0f, size.getWidth(), size.getHeight());
        }

        float cx = viewrect.centerX();
        float cy = viewrect.centerY();

        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            scalex = (float)height / (float)size.getWidth();
            scaley = (float)width / (float)size.getHeight();
        } else {
            scalex = (float)height / (float)size.getHeight();
            scaley = (float)width / (float)size.getWidth();
        }

        float maxscale = Math.max(scalex, scaley);
        // Centring the camera rectangle on the view centre keeps the later scale, which pivots on
        // the same point, symmetric.
        camerarect.offset(cx - camerarect.centerX(), cy - camerarect.centerY());
        matrix.setRectToRect(viewrect, camerarect, Matrix.ScaleToFit.FILL);

        matrix.postScale(maxscale, maxscale, cx, cy);
        mTextureView.setTransform(matrix);
    }

    @Override
    public void onExtDraw(boolean isLandscape) {
        mGLSurfaceLock.lock();

        // The window surface and CameraPlayer are created lazily on the first frame that can be
        // drawn, so all GL objects are made on GLRender's thread and context.
        if(mWindowSurfaceForPreview == null) {
            // The camera resolution is null until the camera is open; the frame is skipped.
            if(GLRender.gGLRender.GetCameraResolution() == null) {
                mGLSurfaceLock.unlock();
                return;
            }
            try {
                mWindowSurfaceForPreview = new TL_EglWindowSurface(GLRender.gGLRender.GetEglCore(), mSurfaceTexture);
            } catch(Exception e) {
                mWindowSurfaceForPreview = null;
                mGLSurfaceLock.unlock();
                return;
            }
            // The new surface is made current before SetupGL and AllocateTexture so their GL
            // objects belong to this context.
            mWindowSurfaceForPreview.makeCurrent();

            mSurfaceWidth = mWindowSurfaceForPreview.getWidth();
            mSurfaceHeight = mWindowSurfaceForPreview.getHeight();

            mCameraRender = new CameraPlayer();
            mCameraRender.SetupGL();
            mCameraRender.SetCanvasSize(mRecordWidth, mRecordHeight);
            Size csize = GLRender.gGLRender.GetCameraResolution();
            mCameraRender.SetCameraResolution(csize.getWidth(), csize.getHeight());
            mCameraRender.AllocateTexture();
            // The player is only handed to GLRender once fully set up; onPause hands back null to
            // detach it again.
            GLRender.gGLRender.SetSubCameraPlayer(mCameraRender);
            mCameraRender.RequestChangeCameraLayout(-1);
        }

        if(mWindowSurfaceForPreview != null) {
            int err = mWindowSurfaceForPreview.makeCurrent();
            // A non-zero result means the surface could not be made current, and the frame is
            // skipped without drawing or swapping.
            if (err == 0) {
                GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
                // The clear colour is fully transparent black, so areas the camera frame does not
                // cover stay transparent.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                mCameraRender.UpdateVertex(GLRender.gGLRender.GetCameraObject());

                int cameratex = mCameraRender.GetTexture();
                // A texture id of 0 means no camera texture exists yet; the frame is still cleared
                // and swapped.
                if (cameratex != 0) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    mCameraRender.drawFrame(cameratex, false);
                }

                mWindowSurfaceForPreview.swapBuffers();
            }
        }

        mGLSurfaceLock.unlock();
    }

    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Both callbacks use the display rotation saved by BroadcastActivity and the view's
            // own size rather than the width and height passed in.
            int rotation = BroadcastActivity.gDefaultDisplayRotation;
            setReady(surface);
            ConfigureTextureView(rotation, mTextureView.getWidth(), mTextureView.getHeight());
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            int rotation = BroadcastActivity.gDefaultDisplayRotation;
            setReady(surface);
            ConfigureTextureView(rotation, mTextureView.getWidth(), mTextureView.getHeight());
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true tells the TextureView that no more drawing will be done into this
            // SurfaceTexture, so it releases it itself.
            GLRelease();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
}
