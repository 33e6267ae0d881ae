/*
 * Exercises the full-screen paint overlay and reads back pixels from its drawing bitmap. The first
 * test picks a colour and size, draws, erases, undoes twice, asks for screenshot consent through
 * the cut icon, and closes the panel. The second test checks that a tap leaves a dot, and that the
 * dot survives the paint view being detached and reattached. Each test resets the overlays and
 * allows drawing before FloatBallManager adds the panel.
 */
package com.rendalia.screenrecorder.widget;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static com.rendalia.screenrecorder.TestOverlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltavan.editlibrary.editimage.view.VideoPaintView;
import com.rendalia.base.ui.TransparentScreenCaptureActivity;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.floatball.FloatBallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintFloatingViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void panelDrawsInThePickedColourAndSizeErasesUndoesCutsAndCloses() throws Exception {
        TestOverlays.reset();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FloatBallManager.getInstance().addFullScreenView();
        idle(100);
        PaintFloatingView panel = overlays(PaintFloatingView.class).get(0);
        VideoPaintView paint = panel.findViewById(R.id.paint_view);
        ImageView eraser = panel.findViewById(R.id.paint_eraser_iv);

        // Green (the fourth of eight colours) and the smallest size, then the picker closes.
        panel.findViewById(R.id.paint_palette_iv).performClick();
        idle(100);
        ColorPickerView colors = panel.findViewById(R.id.color_view);
        // x = 3.5 * width / 8 is the middle of the fourth of eight equal slots, which runs from
        // 3w/8 to 4w/8.
        touch(colors, colors.getWidth() * 3.5f / 8, 10, colors.getWidth() * 3.5f / 8, 10);
        SizePickerView sizes = panel.findViewById(R.id.size_view);
        // x = 0 is the left end of the size picker, where the smallest size lies.
        touch(sizes, 0, 10, 0, 10);
        // The size picker's tip shows the chosen colour, which proves the colour pick reached it.
        assertEquals(Color.GREEN, sizes.getColorTipColor());
        panel.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, panel.findViewById(R.id.ll_paint_color_size).getVisibility());

        // A 2 px green line (5 dp knob, radius 2) across y = 100; the 10 px start width is gone.
        TestImages.drag(paint, 40, 100, 200, 100);
        // A pixel value of 0 means fully transparent, so the clear pixel at y = 103, three below
        // the line, shows that the old 10 px width is no longer used.
        assertEquals(Color.GREEN, paint.getPaintBit().getPixel(120, 100));
        assertEquals(0, paint.getPaintBit().getPixel(120, 103));
        eraser.performClick();
        assertEquals(R.drawable.paint_eraser_select_icon, shadowOf(eraser.getDrawable()).getCreatedFromResId());
        // A vertical stroke that crosses the green line at (100, 100).
        TestImages.drag(paint, 100, 80, 100, 120);
        assertEquals(0, paint.getPaintBit().getPixel(100, 100));
        // The first undo removes the eraser stroke and brings the green back; the second undo
        // removes the line itself.
        panel.findViewById(R.id.paint_revoke_iv).performClick();
        assertEquals(Color.GREEN, paint.getPaintBit().getPixel(100, 100));
        panel.findViewById(R.id.paint_revoke_iv).performClick();
        assertEquals(0, paint.getPaintBit().getPixel(120, 100));

        // The cut icon asks for the screenshot consent first.
        panel.findViewById(R.id.paint_cut_iv).performClick();
        // The cut icon starts the capture consent activity before any cut is made.
        assertEquals(TransparentScreenCaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        panel.findViewById(R.id.paint_close_iv).performClick();
        // Close removes the panel's overlay window entirely.
        assertTrue(overlays(PaintFloatingView.class).isEmpty());
    }

    @Test
    public void aTapLeavesADotThatOutlivesTheViewLeavingItsWindow() throws Exception {
        TestOverlays.reset();
        ShadowSettings.setCanDrawOverlays(true);
        FloatBallManager.getInstance().addFullScreenView();
        idle(100);
        VideoPaintView paint = overlays(PaintFloatingView.class).get(0).findViewById(R.id.paint_view);
        // A tap with equal start and end points; the dot is black because the picker was not used
        // in this test.
        touch(paint, 60, 60, 60, 60);
        assertEquals(Color.BLACK, paint.getPaintBit().getPixel(60, 60));

        // Taken out of its layout and put back, as a pager does with its pages.
        ViewGroup parent = (ViewGroup) paint.getParent();
        // The index is kept so that the view returns to the same slot in its parent.
        int index = parent.indexOfChild(paint);
        parent.removeView(paint);
        parent.addView(paint, index);
        idle(100);
        // After the detach and reattach, the bitmap still holds the dot rather than being
        // recreated blank.
        assertEquals(Color.BLACK, paint.getPaintBit().getPixel(60, 60));
    }
}
