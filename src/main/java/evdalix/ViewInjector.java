/*
 * Builds a full-size FrameLayout overlay for the auth page holding an optional logo, loaded from
 * Flutter assets, and an optional number-prefix TextView. Every setting is read from the config
 * map through EvdaLixManager.getString and getInteger. The prefix starts invisible and is placed
 * in two passes once the root is posted. First positionPrefixByConfig places it from config sizes
 * alone. Then alignPrefixToNumber searches the parent's view tree for the number text and moves
 * the prefix beside it. The search runs after 500 ms and then every 300 ms, up to nine tries,
 * about 2.9 s in all. logViewTree is only a debug dump used when the search gives up.
 */
package evdalix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

/**
 * 构建授权页自定义视图：
 * 1) 主 Logo
 * 2) 号码前缀文字（配置驱动定位）
 */
public class ViewInjector {

    public static final String TAG = "CustomViewInjector";

    /**
     * Build custom view: create a new view with the main logo and the number prefix at configured positions.
     */
    public static View createView(Activity activity, final Context context, final Map<String, Object> config,
                           Map<String, Object> densityMap, EventChannel.EventSink eventSink) {
        // A null config yields no view at all rather than an empty overlay.
        if (config == null) return null;

        final FrameLayout rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // ========== Main logo ==========
        String logoPath = EvdaLixManager.getString(config, "logoImagePath", null);
        if (logoPath != null && !logoPath.isEmpty()) {
            ImageView logoView = new ImageView(context);
            // Sizes are given in dp and converted to pixels. For example, the default 120 at
            // density 3 becomes 360 px.
            int logoW = dpToPx(context, EvdaLixManager.getInteger(config, "logoWidth", 120).intValue());
            int logoH = dpToPx(context, EvdaLixManager.getInteger(config, "logoHeight", 120).intValue());
            int logoOffsetY = dpToPx(context, EvdaLixManager.getInteger(config, "logoOffsetY", 80).intValue());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(logoW, logoH);
            // The logo is pinned to the top and centred horizontally; logoOffsetY moves it down
            // from the top edge.
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.topMargin = logoOffsetY;
            logoView.setLayoutParams(lp);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Drawable d = AssetImageLoader.loadDrawable(context, logoPath);
            // If decoding fails, the ImageView is still added: it stays empty but keeps its space
            // in the layout.
            if (d != null) {
                logoView.setImageDrawable(d);
            }
            rootLayout.addView(logoView);
        }

        // ========== Phone number prefix (configured offset from the bottom) ==========
        String prefixText = EvdaLixManager.getString(config, "numberPrefixText", null);
        if (prefixText != null && !prefixText.isEmpty()) {
            String colorStr = EvdaLixManager.getString(config, "numberColor", "#24292B");
            Integer sizeSp = EvdaLixManager.getInteger(config, "numberSize", null);
            int numSize = (sizeSp != null) ? sizeSp : 20;
            Integer offsetYDp = EvdaLixManager.getInteger(config, "numberOffsetYFromBottom", null);
            // With no offset configured, the prefix's bottom edge sits on the root's bottom edge.
            int numberOffsetDp = (offsetYDp != null) ? offsetYDp : 0;

            TextView prefixView = new TextView(context);
            prefixView.setText(prefixText);
            try {
                prefixView.setTextColor(Color.parseColor(colorStr));
            } catch (Exception e) {
                prefixView.setTextColor(Color.parseColor("#24292B"));
            }
            prefixView.setTextSize(TypedValue.COMPLEX_UNIT_SP, numSize);
            // positionPrefixByConfig or the exact alignment in alignPrefixToNumber makes the
            // prefix visible once it has a position.
            prefixView.setVisibility(View.INVISIBLE);
            rootLayout.addView(prefixView);

            // Posting defers both passes until the root's message queue runs, by which time the
            // root may have a size. Pass one checks for a zero size and skips itself if there is
            // none.
            rootLayout.post(() -> {
                // 第一步：按配置立即定位
                positionPrefixByConfig(prefixView, rootLayout, prefixText,
                        numSize, numberOffsetDp);

                // 第二步：延迟到 SDK 掩码到位后做精确对齐（前缀最右 ≈ 掩码最左）
                alignPrefixToNumber(prefixView, rootLayout, numberOffsetDp, 0);
            });
        }

        return rootLayout;
    }

