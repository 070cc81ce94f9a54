/*
 * Stores one telop's title, text, alignment, font size, color, background flag and image, and
 * saves or loads it as a single Java-serialized file. The image travels as PNG bytes: Save packs
 * mBitmap into mBitmapSerialize before writing and clears the bytes afterwards, and Load decodes
 * them back into mBitmap after reading. mFile is transient and is set by the caller after Load.
 */
package com.solritec.golivecast.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.common.GoLivecastCommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TelopListItem implements Serializable  {
    public transient File mFile;
    public String mTitle;
    public String mTelopText;
    public int    mTextHLayoutType;
    public int    mTextVLayoutType;
    public float  mTextFontSize;
    public int    mTextColor;
    public boolean mTextBGMode;
    /**
     * Bitmap is not Serializable, so this field is transient and its pixels go through
     * mBitmapSerialize instead.
     */
    public transient Bitmap mBitmap;

    private byte[] mBitmapSerialize;

    public TelopListItem(){
        mTitle = "";
        mTelopText = "";
        mTextHLayoutType = 1;
        mTextVLayoutType = 1;
        mTextFontSize = 20.0f;
        mTextColor = Color.WHITE;
        mTextBGMode = false;
    }
    public void release(){
        if(mBitmap != null){mBitmap.recycle(); mBitmap = null;}
    }

    private void SetBitmap(Bitmap bitmap){
        // The identity check keeps the bitmap being assigned from being recycled. Otherwise the
        // old bitmap is recycled before it is replaced.
        if(mBitmap == bitmap)return;
        if(mBitmap != null){
            mBitmap.recycle();
        }
        mBitmap = bitmap;
    }

    /**
     * Needs mBitmap to be set. PNG is lossless, so the quality value 100 is ignored.
     */
    private void serializeBitmap(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        mBitmapSerialize = baos.toByteArray();
    }

    private void deserializeBitmap(){
        if(mBitmapSerialize != null){
            SetBitmap(BitmapFactory.decodeByteArray(mBitmapSerialize, 0, mBitmapSerialize.length));
            // The bytes are dropped once decoded so the item does not hold both copies.
            mBitmapSerialize = null;
        }
    }

    /**
     * Copies the telop file into the publish directory under the same name, creating that
     * directory if needed. Copy errors are only printed.
     */
    public static void CopyToPublicFolder(Context context,String telopFilePath){
        File file = new File(telopFilePath);
        String fileName = file.getName();

        File publishDir = OpeningActivity.gOpeningActivity.GetPublishDir();
        if(!publishDir.exists())publishDir.mkdirs();
        String  telopPath = publishDir.getPath();
        String newTelopPath = telopPath + "/" + fileName;
        File newTelopFile = new File(newTelopPath);

        try {
            GoLivecastCommon.CopyFile(context, newTelopFile, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write errors are only printed and the caller gets no signal. The PNG bytes are cleared after
     * every attempt, including failed ones.
     */
    public static void Save(Context context,String telopFilePath,TelopListItem item) {
        item.serializeBitmap();

        try(FileOutputStream fos = new FileOutputStream(new File(telopFilePath))){
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(item);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        item.mBitmapSerialize = null;
    }

    /**
     * Returns null when reading or class resolution fails. SearchTelopFolder treats that null as a
     * file to delete.
     */
    public static TelopListItem Load(Context context,String telopFilePath){
        TelopListItem item = null;

        try(FileInputStream fis =  new FileInputStream(new File(telopFilePath))){
            ObjectInputStream ois = new ObjectInputStream(fis);
            item = (TelopListItem)ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if(item != null){
            item.deserializeBitmap();
        }

        return item;
    }

}
