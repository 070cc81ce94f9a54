/*
 * Copies data into files: CopyResourceMedia and CopyFile open a raw resource or a file and hand it
 * to CopyStream, which writes it into dest in 64 KB chunks. Each method closes the stream it
 * opened, even when the copy throws.
 */
package com.solritec.golivecast.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers shared by the screens.
 */
public class GoLivecastCommon {
    /**
     * Copies a raw resource into dest, replacing it.
     */
    public static void CopyResourceMedia(Context context, File dest, int rawId) throws IOException {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            // The resource stream is closed here by the caller, not by CopyStream.
            CopyStream(in, dest);
        } finally {
            in.close();
        }
    }

    public static void CopyFile(Context context, File dest, File src) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            CopyStream(in, dest);
        } finally {
            in.close();
        }
    }

    public static void CopyStream(InputStream in, File dest) throws IOException {
        // Opening dest this way truncates any existing file, so the copy replaces its old content.
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[64 * 1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }
}
