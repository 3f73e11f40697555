/*
 * Builds a tip card in code whose text and picture depend on type: values above 1 give the
 * meal-photo tip, and any other value gives the lab-report tip. A vertical LinearLayout card with
 * a gradient background is centred in this ConstraintLayout and holds a title, body text, an image
 * and a confirm button. After the view is posted, the card grows in from 0.8 scale. Pressing the
 * button shrinks and fades the whole view, removes it from its parent and then calls the
 * OnDismissListener.
 */
package com.welvafen.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welvafen.camera.R;

public class AlbumTipsView extends ConstraintLayout {
    private LinearLayout containerView; // 用于布局子视图
    private int type;
    private OnDismissListener onDismissListener;
    /**
     * Guards the posted entrance animation so it starts at most once.
     */
    private boolean hasAnimate = false;
    public AlbumTipsView(Context context, int type) {
        super(context);
        // type is assigned before init because init reads it to pick the texts and the image.
        this.type = type;
        init(context);
    }

    /**
     * Scales a design-time text size by how much wider the screen is than baseWidthDp; a 1080 px
     * screen at density 3 gives 1080 / (375 × 3) = 0.96, so 14 sp becomes 13.44 sp, and the result
     * is still applied as sp.
     */
    private float getScaledTextSize(Context context, float baseWidthDp, float baseTextSizeSp) {
        // 获取屏幕宽度
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthPx = displayMetrics.widthPixels;
        float density = displayMetrics.density;

        // 计算缩放因子
        float scaleFactor = screenWidthPx / (baseWidthDp * density);

        // 返回缩放后的字体大小（以 sp 为单位）
        return baseTextSizeSp * scaleFactor;
    }
    private void init(Context context) {
        // 初始化 LinearLayout 作为容器
        containerView = new LinearLayout(context);
        containerView.setOrientation(LinearLayout.VERTICAL);
        containerView.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        containerView.setGravity(Gravity.CENTER);
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, // 渐变的方向
                new int[]{0xFFFFFFFF, 0xFFE8DDD9} // 颜色数组
        );
        gradientDrawable.setCornerRadius(dpToPx(16));
        containerView.setBackground(gradientDrawable);

        // 拦截点击，避免穿透到下层视图
        setClickable(true);
        setFocusable(true);
        // Only the button dismisses the card; a tap anywhere else on this view lands here and does
        // nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ConstraintLayout.LayoutParams containerParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        // The four parent constraints with wrap-content height centre the card vertically, and the
        // match-parent width leaves a 12 dp gap on each side.
        containerParams.setMargins(dpToPx(12), 0, dpToPx(12), 0);
        containerParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        containerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        containerParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        containerParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        addView(containerView, containerParams);

