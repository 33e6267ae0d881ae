/*
 * Robolectric tests of GuideLauncher.showGuide for both ways it shows a permission guide. Without
 * overlay permission, the launcher starts PermissionTipsActivity, which the test builds from the
 * recorded intent; it must hold a PermissionGuideView and a Lottie animation that loads. With
 * overlay permission, the guide is added straight to the WindowManager and goes away after five
 * seconds. The helpers find views by type, run the guide's delayed post on the main looper, and
 * wait for an animation's composition.
 */
package mobi.melvono.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.time.Duration;
import java.util.List;

import mobi.melvono.permissionsdk.PermissionTipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GuideLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search that checks the view itself before its children; the first match in child
     * order wins, and null comes back when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void awaitComposition(LottieAnimationView animation) throws InterruptedException {
        // Polls up to 200 times with 10 ms of real sleep, about two seconds, idling the main
        // looper each time so results posted there are delivered; the assert fails if no
        // composition arrived.
        for (int i = 0; i < 200 && animation.getComposition() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(animation.getComposition());
    }

    private void show(String permission) {
        GuideLauncher.showGuide(app, GuideLauncher.GuideParams.of(new String[]{permission}));
        // Runs just the guide's post, 500 ms on: a playing animation's frames would move the clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void withoutOverlayTheTipsActivityShowsTheAnimatedGuide() throws InterruptedException {
        for (String manufacturer : new String[]{"Google", "Xiaomi"}) {
            ShadowBuild.setManufacturer(manufacturer);
            show(Manifest.permission.SYSTEM_ALERT_WINDOW);
            // Takes the intent off the recorded queue, so the next manufacturer's run reads its
            // own intent.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(PermissionTipsActivity.class.getName(), intent.getComponent().getClassName());
            // setup() drives the activity through create, start and resume, so its content view
            // exists.
            Activity tips = Robolectric.buildActivity(PermissionTipsActivity.class, intent).setup().get();
            View content = tips.findViewById(android.R.id.content);
            assertNotNull(find(content, PermissionGuideView.class));
            awaitComposition(find(content, LottieAnimationView.class));
        }
    }

    @Test
    public void withOverlayTheGuideIsAWindowForFiveSeconds() throws InterruptedException {
        // Reports overlay permission as granted, so the launcher takes the window path instead of
        // starting the activity.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        show(Manifest.permission.CAMERA);
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        // The window's first TextView must contain the app's label, read through labelRes.
        assertTrue(find(views.get(0), TextView.class).getText().toString().contains(app.getString(app.getApplicationInfo().labelRes)));
        // Moves the looper clock five seconds on, which must run the window's removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(windows.getViews().isEmpty());

        show(Manifest.permission.PACKAGE_USAGE_STATS);
        // The earlier window is gone, so index 0 is the new guide's window.
        awaitComposition(find(windows.getViews().get(0), LottieAnimationView.class));
    }
}
