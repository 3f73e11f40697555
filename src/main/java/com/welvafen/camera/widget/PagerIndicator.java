package com.welvafen.camera.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows which page of how many is on screen, e.g. "2/5".
 */
public class PagerIndicator extends AppCompatTextView {
    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrent(int position, int size) {
        setText((position + 1) + "/" + size);
    }
}