    // ==================== Helpers ====================

    public static int dpToPx(Context context, float dp) {
        // The cast truncates. For example, 6 dp at density 2.75 is 16.5 px and becomes 16.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Debug: print full view tree, mark which views are ours. */
    public static void logViewTree(ViewGroup parent, View ourRoot, String indent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            boolean isOurs = child == ourRoot;
            String marker = isOurs ? " [OUR_ROOT]" : "";
            String info = child.getClass().getSimpleName()
                    + " " + child.getWidth() + "x" + child.getHeight()
                    + " @(" + (int) child.getX() + "," + (int) child.getY() + ")"
                    + " vis=" + child.getVisibility()
                    + marker;
            if (child instanceof TextView) {
                info += " text=\"" + ((TextView) child).getText() + "\"";
            }
            Log.d(TAG, indent + info);
            // The overlay's own root is printed but not descended into, so the dump shows only the
            // views around it.
            if (child instanceof ViewGroup && !isOurs) {
                logViewTree((ViewGroup) child, ourRoot, indent + "  ");
            }
        }
    }

    /**
     * 在父容器内递归查找"像号码文字"的 TextView：
     * <ol>
     *   <li>直接命中含 "****" 的 TextView</li>
     *   <li>否则返回第一个文本长度 1~20、底边 ≈ preferredBottom 的 TextView</li>
     *   <li>都没有则返回 {@code null}</li>
     * </ol>
     * <p>跳过 ourRoot 自身。
     */
    public static TextView findPrefixTextView(ViewGroup parent, View ourRoot, int preferredTop) {
        TextView bestMatch = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == ourRoot) continue;

            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                String txt = tv.getText().toString().trim();
                // A masked number wins at once and ends the whole search, ahead of any
                // length-and-position candidate seen earlier at this level.
                if (txt.contains("****")) {
                    return tv;
                }
                // The fallback needs 1 to 20 characters and a bottom edge within 30 px of
                // preferredTop. A preferredTop of 0 or less turns the fallback off. For example,
                // with preferredTop 2000, a view at y 1950 with height 60 has its bottom at 2010,
                // which differs by 10 and qualifies. getY is measured in the child's direct
                // parent.
                if (txt.length() > 0 && txt.length() <= 20
                        && preferredTop > 0
                        && Math.abs((int) (child.getY() + child.getHeight()) - preferredTop) < 30) {
                    if (bestMatch == null) {
                        bestMatch = tv;
                    }
                }
            }
            if (child instanceof ViewGroup) {
                TextView found = findPrefixTextView((ViewGroup) child, ourRoot, preferredTop);
                // Any hit from a nested group is returned at once, even a fallback candidate, so
                // it comes before later siblings of this level.
                if (found != null) return found;
            }
        }
        return bestMatch;
    }

    /**
     * 第一步：按配置立即定位前缀文字（不依赖 SDK）。
     * <p>x：以"000****0000"宽度的占位在根布局中水平居中，前缀右端贴在占位左侧。
     * <p>y：前缀底边距 rootHeight 为 {@code numberOffsetDp}。
     */
    public static void positionPrefixByConfig(TextView prefixView, View rootLayout,
                                               String prefixText, int numSizeSp, int numberOffsetDp) {
        Context ctx = rootLayout.getContext();
        int rootW = rootLayout.getWidth();
        int rootH = rootLayout.getHeight();
        // Without a size there is nothing to measure against, and the prefix stays invisible until
        // pass two finds the number.
        if (rootW <= 0 || rootH <= 0) {
            Log.w(TAG, "prefix: rootLayout has no size yet, skip config-based position");
            return;
        }

        // 1) 测量文字 → 计算前缀的最终 x
        Paint paint = new TextPaint();
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, numSizeSp, ctx.getResources().getDisplayMetrics()));

        // The width of this placeholder at the configured text size stands for the masked number's
        // width, since the real number view is not yet known.
        String placeholder = "000****0000";
        float digitAreaW = paint.measureText(placeholder);
        // Unspecified measure specs give the prefix its natural single-line size, with no limit
        // from the parent.
        prefixView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int prefixW = prefixView.getMeasuredWidth();
        int prefixH = prefixView.getMeasuredHeight();
        float leftBoundOfMask = rootW / 2f - digitAreaW / 2f;
        // Example: rootW 1080 and digitAreaW 400 give a left bound of 340. At density 3 the 6 dp
        // gap is 18 px, so a 100 px prefix lands at x 222.
        float targetX = leftBoundOfMask - dpToPx(ctx, 6) - prefixW;

        // 2) 计算前缀的最终 y（顶部坐标）：让前缀底边 ≈ rootH - numberOffsetDp
        int numOffsetPx = dpToPx(ctx, numberOffsetDp);
        // Example: rootH 2000 and an offset of 100 dp at density 3 (300 px) with prefixH 60 give y
        // 1640. The prefix's bottom is then at 1700.
        float targetY = rootH - numOffsetPx - prefixH;

        // Only x is clamped to 0, so a very wide prefix stops at the left edge. y is used
        // unclamped.
        prefixView.setX(Math.max(0, targetX));
        prefixView.setY(targetY);
        prefixView.setVisibility(View.VISIBLE);
        Log.d(TAG, "prefix: config-based x=" + targetX + " y=" + targetY
                + " numOffsetPx=" + numOffsetPx
                + " rootSize=" + rootW + "x" + rootH);
    }

    /**
     * 第二步：用延迟重试在 SDK 掩码到位后精确对齐（前缀放在号码文字左侧，垂直居中对齐）。
     */
    public static void alignPrefixToNumber(TextView prefixView, View rootLayout,
                                            int numberOffsetDp, int attempt) {
        long delay = (attempt == 0) ? 500 : 300; // 首次等 500ms，之后每次等 300ms
        rootLayout.postDelayed(() -> {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            // A root with no parent has left the page. Returning here ends the retry chain for
            // good.
            if (parent == null) return;

            int rootH = rootLayout.getHeight();
            // The root height minus the configured offset, in pixels. It is compared against bottom
            // edges in findPrefixTextView.
            int expectedNumberTopPx = rootH - dpToPx(rootLayout.getContext(), numberOffsetDp);

            TextView numberView = findPrefixTextView(parent, rootLayout, expectedNumberTopPx);

            if (numberView != null) {
                // 找到掩码 → 将窗口坐标换算为 rootLayout 内坐标精确对齐
                int[] numLoc = new int[2];
                numberView.getLocationInWindow(numLoc);
                int[] rootLoc = new int[2];
                rootLayout.getLocationInWindow(rootLoc);

                // Subtracting both window positions turns the number's position into the root's
                // own coordinates, which setX and setY expect.
                float relX = numLoc[0] - rootLoc[0];
                // relY is the number's vertical centre, so the prefix is centred on it rather than
                // aligned by its top.
                float relY = numLoc[1] - rootLoc[1] + numberView.getHeight() / 2f;

                prefixView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int prefixW = prefixView.getMeasuredWidth();
                int prefixH = prefixView.getMeasuredHeight();
                int gapPx = dpToPx(prefixView.getContext(), 6);

                // The prefix's right edge ends 6 dp to the left of the number's left edge.
                prefixView.setX(relX - prefixW - gapPx);
                prefixView.setY(relY - prefixH / 2f);
                prefixView.setVisibility(View.VISIBLE);
                Log.d(TAG, "prefix: exact-aligned x=" + prefixView.getX()
                        + " y=" + prefixView.getY()
                        + " numberText=\"" + numberView.getText() + "\"");
                return;
            }

            // attempt runs from 0 to 8, so the search runs nine times in all. After the last miss
            // the pass-one position stays, or the prefix stays invisible if pass one was skipped.
            if (attempt < 8) {
                alignPrefixToNumber(prefixView, rootLayout, numberOffsetDp, attempt + 1);
            } else {
                Log.d(TAG, "prefix: exact align gave up, using config-based position");
                logViewTree(parent, rootLayout, "");
            }
        }, delay);
    }
}
