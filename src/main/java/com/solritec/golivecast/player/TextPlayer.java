/*
 * Keeps a GL texture in step with the target item's telop bitmap. Render uploads the bitmap only
 * when a different Bitmap object appears and then fits the quad to its size with setCanvasSize.
 * Alignment and drawing are applied on every frame. Static helpers build a pad thumbnail from an
 * item and capture a View as a bitmap, independent of any player instance.
 */
package com.solritec.golivecast.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;
import android.view.View;

import com.solritec.golivecast.datas.GoLiveMediaItem;

/**
 * Draws one telop pad: the item's telop image at its own size, placed by its alignment, while the
 * item is shown. Render runs on the GL thread.
 */
public class TextPlayer extends BasePlayer {
    private static final int THUMBNAIL_SIZE = 200;

    private GoLiveMediaItem mTargetMediaItem;
    /**
     * The bitmap last uploaded, compared by identity. Redrawing into the same Bitmap object does
     * not trigger a new upload.
     */
    private Bitmap mLoadedImage;
    private int mTexture;
    private Size mCanvas;

    public TextPlayer() {
        super();
    }

    @Override
    public void Setup() {
        super.Setup();
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        mTexture = tex[0];
    }

    public void SetCanvasSize(int width, int height) {
        mCanvas = new Size(width, height);
        // Clearing the loaded image makes the next Render upload again and refit the quad to the
        // new canvas.
        mLoadedImage = null;
    }

    /**
     * The pad item this player shows; drawn while it is shown.
     */
    public void SetTargetMediaItem(GoLiveMediaItem item) {
        mTargetMediaItem = item;
    }

    public void Render() {
        GoLiveMediaItem item = mTargetMediaItem;
        if (item == null || !item.isShown() || mCanvas == null) return;
        Bitmap image = item.GetTelopImage();
        // A recycled bitmap cannot be uploaded, so nothing is drawn until the item holds a live
        // image.
        if (image == null || image.isRecycled()) return;
        if (image != mLoadedImage) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            mLoadedImage = image;
            // The quad is sized from the image's own pixel size. For example, a 600x80 telop keeps
            // those proportions on any canvas.
            setCanvasSize(mCanvas, new Size(image.getWidth(), image.getHeight()), 0);
        }
        setTelopLayoutType(item.GetTelopHAlign(), item.GetTelopVAlign());
        drawFrame(mTexture);
    }

    @Override
    public void release() {
        if (mTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
            mTexture = 0;
        }
        mLoadedImage = null;
        super.release();
    }

    /**
     * The telop image fitted into a pad thumbnail, or its text drawn in its colour when it has no
     * image yet.
     */
    public static Bitmap MakeThumbnail(GoLiveMediaItem item) {
        Bitmap image = item.GetTelopImage();
        if (image != null && !image.isRecycled()) {
            // A copy is fitted because FitBitmap recycles its argument when it scales down, and
            // the item's own image must survive. For example, an 800x100 telop becomes a 200x25
            // thumbnail.
            return PictureAllocater.FitBitmap(image.copy(Bitmap.Config.ARGB_8888, false), THUMBNAIL_SIZE);
        }
        // Without an image, the thumbnail is a 200x100 bitmap with the text drawn at size 25 and
        // its baseline at y 50.
        Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(item.GetTelopColor());
        paint.setTextSize(THUMBNAIL_SIZE / 8.0f);
        canvas.drawText(item.GetTelopText(), 4, THUMBNAIL_SIZE / 4.0f, paint);
        return bitmap;
    }

    /**
     * What the view shows, as a bitmap of its size (at least 1x1).
     */
    public static Bitmap CaptureView(View view) {
        int w = view.getWidth(), h = view.getHeight();
        // A view that has not been laid out yet is measured without constraints and laid out at
        // its natural size, so it has something to draw.
        if (w <= 0 || h <= 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            w = view.getMeasuredWidth();
            h = view.getMeasuredHeight();
            view.layout(0, 0, w, h);
        }
        // Bitmap.createBitmap rejects a zero width or height, hence the 1x1 minimum.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        // The bitmap starts transparent, so areas the view does not paint stay see-through.
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
