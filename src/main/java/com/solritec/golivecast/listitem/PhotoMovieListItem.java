/*
 * Holds one photo or movie entry with its file, Uri, optional thumbnail freed by release, and
 * duration text.
 */
package com.solritec.golivecast.listitem;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class PhotoMovieListItem implements Comparable<PhotoMovieListItem> {

    public File mFile;
    public Uri  mUri;
    public boolean isMovie;
    public Bitmap mBitmap;
    public String mDuration;

    public PhotoMovieListItem(){
       isMovie = false;
    }
    public void release(){
        if(mBitmap != null){mBitmap.recycle(); mBitmap = null;}
    }
    /**
     * Names starting with gc006 compare as if prefixed with 000, which puts them before any name
     * whose first character sorts after '0'. Both items need mFile set.
     */
    public int compareTo(PhotoMovieListItem target){
        String targetName = target.mFile.getName();
        if(targetName.startsWith("gc006"))targetName = "000" + targetName;
        String fileName = this.mFile.getName();
        if(fileName.startsWith("gc006"))fileName = "000" + fileName;
        return fileName.compareTo(targetName);
    }

}
