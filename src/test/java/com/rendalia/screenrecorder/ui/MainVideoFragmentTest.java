/*
 * Tests the main screen's video page with MediaStore served from an in-memory SQLite database.
 * setUp creates the video and thumbnails tables and writes a 40x24 thumbnail PNG, then registers
 * MediaProvider under MediaStore's authority; the Scanner shadow reports each scanned path as done
 * at once. video() writes a 2048-byte file and its row, and open() starts the screen with storage
 * granted and keeps the page and its list. row() lays the list out at 480x2000 before returning a
 * holder's view, and await() waits for an adapter count. Tests drive rows, menus, dialogs, the
 * selection bar, the record listener and event-bus posts, then check rows, files and toasts.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.EventMessage;
import com.rendalia.base.eventbus.model.MessageEvent;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.thumbnail.ThumbnailLoader;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.RecordEvents;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.alivideo.TestMedia;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.ui.AliYunEditorActivityTest;
import com.rendalia.screenrecorder.alivideo.ui.AliYunEditorActivity;
import com.rendalia.screenrecorder.alivideo.ui.VideoPreviewActivity;
import com.rendalia.screenrecorder.dialog.VideoRenameDialog;
import com.rendalia.screenrecorder.ui.video.VideoListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainVideoFragmentTest.Scanner.class)
public class MainVideoFragmentTest {
    private MainActivity main;
    private View page;
    private RecyclerView list;

    /** MediaStore's video and thumbnail tables in SQLite, queried with the scanner's own SQL. */
    public static class MediaProvider extends AliYunEditorActivityTest.MediaProvider {
        /**
         * Static because Robolectric builds the provider instance itself; setUp fills both fields
         * before registering it.
         */
        static SQLiteDatabase db;
        static String thumbnail;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any uri other than the external video content uri is answered from thumbnails;
            // selection, args and order go straight to SQLite.
            String table = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? "video" : "thumbnails";
            return db.query(table, projection, selection, args, null, null, order);
        }

        /** Every listed video has the same small thumbnail. */
        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String type, Bundle opts) throws FileNotFoundException {
            // Only checks that a video row exists for the uri's last segment; a missing id throws
            // FileNotFoundException. Length -1 means the whole file.
            try (Cursor row = db.query("video", null, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
                if (!row.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(thumbnail), ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
        }
    }

    /** The media scanner: reports each scanned path done, as the system does once it is indexed. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path is reported done synchronously, with a null uri; with no callback nothing
            // is reported.
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, null);
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        TestMedia.runIoInline();
        // create(null) gives a new in-memory database for every test.
        MediaProvider.db = SQLiteDatabase.create(null);
        MediaProvider.db.execSQL("CREATE TABLE video (_id INTEGER, _data TEXT, title TEXT, mime_type TEXT, duration INTEGER, date_added INTEGER, _size INTEGER)");
        MediaProvider.db.execSQL("CREATE TABLE thumbnails (_data TEXT, video_id INTEGER)");
        // The thumbnail is 24 px high, so a cover bitmap of that height came through this
        // provider.
        MediaProvider.thumbnail = TestImages.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.png").getPath(), 40, 24);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        MainScreen.close();
        RxJavaPlugins.reset();
        MediaProvider.db.close();
    }

    /** A file in dir and its MediaStore row. */
    private static String video(String dir, int id, String title, long durationMs, long added) throws Exception {
        // mkdirs creates the storage folder if needed. The file holds 2048 zero bytes, matching
        // _size, and the row shows that as "2.0K".
        new File(dir).mkdirs();
        File file = new File(dir, title + ".mp4");
        Files.write(file.toPath(), new byte[2048]);
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_data", file.getPath());
        row.put("title", title);
        row.put("mime_type", "video/mp4");
        // duration is in milliseconds, and date_added decides the order, newest first.
        row.put("duration", durationMs);
        row.put("date_added", added);
        row.put("_size", 2048);
        MediaProvider.db.insert("video", null, row);
        return file.getPath();
    }

    private void open() throws Exception {
        main = MainScreen.open();
        page = MainScreen.page(main, MainVideoFragment.class).getView();
        list = page.findViewById(R.id.video_recycler_view);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.video_file_name)).getText().toString();
    }

    private void await(int rows) throws Exception {
        TestMedia.await(() -> list.getAdapter().getItemCount() == rows);
    }

    /** The row at position as the list draws it now. */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsRecordedAndEditedVideosNewestFirstWithFilterCounts() throws Exception {
        // Four rows are written, but "blink", 900 ms long, gets none: the list and the "All" count
        // show three, ordered cut (300), new (200), old (100).
        video(StoragePaths.recordDir, 1, "old", 5000, 100);
        video(StoragePaths.videoEditDir, 2, "cut", 83500, 300);
        video(StoragePaths.recordDir, 3, "new", 2000, 200);
        video(StoragePaths.recordDir, 4, "blink", 900, 400);
        open();
        await(3);
        assertEquals("cut", title(0));
        assertEquals("new", title(1));
        assertEquals("old", title(2));
        View row = row(0);
        // 83500 ms is 83 s, shown as "01:23".
        assertEquals("01:23", ((TextView) row.findViewById(R.id.item_video_time_count)).getText().toString());
        assertEquals("2.0K", ((TextView) row.findViewById(R.id.video_file_size)).getText().toString());
        ImageView cover = row.findViewById(R.id.video_cover);
        // Waits until the cover holds the provider's 24 px high thumbnail.
        TestMedia.await(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 24);

        page.findViewById(com.rendalia.base.base.R.id.toolbar_right).performClick();
        assertEquals("All (3)", MainScreen.menuTitle(0));
        assertEquals("Recorded (2)", MainScreen.menuTitle(1));
        assertEquals("Edited (1)", MainScreen.menuTitle(2));
        // The Edited filter leaves only "cut".
        MainScreen.pickMenu(2);
        await(1);
        assertEquals("cut", title(0));
    }

    /**
     * Opens the row's overflow menu and picks item: below, 1 renames and 0 deletes.
     */
    private void menuOfRow(int position, int item) {
        row(position).findViewById(R.id.item_iv_more).performClick();
        MainScreen.pickMenu(item);
    }

    /**
     * Taps the positive button of the latest dialog and drains the looper.
     */
    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(com.rendalia.base.base.R.id.confirm_positive).performClick();
        MainScreen.idle(0);
    }

    @Test
    public void aRowPlaysOpensTheEditorRenamesAndDeletes() throws Exception {
        String trip = video(StoragePaths.recordDir, 1, "trip", 5000, 100);
        String beach = video(StoragePaths.recordDir, 2, "beach", 5000, 200);
        open();
        await(2);

        // "beach" (added 200) is newer than "trip" (added 100), so row 1 is trip.
        row(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(trip, play.getStringExtra("video_path"));
        row(1).findViewById(R.id.item_iv_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AliYunEditorActivity.class.getName(), edit.getComponent().getClassName());
        List<MediaInfo> media = edit.getParcelableArrayListExtra("key_media_info");
        assertEquals(trip, media.get(0).path);

        menuOfRow(1, 1);
        VideoRenameDialog rename = (VideoRenameDialog) main.getSupportFragmentManager().findFragmentByTag("RenameDialog");
        EditText name = rename.getView().findViewById(R.id.edit);
        assertEquals("trip", name.getText().toString());
        // An empty name is refused with the video_rename_invalidate_name toast.
        name.setText("");
        rename.getView().findViewById(R.id.ok).performClick();
        assertEquals(main.getString(R.string.video_rename_invalidate_name), ShadowToast.getTextOfLatestToast());
        MainScreen.idle(0);
        name.setText("hike");
        rename.getView().findViewById(R.id.ok).performClick();
        MainScreen.idle(0);
        // The rename moves trip.mp4 to hike.mp4 in the same folder and updates the row's title.
        assertEquals("hike", title(1));
        assertFalse(new File(trip).exists());
        assertTrue(new File(new File(trip).getParent(), "hike.mp4").exists());
        // The name of the other video is refused, and neither file is lost.
        menuOfRow(1, 1);
        rename = (VideoRenameDialog) main.getSupportFragmentManager().findFragmentByTag("RenameDialog");
        ((EditText) rename.getView().findViewById(R.id.edit)).setText("beach");
        rename.getView().findViewById(R.id.ok).performClick();
        MainScreen.idle(0);
        assertEquals(main.getString(R.string.video_rename_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(new File(trip).getParent(), "hike.mp4").exists());

        // Row 0 is beach; once confirmed, both its file and its row go.
        menuOfRow(0, 0);
        confirm();
        await(1);
        assertFalse(new File(beach).exists());
        assertEquals("hike", title(0));
    }

    @Test
    public void longPressSelectsThenSelectAllDeletesAndCancelOrBackLeaves() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // The clips get date_added 1 to 3 and "kept" gets 0, so the rows read clip3, clip2,
            // clip1, kept.
            video(StoragePaths.recordDir, i, "clip" + i, 5000, i);
        }
        String kept = video(StoragePaths.recordDir, 4, "kept", 5000, 0);
        open();
        await(4);
        TextView right = page.findViewById(com.rendalia.base.base.R.id.toolbar_right);
        ViewGroup bar = main.findViewById(R.id.bottom_layout_container);

        // A long press enters selection: the toolbar's right text becomes "Cancel" and the bar
        // counts "1 selected". Tapping Cancel hides the bar and empties that text.
        row(0).performLongClick();
        assertEquals("Cancel", right.getText().toString());
        TextView count = bar.findViewById(R.id.video_select_count);
        assertEquals("1 selected", count.getText().toString());
        right.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", right.getText().toString());

        row(0).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Back leaves selection without finishing the activity.
        MainScreen.back(main);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.isFinishing());

        row(1).performLongClick();
        // Select-all marks all four rows; tapping row 3 ("kept") unmarks it, so the delete removes
        // the three clips only.
        bar.findViewById(R.id.video_select_state).performClick();
        assertEquals("4 selected", count.getText().toString());
        row(3).performClick();
        assertEquals("3 selected", count.getText().toString());
        bar.findViewById(R.id.video_select_delete).performClick();
        confirm();
        await(1);
        MainScreen.idle(1000);
        assertEquals("kept", title(0));
        assertTrue(new File(kept).exists());
        assertFalse(new File(StoragePaths.recordDir, "clip1.mp4").exists());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void newRecordingsAndEditResultsAddRowsAndDeletedFilesLoseTheirs() throws Exception {
        String old = video(StoragePaths.recordDir, 1, "old", 5000, 100);
        open();
        await(1);

        // A recording's end reaches the page through its record listener.
        String recorded = video(StoragePaths.recordDir, 2, "recorded", 5000, 200);
        // The page's private recordEventListener is reached by reflection; onStopped with the new
        // path puts "recorded" (added 200) on top.
        Field recorder = MainVideoFragment.class.getDeclaredField("recordEventListener");
        recorder.setAccessible(true);
        ((RecordEvents.RecordEventListener) recorder.get(MainScreen.page(main, MainVideoFragment.class))).onStopped(null, recorded);
        await(2);
        assertEquals("recorded", title(0));

        // A MessageEvent whose message is a path adds that video; "edited" (added 300) goes on
        // top.
        MessageEvent result = new MessageEvent();
        result.message = video(StoragePaths.videoEditDir, 3, "edited", 5000, 300);
        EventBusHelper.getInstance().post(result);
        await(3);
        assertEquals("edited", title(0));

        // Another screen deleted the old recording; a path not in the list takes no row away.
        List<Integer> removed = new ArrayList<>();
        // Records the start position of every removal the adapter reports.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed.add(start);
            }
        });
        EventMessage gone = new EventMessage();
        gone.tag = old;
        // With rows edited, recorded, old, the old file's path removes position 2. The unknown
        // path that follows reports nothing, so the list stays [2].
        EventBusHelper.getInstance().post(gone);
        await(2);
        gone.tag = "/elsewhere/other.mp4";
        EventBusHelper.getInstance().post(gone);
        MainScreen.idle(0);
        assertEquals(Collections.singletonList(2), removed);
        assertEquals("edited", title(0));
        assertEquals("recorded", title(1));
    }

    @Test
    public void aThumbnailArrivingAfterItsRowShowsAnotherVideoStaysOffThatRow() throws Exception {
        open();
        List<ThumbnailLoader.ThumbnailListener> asked = new ArrayList<>();
        // The loader only collects listeners, so the test decides when, and in what order, the
        // thumbnails arrive.
        ThumbnailLoader loader = new ThumbnailLoader(main) {
            @Override
            public void loadThumbnail(int type, int fileId, int dbId, ThumbnailListener listener) {
                asked.add(listener);
            }
        };
        List<MediaItem> videos = new ArrayList<>();
        for (int id = 1; id <= 2; id++) {
            MediaItem video = new MediaItem();
            // type 1 with videoIds 1 and 2 matches the keys makeKey(1, 1) and makeKey(1, 2) used
            // below.
            video.type = 1;
            video.videoId = id;
            videos.add(video);
        }
        VideoListAdapter adapter = new VideoListAdapter(main, list, videos, loader);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // A fast scroll binds the row to the first video, then to the second, before a thumbnail is back.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        Bitmap second = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The second video's thumbnail arrives first and the first video's arrives late. The row
        // is bound to video 2 by then, so only the second bitmap must end up on the cover.
        asked.get(1).onThumbnailGenerate(ThumbnailLoader.makeKey(1, 2), second, null);
        asked.get(0).onThumbnailGenerate(ThumbnailLoader.makeKey(1, 1), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null);
        ImageView cover = holder.itemView.findViewById(R.id.video_cover);
        assertSame(second, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void aRowMediaStoreListsWithoutAnIdStillShowsItsThumbnail() throws Exception {
        // The loader fetches by its second id when the first is -1.
        video(StoragePaths.recordDir, -1, "unlisted", 5000, 100);
        open();
        await(1);
        ImageView cover = row(0).findViewById(R.id.video_cover);
        TestMedia.await(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 24);
    }
}