        // 创建标题 TextView
        TextView titleTextView = new TextView(context);
        // A type above 1 picks the meal texts; 0, 1 and negative values fall to the lab-report
        // texts, and the same test chooses the image below.
        titleTextView.setText(type > 1 ? "随手一拍，计算您的餐食热量":"上传检验报告单，帮你看懂异常值");
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledTextSize(context, 375, 14));
        titleTextView.setTextColor(0xFF333333);
        titleTextView.setGravity(Gravity.START);
        titleTextView.setTypeface(null, Typeface.BOLD);
        containerView.addView(titleTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // 创建内容 TextView
        TextView contentTextView = new TextView(context);
        contentTextView.setText(type > 1 ? "可以上传每日的食材、食物和菜品等图片资料\n\n请从食物正上方一手臂20-30cm距离俯拍食物，尽量拍出食物的清晰完整样貌，以便提升识别效果":"请尽量保证图片中的文字端正、清晰，避免过于倾斜、模糊和严重折痕");
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledTextSize(context, 375, 14));
        contentTextView.setTextColor(0xFF333333);
        contentTextView.setGravity(Gravity.START);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.topMargin = dpToPx(16); // 与标题保持间距
        containerView.addView(contentTextView, contentParams);

        // 创建 ImageView
        ImageView imageView = new ImageView(context);
        if (type > 1) {
            imageView.setImageResource(R.drawable.shot_foodtip);
        } else {
            imageView.setImageResource(R.drawable.shot_tip);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageParams.topMargin = dpToPx(16); // 与内容 TextView 保持间距
        containerView.addView(imageView, imageParams);

        // 创建 Button
        Button button = new Button(context);
        button.setText("我知道了");
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFFFFF); // 填充背景颜色
        drawable.setCornerRadius(dpToPx(8)); // 设置圆角半径
        // The stroke width also goes through dpToPx, so 1 dp at density 1.75 becomes (int)(1.75 +
        // 0.5) = 2 px.
        drawable.setStroke(dpToPx(1), Color.parseColor("#878E96")); // 设置边框颜色和宽度
        button.setBackground(drawable);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledTextSize(context, 375, 14));
        button.setTextColor(0xFF344050);
        // Padding is cleared so the label has the whole fixed 104 × 48 dp box.
        button.setPadding(0,0,0,0);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                dpToPx(104), // 宽度 104 dp
                dpToPx(48)  // 高度 48 dp
        );
        buttonParams.topMargin = dpToPx(16); // 与 ImageView 保持间距
        buttonParams.gravity = Gravity.CENTER;
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 手动开始缩小并淡出的动画
                animate().
                        scaleX(0.3f).
                        scaleY(0.3f).
                        alpha(0f).
                        setDuration(300).
                        withEndAction(new Runnable() {
                                          @Override
                                          public void run() {
                                              // The check skips removal when there is no ViewGroup
                                              // parent; the listener is called only after removal,
                                              // so it runs with the view already gone.
                                              if (getParent() instanceof ViewGroup) {
                                                  ((ViewGroup) getParent()).removeView(AlbumTipsView.this);
                                              }
                                              if (onDismissListener != null) {
                                                  onDismissListener.onDismiss();
                                              }
                                          }
                                      }).
                        start();
            }
        });
        containerView.addView(button, buttonParams);
        // The card is set to 0.8 scale through its view properties before the post, so it is
        // already small while the posted animation waits out its start offset.
        containerView.setScaleX(0.8f);
        containerView.setScaleY(0.8f);
        // post defers the entrance until the view is attached, so the card has a measured size
        // when the self-relative pivot is resolved.
        post(() -> {
            if (!hasAnimate) {
                hasAnimate = true;
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        0.8f,   // fromXScale: 动画开始时的 X 轴缩放比例
                        1.0f,   // toXScale: 动画结束时的 X 轴缩放比例
                        0.8f,   // fromYScale: 动画开始时的 Y 轴缩放比例
                        1.0f,   // toYScale: 动画结束时的 Y 轴缩放比例
                        Animation.RELATIVE_TO_SELF, // pivotXType: 缩放中心 X 轴的参考（相对自身）
                        0.5f,   // pivotXValue: 缩放中心 X 轴的位置（0.5 表示水平方向居中）
                        Animation.RELATIVE_TO_SELF, // pivotYType: 缩放中心 Y 轴的参考（相对自身）
                        0.5f    // pivotYValue: 缩放中心 Y 轴的位置（0.5 表示垂直方向居中）
                );
                scaleAnimation.setDuration(500); // 动画持续时间（毫秒）
                scaleAnimation.setStartOffset(300); // 动画开始时的延迟（毫秒）
                scaleAnimation.setFillAfter(true); // 动画结束后保持结束时的状态
                scaleAnimation.setInterpolator(context, android.R.interpolator.decelerate_cubic); // 设置动画插值器
                containerView.startAnimation(scaleAnimation);
            }
        });
    }
    public interface OnDismissListener {
        public void onDismiss();
    }
    /**
     * Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 + 0.5 = 24.5, cast to 24, while a
     * raw 2.6 becomes 3 instead of 2.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Only one listener is held, so a later call replaces the earlier one; null turns the callback
     * off, which the button's end action checks for.
     */
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
