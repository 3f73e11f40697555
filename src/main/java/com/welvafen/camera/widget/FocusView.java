/*
 * Draws a 60dp square camera focus indicator made of four corner brackets. startFocus animates
 * mGap from 0 to 5dp over 500 ms, and each frame redraws the brackets further inset and more
 * opaque. About one second after that animation ends, a posted runnable fades the whole view out
 * over 200 ms. Calling startFocus again cancels all of this and starts over at full view alpha.
 */
package com.welvafen.camera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class FocusView extends View {
    private final Paint mPaint;
    /**
     * Inset of every bracket from the edges in px. onDraw also derives the paint alpha from it.
     */
    private float mGap = 0;
    private ValueAnimator animator;
    private ObjectAnimator fadeOut;
    /**
     * Posts only the delayed fade-out. Because no other code uses it, clearing all its messages
     * affects nothing else.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dpToPx(1));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        // Starts invisible; onDraw sets the real alpha from mGap on every frame.
        mPaint.setAlpha(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored, and the view is always a square 60dp on each side.
        int width = dpToPx(60);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Alpha scales with the inset. For example, at density 2, dpToPx(5) is 10, so mGap 5 gives
        // 255*0.5, which is 127, and mGap 10 gives full opacity.
        mPaint.setAlpha((int) (255 * (mGap / dpToPx(5))));
        float len = dpToPx(10);

        // Each corner gets one horizontal and one vertical 10dp arm starting at the inset corner
        // point.
        canvas.drawLine(mGap, mGap, mGap + len, mGap, mPaint);
        canvas.drawLine(mGap, mGap, mGap, mGap + len, mPaint);
        canvas.drawLine(getWidth() - mGap, mGap, getWidth() - mGap - len, mGap, mPaint);
        canvas.drawLine(getWidth() - mGap, mGap, getWidth() - mGap, mGap + len, mPaint);
        canvas.drawLine(mGap, getHeight() - mGap, mGap + len, getHeight() - mGap, mPaint);
        canvas.drawLine(mGap, getHeight() - mGap, mGap, getHeight() - mGap - len, mPaint);
        canvas.drawLine(getWidth() - mGap, getHeight() - mGap, getWidth() - mGap - len, getHeight() - mGap, mPaint);
        canvas.drawLine(getWidth() - mGap, getHeight() - mGap, getWidth() - mGap, getHeight() - mGap - len, mPaint);
    }

    public void startFocus() {
        // Stops a fade-out that is still running and restores the view alpha, since an earlier
        // fade-out may have left it at 0.
        if (fadeOut != null) {
            fadeOut.cancel();
        }
        setAlpha(1f);
        if (animator != null) {
            animator.cancel();
        }
        // This comes after animator.cancel(), which still runs the old animator's end listener and
        // posts a new fade-out. Clearing the handler here removes that fade-out as well as any
        // earlier one.
        handler.removeCallbacksAndMessages(null);

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(valueAnim -> {
            float now = (float) valueAnim.getAnimatedValue();
            mGap = dpToPx(5) * now;
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade-out changes the view's own alpha, not the paint's, which is why
                // startFocus has to reset it to 1.
                handler.postDelayed(() -> {
                    fadeOut = ObjectAnimator.ofFloat(FocusView.this, "alpha", 1f, 0f);
                    fadeOut.setDuration(200);
                    fadeOut.start();
                }, 1000);
            }
        });
        animator.start();
    }

    private int dpToPx(int dp) {
        // The result is truncated to whole pixels.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
