/*
 * Checks that the fake timer overlay, and the listener it adds to ScreenRecordManager, are both
 * removed at a normal stop and not only after an error. Reflection reaches the manager's private
 * listener list and its stop notification. The notification is invoked on a separate thread, as
 * the recorder would send it. The check runs in two rounds, so anything left over from the first
 * round would show up as a count of 2 in the second.
 */
package com.rendalia.screenrecorder.widget;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FakeTimeViewTest {

    @Test
    public void fakeTimerOverlayAndItsListenerGoAtEveryStopNotOnlyOnAnError() throws Exception {
        TestOverlays.reset();
        ShadowSettings.setCanDrawOverlays(true);
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        Field listeners = ScreenRecordManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // What the manager does when its recorder reports the end, from the recorder's thread.
        Method stopped = ScreenRecordManager.class.getDeclaredMethod("notifyListenersStopped", Throwable.class, String.class);
        stopped.setAccessible(true);
        // A second show after a clean stop must again give exactly one overlay and one listener.
        for (int start = 0; start < 2; start++) {
            FakeTimeView.show();
            idle(1000);
            assertEquals(1, overlays(FakeTimeView.class).size());
            assertEquals(1, ((List<?>) listeners.get(manager)).size());
            Thread recorder = new Thread(() -> {
                try {
                    // A null throwable with a file name models a stop that ended without an error.
                    stopped.invoke(manager, null, "done.mp4");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            recorder.start();
            // join ensures that the notification has been sent before the main looper is idled, so
            // any removal it posted can run before the checks.
            recorder.join();
            idle(100);
            assertTrue(overlays(FakeTimeView.class).isEmpty());
            assertTrue(((List<?>) listeners.get(manager)).isEmpty());
        }
    }
}
