/*
 * Forms one cell of a pad grid. It inflates paditem_layout into itself and shows a 1-based pad
 * number, a thumbnail and a menu badge. Taps on the thumbnail or badge are forwarded to its
 * PadSetting owner as OnClicked_Pad or OnClicked_PadMenu with a 0-based index. SetOwner and
 * SetPadIndex must be called before the first tap, since onClick dereferences the owner.
 */
package com.solritec.golivecast.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritec.golivecast.R;
import com.solritec.golivecast.fragment.PadSetting;

public class PadItemView extends LinearLayout implements View.OnClickListener {
    private TextView         mTextView;
    private ImageView        mThumbnailImageView;
    private ImageButton      mPadMenuButton;
    private int              mPadIndex;
    private PadSetting mOwner;

    public PadItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        {
            // add view at the end of linear layout
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Passing this as root attaches the inflated views to this layout, so the lookups
            // below search its new children.
            View layout = layoutInflater.inflate(R.layout.paditem_layout, this);

            mTextView = layout.findViewById(R.id.padnumber_textView);

            mThumbnailImageView = layout.findViewById(R.id.pad_imageView);
            mThumbnailImageView.setOnClickListener(this);

            mPadMenuButton = layout.findViewById(R.id.padmenu_imageButton);
            mPadMenuButton.setOnClickListener(this);
        }
    }

    public void SetOwner(PadSetting InPadSetting) {
        mOwner = InPadSetting;
    }

    public void SetPadIndex(int InIndex) {
        // Stored 0-based but shown 1-based: SetPadIndex(3) displays "3" and reports index 2 in
        // clicks and from GetPadIndex.
        mPadIndex = InIndex - 1;
        mTextView.setText(String.format("%d", InIndex));
    }

    public int GetPadIndex()
    {
        return mPadIndex;
    }

    public void SetSelectedFrame(boolean InSelected) {
        if (InSelected) {
            // selected
            mThumbnailImageView.setBackgroundResource(R.drawable.paditem_selectedborder);
        } else {
            // normal
            mThumbnailImageView.setBackgroundResource(R.drawable.paditem_defaultborder);
        }
    }

    public void ShowPadMenuButton(boolean InShow) {
        if (InShow) {
            mPadMenuButton.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the cell's layout does not
            // shift.
            mPadMenuButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Only the badge image changes with edit mode; whether the badge is visible is controlled
     * separately by ShowPadMenuButton.
     */
    public void SetEditEnable(boolean InEditEnable) {
        if (InEditEnable) {
            mPadMenuButton.setBackgroundResource(R.drawable.padassign_remove_badge);
        } else {
            mPadMenuButton.setBackgroundResource(R.drawable.padassign_edit_badge);
        }
    }

    /**
     * A null bitmap shows the plus placeholder centered without scaling. A real thumbnail is
     * cropped to fill the view.
     */
    public void SetThumbnailImage(Bitmap InBitmap) {
        if (InBitmap != null) {
            mThumbnailImageView.setImageBitmap(InBitmap);
            mThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            mThumbnailImageView.setImageResource(R.drawable.padaasign_pad_plus);
            mThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    @Override
    public void onClick(View InView) {
        if (InView == mThumbnailImageView) {
            mOwner.OnClicked_Pad(mPadIndex);
        }

        if (InView == mPadMenuButton) {
            mOwner.OnClicked_PadMenu(mPadIndex);
        }
    }
}
