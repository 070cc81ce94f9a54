package com.solritec.golivecast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.solritec.golivecast.BroadcastActivity;

public class FixedAspectTextureView extends TextureView {

    public FixedAspectTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the size of this view will be decided automatically;
        // that is big enough to be full screen in this activity.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight;

        {
            // A nonzero rotation derives width from height: 720 gives 1280. Rotation 0 derives
            // height from width: 1080 gives 1920. The result can exceed the size the parent
            // offered.
            if (BroadcastActivity.gDefaultDisplayRotation != 0) {
                originalHeight = MeasureSpec.getSize(heightMeasureSpec);
                originalWidth = (int) (originalHeight * (16.0f / 9.0f));
            }
            else {
                originalHeight = (int) (originalWidth * (16.0f / 9.0f));
            }
        }

        // snap the size of this view to 16:9.
        setMeasuredDimension(originalWidth, originalHeight);

        // Keeps the parent's measure modes and replaces only the sizes with the 16:9 ones.
        int newWidthSpec = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.getMode(widthMeasureSpec));
        int newHeightSpec = MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(newWidthSpec, newHeightSpec);
    }
}
