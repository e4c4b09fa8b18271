/*
 * Draws a loading splash in which both the bar and the percentage label read one progress field.
 * setProgress stores the value and invalidates the view, so onDraw repaints with the new number.
 * Every position and size is a fraction of the view's current width and height, so the layout
 * scales to any screen.
 */
package com.veltevio.h5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Full-screen splash shown while the game page loads: a dark background, a horizontal progress
 * bar and the percentage, on a 0 to 100 scale.
 */
public class SplashLoadingView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;

    public SplashLoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x20, 0x24, 0x30));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * The value is stored as given, with no clamping; the bar and label assume it lies between 0
     * and 100.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getWidth() * 0.1f;
        final float right = getWidth() * 0.9f;
        final float top = getHeight() * 0.8f;
        final float bottom = top + getHeight() * 0.015f;
        mPaint.setColor(Color.rgb(0x50, 0x58, 0x6c));
        canvas.drawRect(left, top, right, bottom, mPaint);
        mPaint.setColor(Color.rgb(0x3d, 0xc2, 0x7a));
        // The fill width scales with progress. On a view 1000 pixels wide the track runs from 100
        // to 900, so a progress of 25 ends the fill at 100 + 800 × 25 / 100 = 300.
        canvas.drawRect(left, top, left + (right - left) * mProgress / 100f, bottom, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(getHeight() * 0.03f);
        canvas.drawText(mProgress + "%", getWidth() / 2f, top - getHeight() * 0.02f, mPaint);
    }
}
