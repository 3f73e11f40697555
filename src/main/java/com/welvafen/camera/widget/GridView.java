/*
 * Draws a camera framing overlay: four white corner brackets inset 10dp with 30dp arms, and a
 * rule-of-thirds grid drawn across the whole view with the thinner mGridPaint. All positions come
 * from the current width and height on every draw, so the overlay follows any size it is laid out
 * at.
 */
package com.welvafen.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GridView extends View {
    /**
     * Thicker paint for the corner brackets.
     */
    private final Paint mPaint;

    /**
     * Paint for the four grid lines.
     */
    private final Paint mGridPaint;
    
    public GridView(Context context) {
        this(context, null);
    }
    
    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dpToPx(2));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);

        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(true);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(dpToPx(1));
        mGridPaint.setColor(Color.parseColor("#4CFFFFFF"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Top-left bracket: both arms start at the 10dp inset point and end at 40dp, so each arm
        // is 30dp long.
        canvas.drawLine(dpToPx(10), dpToPx(10), dpToPx(40), dpToPx(10), mPaint);
        canvas.drawLine(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(40), mPaint);

        // The other corners mirror the same offsets from the right and bottom edges.
        canvas.drawLine(getWidth() - dpToPx(10), dpToPx(10), getWidth() - dpToPx(40), dpToPx(10), mPaint);
        canvas.drawLine(getWidth() - dpToPx(10), dpToPx(10), getWidth() - dpToPx(10), dpToPx(40), mPaint);

        canvas.drawLine(dpToPx(10), getHeight() - dpToPx(10), dpToPx(40), getHeight() - dpToPx(10), mPaint);
        canvas.drawLine(dpToPx(10), getHeight() - dpToPx(10), dpToPx(10), getHeight() - dpToPx(40), mPaint);

        canvas.drawLine(getWidth() - dpToPx(10), getHeight() - dpToPx(10), getWidth() - dpToPx(40), getHeight() - dpToPx(10), mPaint);
        canvas.drawLine(getWidth() - dpToPx(10), getHeight() - dpToPx(10), getWidth() - dpToPx(10), getHeight() - dpToPx(40), mPaint);

        // Float division places the lines at exact thirds. For example, a width of 900 puts the
        // vertical lines at 300 and 600.
        canvas.drawLine(getWidth() / 3.f, 0, getWidth() / 3.f, getHeight(), mGridPaint);
        canvas.drawLine(getWidth() * 2 / 3.f, 0, getWidth() * 2 / 3.f, getHeight(), mGridPaint);

        canvas.drawLine(0, getHeight() / 3.f, getWidth(), getHeight() / 3.f, mGridPaint);
        canvas.drawLine(0, getHeight() * 2 / 3.f, getWidth() , getHeight() * 2 / 3.f, mGridPaint);
    }

    /**
     * Unlike the int helpers in the other widgets, this keeps fractional pixels.
     */
    private float dpToPx(float dp) {
        return (dp * getResources().getDisplayMetrics().density);
    }
}
