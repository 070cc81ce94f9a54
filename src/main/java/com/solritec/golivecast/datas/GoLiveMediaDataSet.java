/*
 * Holds a fixed set of six media slots and saves or loads them as one file using Java object
 * serialization. Save writes each slot's item as a separate object in slot order, and Load reads
 * six objects back in that same order, then rebuilds each item's bitmaps and URI. Save and Load
 * print errors instead of throwing them, and Load reports success as a boolean. After release the
 * set cannot be used again.
 */
package com.solritec.golivecast.datas;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GoLiveMediaDataSet {
	
	/**
	 * Every loop in this class hard-codes 6, so changing the slot count means changing each of
	 * those loops as well.
	 */
	private GoLiveMediaItem mMediaItems[] = new GoLiveMediaItem[6];
	
	public GoLiveMediaDataSet() {
		for (int ii = 0; ii < 6; ++ii) {
			mMediaItems[ii] = new GoLiveMediaItem();
		}
	}

	public void release()
	{
		for (int ii = 0; ii < 6; ++ii) {
			mMediaItems[ii].release();
			mMediaItems[ii] = null;
		}
		// After this, any other method on the set throws NullPointerException.
		mMediaItems = null;
	}
	
	public GoLiveMediaItem GetMediaItemAtIndex(int index)
	{
		return mMediaItems[index];
	}
	
	/**
	 * Exactly six objects are written, in slot order, and LoadFromStream depends on that count and
	 * order.
	 */
	public void SaveToStream(ObjectOutputStream outputStream) throws IOException {
		for (int ii = 0; ii < 6; ++ii) {
			mMediaItems[ii].Save(outputStream);
		}
	}
	
	public void Save(Context context, String fileName) {
		ObjectOutputStream outputStream = null;
		FileOutputStream fos = null;
		try {
			fos=new FileOutputStream(new File(fileName));
			outputStream=new ObjectOutputStream(fos);
			this.SaveToStream(outputStream);
			outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The file stream is closed on the error paths too; after outputStream.close() this
            // does nothing.
            if (fos != null) {
                try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
	}
	
	/**
	 * Slots are replaced one at a time, so an exception partway through leaves the earlier slots
	 * holding newly loaded items and the later slots unchanged.
	 */
	public void LoadFromStream(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		for (int ii = 0; ii < 6; ++ii) {
			GoLiveMediaItem item=(GoLiveMediaItem) inputStream.readObject();
			// A null object read from the stream is stored as a null slot, and no bitmap
			// rebuilding is done for it.
			if (item != null) {
				item.deserializeBitmap();
			}
			mMediaItems[ii] = item;
		}
	}
	
	public boolean Load(Context context, String fileName) {
		boolean isLoadSuccess = false;
		File file = new File(fileName);
		boolean isFileExist = file.exists();
		if(!isFileExist) return false;
		
		ObjectInputStream inputStream = null;
		FileInputStream fis = null;
		
		try {
			fis=new FileInputStream(new File(fileName));
			inputStream=new ObjectInputStream(fis);
			
			this.LoadFromStream(inputStream);
			inputStream.close();
			// This is reached only after all six items have been read.
			isLoadSuccess = true;
        }catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return isLoadSuccess;
	}
	
}
