/*
 * Drives the video editor and its preview screens through their views under Robolectric. open()
 * starts AliYunEditorActivity on a "trip" recording registered with the media shadows, page()
 * switches the edit page, range(), drag() and pickTime() set the span, and save() or apply() tap
 * Save and read the exported file. Exports run with RxJava's io scheduler inline, while their
 * results, the finish-screen intent and the "created" bus event, come through the main looper, so
 * tests idle or await after each tap. Outputs are read as the joined sample bytes, "tripv" for the
 * video sample and "tripa" for the audio one, and every screen made by start() is closed in
 * tearDown.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.TextureView;
import android.widget.TextView;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.widget.wheelview.WheelView;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.TestMedia;
import com.rendalia.screenrecorder.alivideo.edit.EditPlayThread;
import com.rendalia.screenrecorder.alivideo.effects.VideoSliceSeekBar;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.model.VideoParam;
import com.rendalia.screenrecorder.alivideo.view.AlivcEditView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AliYunEditorActivityTest {
    /**
     * Paths posted as created on the app's event bus; save() checks that the latest one is the
     * output it found.
     */
    private TestMedia.Events events;
    private AliYunEditorActivity editor;
    /**
     * Every MediaPlayer made after setUp, oldest first, so lastPlayer() is the newest screen's
     * player.
     */
    private List<MediaPlayer> players;
    /**
     * Screens built through start(), kept so tearDown can close them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** MediaStore as the video picker reads it: one row for the "beach" recording. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric makes the provider instance itself; query reads it on each
         * call, so a test sets it before the picker asks for rows.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the external video table has a row; any other URI gets an empty cursor with the
            // asked columns.
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                // MatrixCursor's row builder skips columns not in the projection, so the caller
                // gets only those it asked for. The row has id 7 and a 4000 ms duration whatever
                // file path holds.
                cursor.newRow().add(MediaStore.Video.Media.DATA, path).add(MediaStore.Video.Media._ID, 7)
                        .add(MediaStore.Video.Media.TITLE, "beach").add(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                        .add(MediaStore.Video.Media.DURATION, 4000).add(MediaStore.Video.Media.DATE_ADDED, 1)
                        .add(MediaStore.Video.Media.SIZE, 16);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must come before open(), because players() only records players made after its listener
        // is set.
        TestMedia.runIoInline();
        players = TestMedia.players();
        events = new TestMedia.Events();
    }

    @After
    public void tearDown() {
        // Closed screens end their progress threads and timers, which would keep posting to later tests' main looper.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        events.stop();
        // Also drops the TestScheduler that one test installs for io work.
        RxJavaPlugins.reset();
    }

    /** Builds and starts a screen, which the test's end closes. */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    private void open() throws Exception {
        open(10_000);
    }

    /** Opens the editor on a "trip" recording, as the preview's Edit does, and lets it play. */
    private void open(int durationMs) throws Exception {
        // The recording holds one video sample "tripv" and one audio sample "tripa", with the
        // player and metadata shadows reporting durationMs.
        String source = TestMedia.video("trip", durationMs);
        MediaInfo info = new MediaInfo();
        info.path = source;
        info.type = 1;
        info.duration = durationMs;
        info.mimeType = "video/mp4";
        info.title = "trip";
        VideoParam param = new VideoParam.Builder().setRatioMode(3).setResolutionMode(2).build();
        param.addMediaInfo(info);
        ArrayList<MediaInfo> infos = new ArrayList<>();
        infos.add(info);
        Intent intent = new Intent().putExtra("video_param", param.getParam()).putParcelableArrayListExtra("key_media_info", infos);
        editor = start(AliYunEditorActivity.class, intent).get();
        TextureView playView = editor.findViewById(R.id.play_view);
        // The test hands the play view's listener a surface itself, so the editor's player gets
        // one as it would once the view was on screen.
        playView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms of fake time, running every post due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void page(EditPage page) {
        RecyclerView pages = editor.findViewById(R.id.bottom_recycler_view);
        // The page list's adapter positions follow EditPage's order, so ordinal() picks the cell;
        // if that holder is not laid out the lookup returns null and the click throws.
        pages.findViewHolderForAdapterPosition(page.ordinal()).itemView.performClick();
        idle();
    }

    private void range(int left, int right) {
        VideoSliceSeekBar bar = editor.findViewById(R.id.video_slice_seek_bar);
        // Both handles take percentages of the video's length: range(20, 50) on a 10 s recording
        // is 2 s to 5 s, and range(1, 2) on 2,400,000 ms is 24 s to 48 s.
        bar.setRightProgress(right, true);
        bar.setLeftProgress(left, true);
    }

    /** Applies the page and returns the content of the result shown on the finish screen. */
    private String apply() throws Exception {
        return save(editor);
    }

    /** Taps Save on the editor or a preview and returns the content of the result it shows. */
    private String save(Activity screen) throws Exception {
        screen.findViewById(com.rendalia.base.base.R.id.toolbar_right).performClick();
        // The export may finish on another thread, so the main looper is run until the finish
        // screen's start is queued.
        TestMedia.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent finish = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoFinishActivity.class.getName(), finish.getComponent().getClassName());
        String output = finish.getStringExtra("VIDEO_PATH");
        assertTrue(output.startsWith(StoragePaths.videoEditDir));
        // The path posted last on the bus has to be this output, so the save announced the file it
        // wrote.
        assertEquals(output, events.created.get(events.created.size() - 1));
        // A successful save also finishes the screen that made it.
        assertTrue(screen.isFinishing());
        return TestMedia.read(output);
    }

    /** Opens the current page's preview. */
    private <T extends Activity> T preview(Class<T> type) {
        editor.findViewById(R.id.operation_preview).performClick();
        // Robolectric only queues the started intent; it is checked here and then built as a real
        // screen.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = start(type, intent).get();
        idle();
        return screen;
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void trimKeepsTheRangeAndRemoveMiddleCutsIt() throws Exception {
        open();
        range(20, 50);
        // Every registered sample sits at time 0: video keeps the sync sample before the start,
        // audio before the start is left out.
        assertEquals("tripv", apply());

        // A second editor on the same recording; the first, finished by its save, is still closed
        // in tearDown.
        open();
        page(EditPage.REMOVE_MIDDLE);
        editor.findViewById(R.id.operation_name).performClick();
        idle();
        // Tapping the page's action before any range is chosen only shows the minimum-length toast
        // and opens no finish screen.
        assertEquals(editor.getString(R.string.remove_middle_min_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        range(20, 50);
        // Cutting 2 s to 5 s leaves both time-0 samples, so video and audio are both kept.
        assertEquals("tripvtripa", apply());
    }

    @Test
    public void mergeAddsPickedClipsDeletesOneAndJoinsThemInOrder() throws Exception {
        // The recording is registered before the provider whose row points at it.
        MediaProvider.path = TestMedia.video("beach", 4000);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        open();
        page(EditPage.MERGE);

        // Asks for a clip to go after the original; the picker's intent is run as a real
        // VideoSelectActivity.
        editor.findViewById(R.id.right_select_video).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        VideoSelectActivity select = start(VideoSelectActivity.class, pick).get();
        RecyclerView grid = select.findViewById(R.id.video_select_list);
        // The grid loads its rows off the main thread, so the looper runs until the one row
        // arrives.
        TestMedia.await(() -> grid.getAdapter().getItemCount() == 1);
        idle();
        // Tapping the row sets the picker's result, which is handed to the editor as if the picker
        // had returned.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picked = shadowOf(select).getResultIntent();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();

        // The same beach clip is added again, this time before the original, giving beach, trip,
        // beach.
        editor.findViewById(R.id.left_select_video).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, picked);
        idle();
        // The clip just added before the original is the selected one.
        editor.findViewById(R.id.selected_video_delete).performClick();
        idle();
        preview(VideoClipPreviewActivity.class);
        // After the deletion the preview plays trip (10 s) then beach (4 s); 11 s of fake time
        // lands in beach, so the newest player holds the beach file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(DataSource.toDataSource(MediaProvider.path), shadowOf(lastPlayer()).getDataSource());

        // Trip's two samples come first, then beach's.
        assertEquals("tripvtripabeachvbeacha", apply());
    }

    @Test
    public void cropAndSpeedGoThroughTheEngine() throws Exception {
        open();
        page(EditPage.CROP);
        // A crop with no change still writes both samples.
        assertEquals("tripvtripa", apply());

        open();
        page(EditPage.TIME);
        // After ib_more the time label shows 00:05 for the 10 s recording; the test waits for that
        // label before saving.
        editor.findViewById(R.id.ib_more).performClick();
        TextView duration = editor.findViewById(R.id.time_duration);
        TestMedia.await(() -> "00:05".equals(duration.getText().toString()));
        assertEquals("tripvtripa", apply());
    }

    @Test
    public void trimAndCutPreviewsPlayAroundTheRangeAndSaveOnce() throws Exception {
        // A 40-minute recording, so each percent is 24 s and range(1, 2) spans 24 s to 48 s.
        open(2_400_000);
        range(1, 2);
        VideoClipPreviewActivity trim = preview(VideoClipPreviewActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // After 25 s of fake time the player is at or past the 24 s start and less than 6 s beyond
        // it.
        assertTrue(lastPlayer().getCurrentPosition() >= 24_000 && lastPlayer().getCurrentPosition() < 30_000);
        trim.findViewById(com.rendalia.base.base.R.id.toolbar_right).performClick();
        idle();
        // The preview's Save exports once: one created event, holding only the video sample, since
        // the audio at time 0 lies before the start.
        assertEquals(1, events.created.size());
        assertEquals("tripv", TestMedia.read(events.created.get(0)));
        assertTrue(trim.isFinishing());

        open(2_400_000);
        page(EditPage.REMOVE_MIDDLE);
        range(1, 2);
        preview(VideoClipPreviewActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // Within 25 s playback has passed 48 s, so the removed span from 24 s to 48 s was skipped
        // rather than played.
        assertTrue(lastPlayer().getCurrentPosition() >= 48_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // 60 s more passes 100 s, so playback goes on past the cut.
        assertTrue(lastPlayer().getCurrentPosition() >= 100_000);
    }

    @Test
    public void cropAndSpeedPreviewsSave() throws Exception {
        open();
        page(EditPage.CROP);
        assertEquals("tripvtripa", save(preview(VideoPreviewPartActivity.class)));
        open();
        page(EditPage.TIME);
        editor.findViewById(R.id.ib_more).performClick();
        assertEquals("tripvtripa", save(preview(VideoSpeedPreviewActivity.class)));
    }

    @Test
    public void typingAStartTimeMovesTheTrimHandle() throws Exception {
        open();
        editor.findViewById(R.id.select_time_start).performClick();
        // The time dialog is found by the tag it is shown under.
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("VideoTimeSelectDialog");
        ((WheelView) dialog.getView().findViewById(R.id.wl_second)).setCurrentItem(3);
        dialog.getView().findViewById(R.id.ok).performClick();
        idle();
        assertEquals("00:03", ((TextView) editor.findViewById(R.id.select_time_start)).getText().toString());
    }

    /** Taps a view once the half second in which the app drops a repeated tap has passed. */
    private static void tapAgain(Activity screen, int id) throws InterruptedException {
        // 600 ms leaves a margin over the half-second window before the tap.
        Thread.sleep(600);
        screen.findViewById(id).performClick();
        idle();
    }

    private String label(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /** Opens the time dialog from a label, turns the minute and second wheels to the items given and taps OK. */
    private void pickTime(int label, int minuteItem, int secondItem) {
        editor.findViewById(label).performClick();
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("VideoTimeSelectDialog");
        ((WheelView) dialog.getView().findViewById(R.id.wl_minite)).setCurrentItem(minuteItem);
        ((WheelView) dialog.getView().findViewById(R.id.wl_second)).setCurrentItem(secondItem);
        dialog.getView().findViewById(R.id.ok).performClick();
        idle();
    }

    /** Drags the slice bar's handle from one percentage to another. */
    private void drag(int from, int to) {
        VideoSliceSeekBar bar = editor.findViewById(R.id.video_slice_seek_bar);
        // Each end of the bar has an 8 dp handle, so the track runs from one handle's width to the
        // bar width minus it.
        float handle = 8 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * handle;
        // x is the handle width plus that share of the track: on a 316 px bar at density 1 the
        // track is 300 px, so 20% gives x = 68. All three events use time 0 and y = 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle + width * from / 100, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, handle + width * to / 100, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, handle + width * to / 100, 1, 0));
    }

    @Test
    public void timeDialogReachesEveryTimeOfARangeAcrossMinutes() throws Exception {
        // A 130 s recording, so the minute wheel reaches 2.
        open(130_000);
        // The end lies between 0:00:01 and 0:02:10.
        pickTime(R.id.select_time_end, 1, 30);
        assertEquals("01:30", label(R.id.select_time_end));
        // The start lies between 0:00:00 and 0:01:29, so 0:01:45 gives its end.
        pickTime(R.id.select_time_start, 1, 45);
        assertEquals("01:29", label(R.id.select_time_start));
    }

    @Test
    public void undoPutsTheHandleBackAfterAPickedTimeAndAfterAnUndoneDrag() throws Exception {
        open();
        // Sets the start to 3 s; the undo that follows brings it back to 0.
        pickTime(R.id.select_time_start, 0, 3);
        tapAgain(editor, R.id.operation_reset);
        assertEquals("00:00", label(R.id.select_time_start));

        // The drags move the start to 20% then 50%; undo returns it to 20%, the next drag goes
        // from 20% to 70%, and undo returns it to 20% again, which is 2 s of 10 s.
        drag(0, 20);
        drag(20, 50);
        tapAgain(editor, R.id.operation_reset);
        drag(20, 70);
        tapAgain(editor, R.id.operation_reset);
        assertEquals("00:02", label(R.id.select_time_start));
    }

    @Test
    public void undoAfterDeletingAnAddedClipKeepsTheOriginal() throws Exception {
        open();
        page(EditPage.MERGE);
        MediaItem beach = new MediaItem();
        beach.path = TestMedia.video("beach", 4000);
        beach.mimeType = "video/mp4";
        beach.title = "beach";
        beach.duration = 4000;
        editor.findViewById(R.id.right_select_video).performClick();
        // The pick result is built by hand with the MediaItem under "SelectVideoInfo", skipping
        // the picker screen.
        Intent picked = new Intent().putExtra("SelectVideoInfo", beach);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, picked);
        idle();
        // Deletes the clip just added, which is the selected one.
        editor.findViewById(R.id.selected_video_delete).performClick();
        idle();
        tapAgain(editor, R.id.operation_reset);
        // Only the original's samples are exported.
        assertEquals("tripvtripa", apply());
    }

    @Test
    public void exportsThatCannotStartOrFailCloseTheLoadingDialog() throws Exception {
        open();
        // Trim and crop refuse to start once the recording is gone.
        new File(StoragePaths.recordDir, "trip.mp4").delete();
        // Save on the trim page, which open() leaves shown.
        tapSave(editor);
        // The loading dialog has to be closed again once the export refuses to start.
        assertFalse(loadingShown());
        page(EditPage.CROP);
        tapSave(editor);
        assertFalse(loadingShown());
        // The speed change cannot write into a folder that does not exist.
        page(EditPage.TIME);
        ((AlivcEditView) editor.findViewById(R.id.alivc_edit_view)).setOutputPath(StoragePaths.videoEditDir + "/gone/out.mp4");
        tapSave(editor);
        assertFalse(loadingShown());
    }

    @Test
    public void anExportThatEndsAfterQuittingIsDropped() throws Exception {
        open();
        page(EditPage.REMOVE_MIDDLE);
        range(20, 50);
        // The result of the removal comes through the main looper, after Back.
        editor.findViewById(com.rendalia.base.base.R.id.toolbar_right).performClick();
        // Back runs before the looper delivers the removal's result.
        editor.onBackPressed();
        idle();
        // Nothing is started, nothing is posted, and no output file is left on disk.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(events.created.isEmpty());
        assertFalse(new File(((AlivcEditView) editor.findViewById(R.id.alivc_edit_view)).getOutputPath()).exists());
    }

    @Test
    public void closingTheEditorEndsItsProgressThread() throws Exception {
        open();
        // Threads alive now, so the second editor's play thread can be told apart from the first
        // editor's.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<AliYunEditorActivity> second = Robolectric.buildActivity(AliYunEditorActivity.class, editor.getIntent()).setup();
        TextureView playView = second.get().findViewById(R.id.play_view);
        // The same surface hand-off as open(), so the second editor starts its play thread.
        playView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idle();
        Thread poll = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof EditPlayThread && !before.contains(thread)).findFirst().get();
        second.pause().stop().destroy();
        // Waits up to 1 s of real time for the thread to end after destroy.
        poll.join(1000);
        assertFalse(poll.isAlive());
    }

    private static void tapSave(Activity screen) throws InterruptedException {
        tapAgain(screen, com.rendalia.base.base.R.id.toolbar_right);
    }

    /**
     * The newest dialog is taken to be the loading dialog.
     */
    private static boolean loadingShown() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Waits 501 ms so the preview tap is not dropped as a repeat, then returns the queued intent
     * without starting it.
     */
    private Intent previewIntent() throws InterruptedException {
        Thread.sleep(501);
        editor.findViewById(R.id.operation_preview).performClick();
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void speedPreviewReleasesItsEditorReportsAFailureAndBackCancelsTheSave() throws Exception {
        open();
        page(EditPage.TIME);
        editor.findViewById(R.id.ib_more).performClick();
        // Built outside start() because the test closes it itself to check its player.
        ActivityController<VideoSpeedPreviewActivity> speed = Robolectric.buildActivity(VideoSpeedPreviewActivity.class,
                previewIntent()).setup();
        // The preview's setup made the newest player.
        MediaPlayer player = lastPlayer();
        assertEquals("tripvtripa", save(speed.get()));
        speed.pause().stop().destroy();
        // END means the preview's player was released when the screen was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        VideoSpeedPreviewActivity failing = start(VideoSpeedPreviewActivity.class, previewIntent()).get();
        // With the edit folder gone the export fails: the loading closes and the crop error toast
        // shows.
        FileUtils.deleteRecursive(new File(StoragePaths.videoEditDir));
        tapSave(failing);
        assertFalse(loadingShown());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failing.getString(R.string.aliyun_video_crop_error)));
        // With the folder back, the same screen's next Save reaches the finish screen.
        new File(StoragePaths.videoEditDir).mkdirs();
        tapSave(failing);
        assertEquals(VideoFinishActivity.class.getName(), shadowOf(failing).getNextStartedActivity().getComponent().getClassName());

        VideoSpeedPreviewActivity left = start(VideoSpeedPreviewActivity.class, previewIntent()).get();
        // Export work now waits in the TestScheduler until triggerActions, so both Back presses
        // happen while it is pending.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        tapSave(left);
        left.onBackPressed();
        left.onBackPressed();
        io.triggerActions();
        idle();
        // Only the two earlier successful saves posted created events; the save left by Back added
        // none and started no finish screen.
        assertEquals(2, events.created.size());
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void trimAndMergePreviewsCloseTheLoadingWhenTheSaveFails() throws Exception {
        open();
        VideoClipPreviewActivity trim = preview(VideoClipPreviewActivity.class);
        // Gone source: the crop does not start.
        String source = TestMedia.video("trip", 10_000);
        new File(source).delete();
        tapSave(trim);
        assertFalse(loadingShown());
        // The file is written back before the next failure case.
        TestMedia.video("trip", 10_000);
        // Gone output folder: the crop fails while it runs.
        FileUtils.deleteRecursive(new File(StoragePaths.videoEditDir));
        tapSave(trim);
        assertFalse(loadingShown());
        new File(StoragePaths.videoEditDir).mkdirs();
        tapSave(trim);
        // After both failures, the third Save is the one export that posts a created event.
        assertEquals(1, events.created.size());

        // The editor's merge page and then its preview, whose save also fails without the folder.
        page(EditPage.MERGE);
        VideoClipPreviewActivity merge = preview(VideoClipPreviewActivity.class);
        FileUtils.deleteRecursive(new File(StoragePaths.videoEditDir));
        tapSave(merge);
        assertFalse(loadingShown());
        // The folder is put back for the tests that follow.
        new File(StoragePaths.videoEditDir).mkdirs();
    }

    @Test
    public void cropPreviewKeepsOneRendererAcrossPauseAndResume() throws Exception {
        open();
        page(EditPage.CROP);
        editor.findViewById(R.id.operation_preview).performClick();
        ActivityController<VideoPreviewPartActivity> crop = start(VideoPreviewPartActivity.class,
                shadowOf(editor).getNextStartedActivity());
        TextureView surface = crop.get().findViewById(R.id.surface);
        SurfaceTexture texture = new SurfaceTexture(0);
        // The surface is set on the view and passed to the screen's callback by hand, as no real
        // surface is made.
        surface.setSurfaceTexture(texture);
        crop.get().onSurfaceTextureAvailable(texture, 640, 360);
        // The renderer is ready once the screen shows the video's length.
        TextView duration = crop.get().findViewById(R.id.tv_duration);
        TestMedia.await(() -> "00:10".equals(duration.getText().toString()));
        // Counts every VideoRenderer thread alive, the open crop preview's included.
        long renderers = renderers();
        crop.pause().resume();
        idle();
        // Pausing and resuming reuses the renderer rather than starting another thread.
        assertEquals(renderers, renderers());

        // A screen closed before its renderer is ready ignores the ready call that follows.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Another preview, built outside start(), to be closed by hand right after its surface
        // arrives.
        ActivityController<VideoPreviewPartActivity> closed = Robolectric.buildActivity(VideoPreviewPartActivity.class,
                previewIntent()).setup();
        closed.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        Thread renderer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("VideoRenderer") && !before.contains(thread)).findFirst().get();
        closed.pause().stop().destroy();
        // Up to 1 s of real time for the renderer to stop; the idle then delivers the late ready
        // call, which the closed screen has to ignore.
        renderer.join(1000);
        idle();
    }

    private static long renderers() {
        // Counts live threads by name across the whole JVM, so renderer threads still alive from
        // earlier screens count too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("VideoRenderer")).count();
    }
}
