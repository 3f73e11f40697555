package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Full-screen view of the markdown table that Flutter sends as "markdown": its cells in rows and columns, scrollable
 * both ways, the header row bold, with a close button. When it closes, Flutter is told with
 * "markdownTableFullscreenClosed" on the plugin's channel.
 */
public final class MarkdownTableFullscreen {
    public static final MarkdownTableFullscreen INSTANCE = new MarkdownTableFullscreen();

    private MethodChannel channel;

    private int cellPadding;

    private Drawable.ConstantState cellBackground;

    public void setChannel(MethodChannel channel) {
        this.channel = channel;
    }

    /**
     * Prepares what open needs ahead of the first table: the cell padding and the bordered cell background.
     */
    public void prewarm(Context context) {
        cellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE);
        border.setStroke(Math.max(1, cellPadding / 8), Color.parseColor("#D0D7DE"));
        cellBackground = border.getConstantState();
    }

    /**
     * Replies true once the view shows, or false when the arguments hold no table.
     */
    public void open(Activity activity, Map<?, ?> arguments, MethodChannel.Result result) {
        List<List<String>> rows = parse(String.valueOf(arguments.get("markdown")));
        if (rows.isEmpty()) {
            result.success(false);
            return;
        }
        if (cellBackground == null) {
            prewarm(activity);
        }
        TableLayout table = new TableLayout(activity);
        for (int r = 0; r < rows.size(); r++) {
            TableRow row = new TableRow(activity);
            for (String text : rows.get(r)) {
                TextView cell = new TextView(activity);
                cell.setText(text);
                cell.setTextColor(Color.parseColor("#24292F"));
                cell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                cell.setBackground(cellBackground.newDrawable());
                if (r == 0) {
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                }
                row.addView(cell);
            }
            table.addView(row);
        }
        HorizontalScrollView across = new HorizontalScrollView(activity);
        across.addView(table);
        ScrollView down = new ScrollView(activity);
        down.addView(across);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        root.addView(down);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        Button close = new Button(activity);
        close.setText("关闭");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            if (channel != null) {
                channel.invokeMethod("markdownTableFullscreenClosed", null);
            }
        });
        dialog.show();
        result.success(true);
    }

    /**
     * The table's rows of cells: lines of the form | a | b |, without the |---| line under the header.
     */
    static List<List<String>> parse(String markdown) {
        List<List<String>> rows = new ArrayList<>();
        for (String line : markdown.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("|") || trimmed.matches("\\|?(\\s*:?-+:?\\s*\\|)+\\s*:?-*:?\\s*")) {
                continue;
            }
            String inner = trimmed.substring(1, trimmed.endsWith("|") && trimmed.length() > 1 ? trimmed.length() - 1 : trimmed.length());
            List<String> cells = new ArrayList<>();
            for (String cell : inner.split("\\|", -1)) {
                cells.add(cell.trim());
            }
            rows.add(cells);
        }
        return rows;
    }
}
