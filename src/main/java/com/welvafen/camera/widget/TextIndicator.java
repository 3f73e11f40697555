/*
 * Shows a horizontal row of tappable labels with a white rounded pill behind the selected one. A
 * tap or setCurrent moves newPosition into oldPosition and sets the new index. startAnimation then
 * slides the pill over 200 ms while the labels cross-fade their colors, and onDraw places the pill
 * from animationProgress. Only a tap notifies the OnSelectedListener. Taps are ignored during a
 * running slide, when allowClick is false, or inside ClickController's default fast-click window,
 * which is shared with every other caller that uses the default tag.
 */
package com.welvafen.camera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvafen.camera.R;
import com.welvafen.camera.utils.ClickController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextIndicator extends LinearLayout {
    /**
     * The constructor builds the child labels and mTextWidth from this list.
     */
    private List<String> textArray = new ArrayList<>(Arrays.asList("拍单页", "拍多页"));
    /**
     * Goes from 0 to 1 during a slide. onDraw uses it to interpolate between oldPosition and
     * newPosition.
     */
    private float animationProgress = 0f;
    private int oldPosition = 0;
    private int newPosition = 0;
    /**
     * Pill width and slot step: the widest title plus 8dp, computed once in the constructor.
     */
    private int mTextWidth = 0;
    private boolean animationRunning = false;
    private int mTextColor;
    private float mTextSize;
    private boolean allowClick = true;

    private OnSelectedListener onSelectedListener;
    private Paint mTextPaint = new Paint();
    private Paint mPaint;

    public int getCurrent() {
        return newPosition;
    }

    public TextIndicator(Context context) {
        this(context, null);
    }

    public TextIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextIndicator);
        mTextColor = typedArray.getColor(R.styleable.TextIndicator_TextColor, Color.parseColor("#21262A"));
        mTextSize = typedArray.getDimension(R.styleable.TextIndicator_TextSize, dpToPx(12));
        mTextPaint.setTextSize(mTextSize);
        typedArray.recycle();

        setBackgroundResource(R.drawable.shape_text_indicator_bg);
        setOrientation(HORIZONTAL);
        removeAllViews();

        for (int i = 0; i < textArray.size(); i++) {
            mTextWidth = Math.max(mTextWidth, getTextWidth(textArray.get(i), mTextPaint) + dpToPx(8));
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < textArray.size(); i++) {
            String text = textArray.get(i);
            View childItem = inflater.inflate(R.layout.view_text_indicator_item, null);
            childItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView textView = childItem.findViewById(R.id.tv);
            textView.setText(text);
            // The selected label uses mTextColor so it shows on the white pill, and the others are
            // white.
            textView.setTextColor(newPosition == i ? mTextColor : Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            int finalI = i;
            textView.setOnClickListener(v -> {
                // Any of these conditions drops the tap, and a tap on the already selected label
                // does nothing.
                if (ClickController.isFastClick() || animationRunning || !allowClick) {
                    return;
                }

                if (newPosition == finalI) {
                    return;
                }

                oldPosition = newPosition;
                newPosition = finalI;
                startAnimation();

                if (onSelectedListener != null) {
                    onSelectedListener.onSelected(newPosition);
                }
            });
            addView(childItem);
        }
    }

    private void startAnimation() {
        // A new slide starts only when the position really changes. If a slide is already running,
        // the caller has still updated both positions, but no second animation starts.
        if (newPosition != oldPosition && !animationRunning) {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                animationProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Setting the flag here makes the click guard block taps for the whole 200 ms
                    // slide.
                    animationRunning = true;
                    for (int i = 0; i < getChildCount(); i++) {
                        View view = getChildAt(i);
                        // Only children that are themselves TextViews get a color animation.
                        if (view instanceof TextView) {
                            textColorAnim((TextView) view, i);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationRunning = false;
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pill left edge. For example, at density 1 with mTextWidth 50, moving from 0 to 1 at
        // progress 0.5 gives 4 + 0.5*(50+10), which is 34, so the pill spans 34 to 84. The pill is
        // drawn in onDraw, before the children, so the labels appear on top.
        float left = dpToPx(4) + (oldPosition + (newPosition - oldPosition) * animationProgress) * (mTextWidth + dpToPx(10));
        canvas.drawRoundRect(left, dpToPx(4), left + mTextWidth, getHeight() - dpToPx(4), dpToPx(6), dpToPx(6), mPaint);
    }

    public void setOnSelectedListener(OnSelectedListener o) {
        onSelectedListener = o;
    }

    public void setTitles(List<String> list) {
        textArray = list;
        requestLayout();
    }

    public void setCurrent(int current) {
        // An index at or past the list size is ignored. Unlike a tap, this path does not notify
        // the listener.
        if (current >= (textArray != null ? textArray.size() : 0)) {
            return;
        }

        oldPosition = newPosition;
        newPosition = current;
        startAnimation();
    }

    private void textColorAnim(TextView view, int position) {
        // The label becoming selected fades from white to mTextColor, and the others fade the
        // reverse way. A label already at its target color is skipped.
        int from = newPosition == position ? Color.WHITE : mTextColor;
        int to = newPosition == position ? mTextColor : Color.WHITE;
        if (view.getCurrentTextColor() == to) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(valueAnim -> {
            int color = (int) valueAnim.getAnimatedValue();
            view.setTextColor(color);
        });
        animator.start();
    }

    private int getTextWidth(String str, Paint paint) {
        Rect rect = new Rect();
        // Width of the text's measured bounds in px at the paint's current text size.
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect.width();
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public interface OnSelectedListener {
        void onSelected(int position);
    }
}
