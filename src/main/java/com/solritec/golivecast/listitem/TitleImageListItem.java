package com.solritec.golivecast.listitem;

/**
 * One row of TitleImageArrayAdapter: an image resource and its title.
 */
public class TitleImageListItem {
    private int mImageId;
    private String mText;

    public TitleImageListItem(int drawableId, String text) {
        mImageId = drawableId;
        mText = text;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getText() {
        return mText;
    }
}
