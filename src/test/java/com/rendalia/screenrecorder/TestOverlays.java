package com.rendalia.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rendalia.base.callback.CallbackManager;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.Models;
import com.rendalia.base.window.OverlayManager;
import com.rendalia.base.window.WindowViewManager;
import com.rendalia.screenrecorder.capture.ScreenCapture;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.FloatingPreview;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.service.ScreenRecorderService;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Overlay windows: fresh singletons for each test, the views on screen, taps and time. */
public class TestOverlays {

    /** New overlay singletons bound to this test's application; no projection grant. */
    public static void reset() throws Exception {
        renew(FloatBallManager.class, "SingletonHolder");
        renew(FloatingPreview.class, "FloatingPreviewHolder");
        renew(ScreenCapture.class, "InstanceHolder");
        renew(WindowViewManager.class, "SingletonHolder");
        renew(OverlayManager.class, "SingletonHolder");
        Field manager = ScreenRecordManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        CallbackManager.getInstance().setStateListener(null);
        CallbackManager.getInstance().setPlayListener(null);
        VideoExtras.launchIntent = null;
        // ButterKnife's click debouncer is static and re-enabled by a post; a click late in an
        // earlier test whose looper ended first leaves every bound click off.
        Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.set(null, true);
    }

    private static void renew(Class<?> type, String holder) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = Class.forName(type.getName() + "$" + holder).getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** The views of the given type in the app's overlay windows, in the order they were added. */
    public static <T extends View> List<T> overlays(Class<T> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<T> found = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    /** Makes the manager report a recording in progress (true) or none (false); nothing is recorded. */
    public static void recording(boolean on) throws Exception {
        Field recorder = ScreenRecordManager.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        recorder.set(ScreenRecordManager.getInstance(), on ? new RecordEvents(RuntimeEnvironment.getApplication(),
                null, null, 0, null, "unused.mp4") : null);
    }

    /** Runs the next service start the app asked for, as the system would, and returns its action. */
    public static String runNextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(ScreenRecorderService.class, intent).create().handleIntent();
        return intent.getAction();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put down at (x0, y0), moved in one step to (x1, y1) if that is elsewhere, and lifted. */
    public static void touch(View view, float x0, float y0, float x1, float y1) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x1 != x0 || y1 != y0) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The Images tab's page events posted while it listens, from construction to close(). */
    public static class Pages {
        public final List<Models.Page> posted = new ArrayList<>();

        public Pages() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onPage(Models.Page page) {
            posted.add(page);
        }

        public void close() {
            EventBus.getDefault().unregister(this);
        }
    }
}
