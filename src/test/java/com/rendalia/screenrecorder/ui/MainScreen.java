package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen with storage granted, its pages, and the pop-up menus they open. */
final class MainScreen {
    private static ActivityController<MainActivity> opened;

    private MainScreen() {
    }

    static MainActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start();
    }

    /** Starts the main screen as it is, with the permissions it has. */
    static MainActivity start() {
        opened = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return opened.get();
    }

    /** Closes the screen started last, so its pages leave the app's event bus. */
    static void close() {
        if (opened != null) {
            opened.pause().stop().destroy();
            opened = null;
        }
    }

    /** The screen started last left for another app and shown again. */
    static void leaveAndReturn() {
        opened.pause().stop().restart().start().resume();
        idle(0);
    }

    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getName());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A press of the Back key. */
    static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    /** The list of the pop-up menu shown last. */
    private static ListView menu() {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(list);
        return list;
    }

    static String menuTitle(int position) {
        return ((MenuItem) menu().getAdapter().getItem(position)).getTitle().toString();
    }

    static void pickMenu(int position) {
        menu().performItemClick(null, position, 0);
        idle(0);
    }
}
