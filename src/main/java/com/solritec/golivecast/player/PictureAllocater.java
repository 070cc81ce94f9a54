package com.solritec.golivecast.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads picture files as bitmaps no larger than a given side.
 */
public class PictureAllocater {
    private static final int THUMBNAIL_SIZE = 200;

    /**
     * The picture at uri scaled down to fit maxSide x maxSide, or null when it is not an image.
     * A file URI is read directly, so context may then be null.
     */
    public static Bitmap LoadBitmap(Context context, Uri uri, int maxSide) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            InputStream in = Open(context, uri);
            BitmapFactory.decodeStream(in, null, opt);
            in.close();
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;

            opt.inJustDecodeBounds = false;
            opt.inSampleSize = 1;
            while (maxSide > 0 && Math.max(opt.outWidth, opt.outHeight) / (opt.inSampleSize * 2) >= maxSide) opt.inSampleSize *= 2;
            in = Open(context, uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
            in.close();
            return FitBitmap(bitmap, maxSide);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static Bitmap MakeThumbnail(Uri uri) {
        if (uri == null) return null;
        return LoadBitmap(null, uri, THUMBNAIL_SIZE);
    }

    private static InputStream Open(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Scales bitmap down so its longer side is maxSide; smaller ones are returned as they are.
     */
    static Bitmap FitBitmap(Bitmap bitmap, int maxSide) {
        if (bitmap == null) return null;
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= maxSide) return bitmap;
        float scale = (float) maxSide / longSide;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }
}
