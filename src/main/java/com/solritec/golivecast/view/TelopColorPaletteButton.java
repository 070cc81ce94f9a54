/*
 * Shows a round color swatch button. SetColor stores the color at full opacity and draws it as a
 * white-ringed oval background, and a click reports the stored color to the telop fragment given
 * by SetOwner.
 */
package com.solritec.golivecast.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.solritec.golivecast.fragment.telop.TelopLayoutFragment;

public class TelopColorPaletteButton extends AppCompatButton {

    private GradientDrawable mDrawable;
    private int mColor;

    public TelopColorPaletteButton(Context context) {
        super(context);
    }

    public TelopColorPaletteButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TelopColorPaletteButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private TelopLayoutFragment mOwner;

    public void SetOwner(TelopLayoutFragment InOwner) {
        mOwner = InOwner;

        // The listener reads mColor at click time, so a later SetColor changes the reported color
        // without calling SetOwner again.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOwner.OnClicked_Palette(mColor);
            }
        });
    }

    public int GetColor(){
        return mColor;
    }

    public void SetColor(int color) {
        mColor = color;

        // force alpha value is FF
        mColor = mColor|0xFF000000;

        mDrawable = new GradientDrawable();
        mDrawable.setShape(GradientDrawable.OVAL);
        mDrawable.setStroke(9, Color.WHITE);
        mDrawable.setColor(mColor);

        this.setBackground(mDrawable);
    }

}
