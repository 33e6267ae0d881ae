package com.rendalia.screenrecorder;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerImpl;

import butterknife.internal.DebouncingOnClickListener;

import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.window.WindowViewManager;
import com.rendalia.screenrecorder.alivideo.ui.AliYunEditorActivityTest;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Recording managers made again for each test's application, MediaStore's videos, the overlay windows. */
public final class TestRecording {
    private TestRecording() {
    }

    /**
     * The singletons keep the previous test's application, windows and projection result, and
     * ButterKnife's click guard stays shut after a click whose view never ran its posts.
     */
    public static void reset() throws Exception {
        set(DebouncingOnClickListener.class, "enabled", true);
        set(ScreenRecordManager.class, "instance", null);
        set(Class.forName(FloatBallManager.class.getName() + "$SingletonHolder"), "instance", create(FloatBallManager.class));
        set(Class.forName(WindowViewManager.class.getName() + "$SingletonHolder"), "instance", create(WindowViewManager.class));
        VideoExtras.launchIntent = null;
    }

    /** MediaStore, as the editor test has it, with a 2 s video row for each path in paths. */
    public static class Videos extends AliYunEditorActivityTest.MediaProvider {
        public static final List<String> paths = new CopyOnWriteArrayList<>();

        /** An empty MediaStore for this test. */
        public static void setUp() {
            paths.clear();
            Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        }

        /** Rows of the videos table; a fifth argument asks for that path only. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) && (args.length < 5 || args[4].equals(path))) {
                    cursor.newRow().add(MediaStore.Video.Media.DATA, path).add(MediaStore.Video.Media._ID, 1)
                            .add(MediaStore.Video.Media.TITLE, new File(path).getName())
                            .add(MediaStore.Video.Media.MIME_TYPE, "video/mp4").add(MediaStore.Video.Media.DURATION, 2000)
                            .add(MediaStore.Video.Media.DATE_ADDED, 1).add(MediaStore.Video.Media.SIZE, new File(path).length());
                }
            }
            return cursor;
        }
    }

    /** The overlay window of this type, or null. */
    public static <T extends View> T window(Class<T> type) {
        Context app = RuntimeEnvironment.getApplication();
        WindowManagerImpl manager = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** Sets a private field; target is the object, or the class for a static field. */
    public static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    public static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
