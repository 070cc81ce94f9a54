/*
 * Describes one media slot: its type (video, picture, text, sound effect or music), a URI or a
 * text string, text styling, volume, loop flag, and two owned bitmaps. The class is Serializable,
 * but the Uri and both Bitmaps are transient. Save turns them into a string and PNG byte arrays
 * just before writeObject and clears those afterwards. deserializeBitmap reverses this after
 * readObject. The Assign, Copy and Clear methods set mMediaChanged so consumers know to reload the
 * media. The bitmap setters take ownership and recycle whatever bitmap they replace.
 */
package com.solritec.golivecast.datas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.solritec.golivecast.player.MovieAllocater;
import com.solritec.golivecast.player.MusicPlayer;
import com.solritec.golivecast.player.PictureAllocater;
import com.solritec.golivecast.player.TextPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GoLiveMediaItem implements Serializable {
	/**
	 * These codes are stored in mMediaType and persisted with it, so changing their values changes
	 * the meaning of saved files.
	 */
	public static final int GoLiveMediaType_Video = 0;
	public static final int GoLiveMediaType_Picture = 1;
	public static final int GoLiveMediaType_Text = 2;
	public static final int GoLiveMediaType_SFX = 3;
	public static final int GoLiveMediaType_Music = 4;

	/**
	 * A fixed UID keeps previously saved files readable while the serialized fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -6298516694275121291L;

	public GoLiveMediaItem() {
		Clear();
	}

	/**
	 * Only the bitmaps are freed; the other fields stay, so the item can still be read or
	 * reassigned afterwards.
	 */
	public void release() {
		if (mTextImage != null) {
			mTextImage.recycle();
			mTextImage = null;
		}
		if (mThumbnailImage != null) {
			mThumbnailImage.recycle();
			mThumbnailImage = null;
		}
	}

	public void Copy(GoLiveMediaItem media) {
		mMediaUri = media.mMediaUri;
		mMediaTitle = media.mMediaTitle;
		mTelopText = media.mTelopText;
		mTextColor = media.mTextColor;
		// The bitmaps are copied rather than shared, so each item owns its own pixels and
		// recycling one item does not break the other. The Uri and strings are shared by
		// reference.
		if (media.mTextImage != null) {
			mTextImage = media.mTextImage
					.copy(media.mTextImage.getConfig(),
							media.mTextImage.isMutable());
		} else {
			mTextImage = null;
		}
		if (media.mThumbnailImage != null) {
			mThumbnailImage = media.mThumbnailImage.copy(
					media.mThumbnailImage.getConfig(),
					media.mThumbnailImage.isMutable());
		} else {
			mThumbnailImage = null;
		}

		mMediaType = media.mMediaType;
		mShown = media.mShown;
		mVideopictLayoutType = media.mVideopictLayoutType;
		mTextFontSize = media.mTextFontSize;
		mTextHLayoutType = media.mTextHLayoutType;
		mTextVLayoutType = media.mTextVLayoutType;
		mTextBGMode = media.mTextBGMode;
		mVolume = media.mVolume;
		mLoop = media.mLoop;
		mMediaChanged = true;
	}

	public GoLiveMediaItem Clone() {
		GoLiveMediaItem media = new GoLiveMediaItem();
		media.Copy(this);
		return media;
	}

	/**
	 * Resets the item to an empty video slot. mVideopictLayoutType and mShown are left as they
	 * were.
	 */
	public void Clear() {
		mMediaType = GoLiveMediaType_Video;
		mTextHLayoutType = 1;
		mTextVLayoutType = 1;
		mTextFontSize = 20.0f;
		mTextBGMode = false;
		mVolume = 1.0f;
		mLoop = false;
		mMediaUri = null;
		mMediaTitle = "";
		mTelopText = "";
		mTextColor = Color.WHITE;
		if (mTextImage != null) {
			mTextImage.recycle();
			mTextImage = null;
		}
		if (mThumbnailImage != null) {
			mThumbnailImage.recycle();
			mThumbnailImage = null;
		}
		mMediaChanged = true;
	}

	/**
	 * Text items are judged by their text and all other types by their URI. For example, a text
	 * item with "" counts as empty even if a URI is still set.
	 */
	public boolean isEmpty() {
		if (mMediaType == GoLiveMediaItem.GoLiveMediaType_Text) {
			return mTelopText.isEmpty();
		} else {
			return (mMediaUri == null);
		}
	}

	public float GetTelopFontSize() {
		return mTextFontSize;
	}

	public void SetTelopFontSize(float fontSize) {
		mTextFontSize = fontSize;
	}

	public int GetTelopColor() {
		return mTextColor;
	}

	public void SetTelopColor(int telopColor) {
		mTextColor = telopColor;
	}

	public boolean IsTelopBGMode() {
		return mTextBGMode;
	}

	public void SetTelopBGMode(boolean BGMode) {
		mTextBGMode = BGMode;
	}

	public int GetTelopHAlign() {
		return mTextHLayoutType;
	}

	public void SetTelopHAlign(int hAlign) {
		mTextHLayoutType = hAlign;
	}

	public int GetTelopVAlign() {
		return mTextVLayoutType;
	}

	public void SetTelopVAlign(int vAlign) {
		mTextVLayoutType = vAlign;
	}

	public void SetTelopText(String text) {
		mTelopText = text;
	}

	public String GetTelopText() {
		return mTelopText;
	}

	public Bitmap GetTelopImage() {
		return mTextImage;
	}

	/**
	 * Takes ownership of the new bitmap and recycles the old one. Passing the bitmap already held
	 * does nothing, so a bitmap in use is never recycled by being set again.
	 */
	public void SetTelopImage(Bitmap image) {
		if (mTextImage != image) {
			if (mTextImage != null) {
				mTextImage.recycle();
				mTextImage = null;
			}
			mTextImage = image;
		}
	}

	public void SetMediaTitle(String text) {
		mMediaTitle = text;
	}

	public String GetMediaTitle() {
		return mMediaTitle;
	}

	public int GetMediaType() {
		return mMediaType;
	}

	public void SetMediaChanged(boolean changed) {
		mMediaChanged = changed;
	}

	public boolean IsMediaChanged() {
		return mMediaChanged;
	}

	public Uri GetMediaUri() {
		return mMediaUri;
	}

	public void SetMediaUri(Uri uri) {
		mMediaUri = uri;
	}

	public int GetVideopictLayoutType() {
		return mVideopictLayoutType;
	}

	public void SetVideopictLayoutType(int layoutType) {
		mVideopictLayoutType = layoutType;
	}

	public boolean isLoop() {
		return mLoop;
	}

	public float GetVolume() {
		return mVolume;
	}

	public void SetVolume(float volume) {
		mVolume = volume;
	}

	public Bitmap GetThumbnailImage() {
		return mThumbnailImage;
	}

	public void SetThumbnailImage(Bitmap image) {
		if (mThumbnailImage != image) {
			if (mThumbnailImage != null) {
				mThumbnailImage.recycle();
				mThumbnailImage = null;
			}
			mThumbnailImage = image;
		}
	}

	public boolean isShown() {
		return mShown;
	}

	/**
	 * An empty item cannot be shown, and the return value tells whether the request was applied.
	 */
	public boolean requestToShow() {
		if (!isEmpty()) {
			mShown = true;
			return true;
		}
		return false;
	}

	public boolean requestToHide() {
		if (!isEmpty()) {
			mShown = false;
			return true;
		}
		return false;
	}

	public void AssignPicture(Uri fileUri) {
		mMediaUri = fileUri;
		mMediaType = GoLiveMediaType_Picture;
		mMediaChanged = true;
	}

	public void AssignMovie(Uri fileUri) {
		mMediaUri = fileUri;
		mMediaType = GoLiveMediaType_Video;
		mMediaChanged = true;
	}

	/**
	 * Music loops by default, while AssignSFX turns looping off.
	 */
	public void AssignMusic(Uri fileUri) {
		mMediaUri = fileUri;
		mLoop = true;
		mMediaType = GoLiveMediaType_Music;
		mMediaChanged = true;
	}

	public void AssignSFX(Uri fileUri) {
		mMediaUri = fileUri;
		mLoop = false;
		mMediaType = GoLiveMediaType_SFX;
		mMediaChanged = true;
	}

	/**
	 * The existing URI is kept, but once the type becomes text, isEmpty checks only the text.
	 */
	public void AssignTelop(String text) {
		mTelopText = text;

		mMediaType = GoLiveMediaType_Text;
		mMediaChanged = true;
	}

	/**
	 * An unrecognised type leaves bitmap null, so the call below recycles any old thumbnail and
	 * clears it. Sound effects and music share one maker, which receives the type so it can tell
	 * them apart.
	 */
	public void CreateThumbnailImage() {
		Bitmap bitmap = null;
		switch(mMediaType) {
		case GoLiveMediaType_Video:
			bitmap = MovieAllocater.MakeThumbnail(mMediaUri);
		break;
		case GoLiveMediaType_Picture:
			bitmap = PictureAllocater.MakeThumbnail(mMediaUri);
		break;
		case GoLiveMediaType_Text:
			bitmap = TextPlayer.MakeThumbnail(this);
		break;
		case GoLiveMediaType_SFX:
		case GoLiveMediaType_Music:
			bitmap = MusicPlayer.MakeThumbnail(mMediaType, mMediaUri, mMediaTitle, -1);
		break;
		}
		SetThumbnailImage(bitmap);
	}

	private int mVideopictLayoutType;
	private int mTextHLayoutType;
	private int mTextVLayoutType;
	private float mTextFontSize;
	private int mTextColor;
	private boolean mTextBGMode;
	private String mTelopText;
	private String mMediaTitle;
	/**
	 * The three transient fields are stored through the matching *Serialize fields, which hold
	 * data only while Save or deserializeBitmap is running.
	 */
	private transient Bitmap mTextImage;
	private byte[] mTextImageSerialize;
	private transient Uri mMediaUri;
	private String mMediaUriSerialize;
	private boolean mLoop;
	private int mMediaType;
	private float mVolume;
	private boolean mMediaChanged;
	/**
	 * Being transient, mShown reads back as false, so loaded items start hidden.
	 */
	private transient boolean mShown;
	private transient Bitmap mThumbnailImage;
	private byte[] mThumbnailImageSerialize;

	//for Save/Load
	private void serializeBitmap() {
		// One buffer is used for both images. reset() before the second compress keeps the text
		// image bytes out of the thumbnail array. PNG is lossless, so the quality argument has no
		// effect.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		mTextImageSerialize = null;
		if (mTextImage != null) {
			mTextImage.compress(Bitmap.CompressFormat.PNG, 100, baos);  
			mTextImageSerialize = baos.toByteArray();
		}
		mThumbnailImageSerialize = null;
		if (mThumbnailImage != null) {
			baos.reset();
			mThumbnailImage.compress(Bitmap.CompressFormat.PNG, 100, baos);  
			mThumbnailImageSerialize = baos.toByteArray();
		}
	}
	
	public void deserializeBitmap() {
		// These calls recycle any bitmaps the item already holds before decoding. On an item just
		// produced by readObject, both fields are already null.
		SetTelopImage(null);
		SetThumbnailImage(null);
		byte[] bitmapdata = mTextImageSerialize;
		if (bitmapdata != null) {
			// decodeByteArray returns null for data it cannot decode, which leaves the field null.
			SetTelopImage(BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length));
			mTextImageSerialize = null;
		}
		bitmapdata = mThumbnailImageSerialize;
		if (bitmapdata != null) {
			SetThumbnailImage(BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length));
			mThumbnailImageSerialize = null;
		}
		String uriString = mMediaUriSerialize;
		if (uriString != null) {
			mMediaUri = Uri.parse(uriString);
		} else {
			mMediaUri = null;
		}
		// Clearing the temporary fields keeps the encoded data from staying in memory alongside
		// the rebuilt objects.
		mMediaUriSerialize = null;
	}
	
	/**
	 * Must be paired with deserializeBitmap on the reading side, because the Uri and Bitmaps
	 * travel only in their *Serialize forms.
	 */
	public void Save(ObjectOutputStream outputStream) throws IOException
	{
		//only prepare Serializable data.
		this.serializeBitmap();
		if (mMediaUri != null) {
			mMediaUriSerialize = mMediaUri.toString();
		} else {
			mMediaUriSerialize = null;
		}
		// This writes every non-transient field, including the three temporary ones filled in just
		// above.
		outputStream.writeObject(this);
		//complete save and free temporary Serializable data.
		mTextImageSerialize = null;
		mThumbnailImageSerialize = null;
		mMediaUriSerialize = null;
	}
}
