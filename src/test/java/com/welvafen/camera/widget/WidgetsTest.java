/*
 * Covers four widgets on their own: TextIndicator's tab switching, AlbumTipsView inside
 * CameraActivity, GridView's drawing, and PermissionFragment's result reporting. tips builds a
 * fresh CameraActivity for each call with the given cameraType extra and looks for the tips view
 * directly under the content frame, returning null when there is none. The tips test needs a
 * dismissal to outlast the activity it was made in.
 */
package com.welvafen.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvafen.camera.CameraActivity;
import com.welvafen.camera.ui.AlbumTipsView;

import device.PermissionPrompt;
import host.Host;
import io.dcloud.PandoraEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    public void textIndicatorSwitchesOnATapAndIgnoresAnIndexPastItsTitles() {
        TextIndicator indicator = new TextIndicator(RuntimeEnvironment.getApplication());
        List<Integer> selected = new ArrayList<>();
        // The listener receives each selected index in order.
        indicator.setOnSelectedListener(selected::add);
        assertEquals("拍单页", ((TextView) indicator.getChildAt(0)).getText().toString());
        indicator.getChildAt(1).performClick();
        assertEquals(List.of(1), selected);
        assertEquals(1, indicator.getCurrent());
        // Index 2 is past the titles, so the current index stays 1 and no listener call is added.
        indicator.setCurrent(2);
        assertEquals(1, indicator.getCurrent());
    }

    private static AlbumTipsView tips(int type) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("cameraType", type)).setup().get();
        ViewGroup content = camera.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AlbumTipsView) return (AlbumTipsView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void albumTipsDismissalIsRememberedPerType() {
        AlbumTipsView report = tips(1);
        // Child 3 of the tips view's first child is the button tapped to dismiss it.
        View button = ((ViewGroup) report.getChildAt(0)).getChildAt(3);
        button.performClick();
        // The view leaves its parent only after posted work runs, so the looper runs until then.
        Host.waitFor(() -> report.getParent() == null);
        // A new camera of type 1 shows no tips, while type 2 still does, so the dismissal is kept
        // per cameraType.
        assertEquals(null, tips(1));
        assertTrue(tips(2) != null);
    }

    @Test
    public void gridViewDrawsCornerBracketsAndThirds() {
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        // A fixed 900×1200 layout gives known coordinates without a parent.
        grid.layout(0, 0, 900, 1200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888));
        grid.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Twelve lines are drawn, corner brackets and thirds; the ninth recorded line starts at
        // 900 / 3 = 300.
        assertEquals(12, drawn.getLinePaintHistoryCount());
        assertEquals(300f, drawn.getDrawnLine(8).startX, 0);
    }

    @Test
    public void permissionFragmentReportsThePersonsAnswerAndAnEmptyPermissionAsFalse() {
        PandoraEntry activity = Host.page();
        List<Boolean> results = new ArrayList<>();
        PermissionFragment.requestPermission(activity, Manifest.permission.CAMERA, results::add);
        // The answer is given only after the request has been recorded; answering earlier would
        // have nothing to reply to.
        Host.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        PermissionPrompt.answer(activity, true);
        Host.waitFor(() -> !results.isEmpty());
        assertEquals(List.of(true), results);

        // An empty permission name reports false without any answer being given.
        PermissionFragment.requestPermission(activity, "", results::add);
        Host.waitFor(() -> results.size() == 2);
        assertFalse(results.get(1));
    }
}
