/*
 * Reports to its owning telop fragment whether the soft keyboard seems shown, by comparing on each
 * measure pass the height offered by the parent with the height from the last layout.
 */
package com.solritec.golivecast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritec.golivecast.fragment.telop.TelopLayoutFragment;

public class DetectableSoftKeyLayout extends ConstraintLayout {

    public TelopLayoutFragment mOwner;

    public DetectableSoftKeyLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int offeredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int laidOutHeight = getHeight();

        if (mOwner != null) {
            // An offer smaller than the current height, e.g. 700 offered against 1200 laid out,
            // counts as the keyboard being up. Before the first layout getHeight() is 0, so this
            // reports false.
            if (laidOutHeight > offeredHeight) {
                mOwner.OnNotify_Softkeyboard(true);
            } else {
                mOwner.OnNotify_Softkeyboard(false);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
