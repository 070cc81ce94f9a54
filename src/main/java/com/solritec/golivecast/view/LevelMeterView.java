/*
 * Draws a horizontal audio level meter. SetLevel turns linear levels into decibels, maps them to a
 * step out of 100 on a piecewise dB scale, scales that to the canvas width and invalidates. onDraw
 * then paints the black frame, the green bar and the grey peak line from the stored positions.
 * SetLevel uses the width recorded by the latest onDraw, so positions set before the first draw
 * are computed with a width of 0.
 */
package com.solritec.golivecast.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LevelMeterView extends View {

    private final int meterlevelwidth = 8;
    private float[] mlevelMeterConvList = {-54, -48, -42, -36, -30, -24, -21, -18, -15, -12, -9, -6, -3, 0};
    private int mCanvasWidth;
    private int mCanvasHeight;
    private int mLevelPosition;
    private Paint mPaint;
    private int mLevelPeak;

    public LevelMeterView(Context context) {
        this(context, null);
    }

    public LevelMeterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCanvasWidth = canvas.getWidth();
        mCanvasHeight = canvas.getHeight();

        // draw framebox
        mPaint.setColor(Color.argb(0xff, 0x00, 0x00, 0x00));
        canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaint);

        //draw level Bar
        mPaint.setColor(Color.argb(0xff, 0x00, 0xc8, 0x00));
        // The bar starts inside a 2-pixel border and ends 2 pixels above the bottom edge.
        canvas.drawRect(2, 2, mLevelPosition + 2, mCanvasHeight + 2 - 4, mPaint);

        mPaint.setColor(Color.argb(0xff, 200, 200, 200));
        mPaint.setStrokeWidth(3);
        canvas.drawLine(mLevelPeak + 2, 2, mLevelPeak + 2, mCanvasHeight - 2, mPaint);
    }

    //-54 -48 -42 -36 -30 -24 -21 -18 -15 -12 - 9 - 6 - 3  0 (dB)列
    private int getLevelBar(float _levelPower) {
        // Zero input gives -Infinity dB and lands here as 0. Each table interval is split into 8
        // sub-steps. For example, -40 dB falls in [-42,-36) with i=2 and step 0.75, and the first
        // bound above it is -39.75 at j=3, giving (1*8)+3+2=13. The results run from 2 up to 98,
        // and 98 is also returned at or above 0 dB.
        if (-64 >= _levelPower) {
            return 0;
        } else if (-48 >= _levelPower) {
            return 2;
        } else {
            for (int i = 1; i <= mlevelMeterConvList.length - 2; i++) {
                if (_levelPower >= mlevelMeterConvList[i] && _levelPower < mlevelMeterConvList[i + 1]) {
                    float smallBarStep =
                            (mlevelMeterConvList[i + 1] - mlevelMeterConvList[i]) / meterlevelwidth;
                    for (int j = 1; j <= meterlevelwidth - 1; j++) {
                        if (_levelPower < (mlevelMeterConvList[i] + (j * smallBarStep))) {
                            return ((i - 1) * meterlevelwidth) + j + 2;
                        }
                    }
                    return (i - 1) * meterlevelwidth + meterlevelwidth + 2;
                }
            }
            return 100 - 2;
        }
    }

    /**
     * Sets the audio level and the peak level.
     */
    public void SetLevel(float level, float levelPeak) {
        //It needs to convert to dB from value between 0.0 and 1.0f
        float dbLevel = (float) (20 * Math.log10(level));
        float dbLevelPeak = (float) (20 * Math.log10(levelPeak));

        float levelRate = getLevelBar(dbLevel);
        float levelPeakRate = getLevelBar(dbLevelPeak);

        // The 100-step scale spans the width minus the 2-pixel border on each side. A width of 204
        // gives 2 pixels per step, so step 13 becomes 26, drawn at x=28.
        float rate = (mCanvasWidth - 4) / 100.0f;
        mLevelPosition = (int)(levelRate * rate);
        mLevelPeak = (int)(levelPeakRate * rate);
        invalidate();
    }
}
