/*
 * Plain holder of a title, File and Uri, all null until assigned; release does nothing.
 */
package com.solritec.golivecast.listitem;

import android.net.Uri;

import java.io.File;

public class MusicListItem {
    public String mTitle;
    public File mFile;
    public Uri mUri;
    public MusicListItem(){
        mTitle = null;
        mFile = null;
        mUri = null;
    }
    public void release(){}

}
