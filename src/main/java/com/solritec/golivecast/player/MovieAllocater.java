/*
 * Builds a movie pad's thumbnail from the frame at time zero, or the sync frame before it, scaled
 * by PictureAllocater.FitBitmap to at most 200 pixels on its longer side.
 */
package com.solritec.golivecast.player;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Makes a pad thumbnail from a movie's first frame.
 */
public class MovieAllocater {
    private static final int THUMBNAIL_SIZE = 200;

    public static Bitmap MakeThumbnail(Uri uri) {
        if (uri == null) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the URI's path is passed, so it is read as a file path.
            retriever.setDataSource(uri.getPath());
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            return PictureAllocater.FitBitmap(bitmap, THUMBNAIL_SIZE);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
