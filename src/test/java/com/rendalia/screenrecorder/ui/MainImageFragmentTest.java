/*
 * Tests the main screen's image page against real PNG files written to the capture and edit
 * folders. setUp swaps RxJava's io scheduler for a TestScheduler, so picture loads and filter
 * counts run only when run() triggers them. run() then drains the main looper and lays the grid
 * out at 480x4000, so that view holders exist for cell() to find. Each test writes its pictures,
 * opens the screen with storage granted and switches to the image tab. tearDown closes the screen,
 * so that its page leaves the event bus, and resets the RxJava plugins.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.util.ItemList;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.floatball.FloatBallManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainImageFragmentTest {
    /** Background loads and counts wait here until run(). */
    private final TestScheduler io = new TestScheduler();
    private MainActivity main;
    private View page;
    private RecyclerView grid;

    @Before
    public void setUp() {
        TestImages.clearPictures();
        // Every io() lookup returns this same TestScheduler, so nothing scheduled on io runs
        // before run() is called.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
    }

    @After
    public void tearDown() {
        MainScreen.close();
        RxJavaPlugins.reset();
    }

    /** Screenshots (newest last) and then edited pictures, one second apart. */
    private static List<String> pictures(int screenshots, int edited) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < screenshots + edited; i++) {
            String path = TestImages.png((i < screenshots ? StoragePaths.captureDir : StoragePaths.editDir) + "/" + i + ".png", 60, 60);
            // Times start at 1,000,000 ms and rise by 1000 per file. For example, pictures(2, 1)
            // writes 0.png and 1.png to captureDir at 1,000,000 and 1,001,000, and 2.png to
            // editDir at 1,002,000.
            new File(path).setLastModified(1_000_000L + i * 1000);
            paths.add(path);
        }
        return paths;
    }

    private void open() {
        main = MainScreen.open();
        main.findViewById(R.id.tb_image).performClick();
        page = MainScreen.page(main, MainImageFragment.class).getView();
        grid = page.findViewById(R.id.rv_images);
    }

    private void run() {
        io.triggerActions();
        MainScreen.idle(0);
        // Without this measure and layout the RecyclerView would have no view holders for
        // positions; 4000 px of height leaves room for every cell these tests use.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 4000);
    }

    private View cell(int position, int id) {
        // Needs run() beforehand, since that is where the holders get laid out.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Opens the toolbar's filter menu, picks the option at position, and runs the reload the
     * choice starts.
     */
    private void filter(int position) {
        page.findViewById(com.rendalia.base.base.R.id.toolbar_right).performClick();
        MainScreen.pickMenu(position);
        run();
    }

    @Test
    public void gridFiltersWithCountsAndATapOpensThePreview() throws Exception {
        List<String> paths = pictures(2, 1);
        open();
        // Opened before the counts arrive.
        page.findViewById(com.rendalia.base.base.R.id.toolbar_right).performClick();
        assertEquals("All (0)", MainScreen.menuTitle(0));
        run();
        assertEquals(3, grid.getAdapter().getItemCount());
        // The toolbar drops a second tap within 500 ms.
        Thread.sleep(510);
        page.findViewById(com.rendalia.base.base.R.id.toolbar_right).performClick();
        assertEquals("All (3)", MainScreen.menuTitle(0));
        assertEquals("Screenshots (2)", MainScreen.menuTitle(1));
        assertEquals("Edited (1)", MainScreen.menuTitle(2));
        // Screenshots filter: the two capture-folder pictures remain.
        MainScreen.pickMenu(1);
        run();
        assertEquals(2, grid.getAdapter().getItemCount());

        // The grid lists newest first, so cell 0 is paths[1] (1,001,000) and cell 1 is paths[0].
        // The preview receives the filtered list in that order, together with the tapped position
        // 1.
        cell(1, R.id.iv_image).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList(paths.get(1), paths.get(0)), ((ItemList) preview.getSerializableExtra(PhotoPreviewActivity.imgPathExtra)).getItems());
        assertEquals(1, preview.getIntExtra(PhotoPreviewActivity.imgPositionExtra, -1));
    }

    @Test
    public void selectModeStitchesTwoToNineDeletesAndCancels() throws Exception {
        // Ten screenshots; since the grid is newest first, cell i shows paths[9 - i].
        List<String> paths = pictures(10, 0);
        open();
        run();
        View editBar = main.findViewById(R.id.ll_image_controller);
        page.findViewById(R.id.rl_float_image).performClick();
        run();
        assertEquals(View.VISIBLE, editBar.getVisibility());
        // Selecting all ten cells is one over the stitch limit, so stitching is refused with the
        // stitch_no_more_nine toast.
        for (int i = 0; i < 10; i++) {
            cell(i, R.id.ll_selector).performClick();
        }
        main.findViewById(R.id.tb_stitch).performClick();
        MainScreen.idle(0);
        assertEquals(main.getString(R.string.stitch_no_more_nine), ShadowToast.getTextOfLatestToast());
        // Deselecting cells 9 down to 1 leaves only cell 0 selected, which is below the minimum of
        // two.
        for (int i = 9; i > 0; i--) {
            cell(i, R.id.ll_selector).performClick();
        }
        main.findViewById(R.id.tb_stitch).performClick();
        MainScreen.idle(0);
        assertEquals(main.getString(R.string.stitch_at_least_two), ShadowToast.getTextOfLatestToast());

        // Cell 5 (paths[4]) joins cell 0 (paths[9]), so stitching starts with exactly those two
        // paths, and starting it also ends select mode.
        cell(5, R.id.ll_selector).performClick();
        main.findViewById(R.id.tb_stitch).performClick();
        MainScreen.idle(0);
        Intent stitch = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchImagesActivity.class.getName(), stitch.getComponent().getClassName());
        assertEquals(Arrays.asList(paths.get(9), paths.get(4)), ((ItemList) stitch.getSerializableExtra("intent_stitch_list")).getItems());
        assertEquals(View.GONE, editBar.getVisibility());

        // Select mode again: deleting cells 0 and 1 after confirmation removes paths[9] and
        // paths[8] from disk, so 8 cells remain.
        page.findViewById(R.id.rl_float_image).performClick();
        run();
        cell(0, R.id.ll_selector).performClick();
        cell(1, R.id.ll_selector).performClick();
        main.findViewById(R.id.tb_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rendalia.base.base.R.id.confirm_positive).performClick();
        run();
        assertEquals(8, grid.getAdapter().getItemCount());
        assertFalse(new File(paths.get(9)).exists());
        assertFalse(new File(paths.get(8)).exists());

        // Cancel leaves select mode and hides both the activity's bar and the page's own edit bar.
        page.findViewById(R.id.tv_cancel).performClick();
        run();
        assertEquals(View.GONE, editBar.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_edit_bar).getVisibility());
    }

    @Test
    public void newPicturesJoinOnlyTheFilterTheyBelongTo() throws Exception {
        pictures(1, 1);
        open();
        run();
        // Filter 1 (Screenshots) shows only the one capture-folder picture.
        filter(1);
        assertEquals(1, grid.getAdapter().getItemCount());
        // postFileEvent announces a new file: one in the edit folder stays out of the Screenshots
        // filter, while one in the capture folder joins it.
        PermissionDialogHelper.InstanceHolder.getInstance().postFileEvent(TestImages.png(StoragePaths.editDir + "/stitched.png", 60, 60));
        run();
        assertEquals(1, grid.getAdapter().getItemCount());
        PermissionDialogHelper.InstanceHolder.getInstance().postFileEvent(TestImages.png(StoragePaths.captureDir + "/shot.png", 60, 60));
        run();
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void consentAfterAScreenshotRequestTakesOneScreenshotOnly() throws Exception {
        // VideoExtras.launchIntent is cleared both before and after, so the test neither inherits
        // a value nor leaves one behind.
        VideoExtras.launchIntent = null;
        open();
        run();
        // Adds the floating ball, so that its visibility shows whether a screenshot started.
        FloatBallManager.getInstance().addBallView();
        View ball = FloatBallManager.getInstance().getBallView();
        page.findViewById(R.id.rl_float_image).performClick();
        // Here the tap starts an activity for a result; its intent is kept so that the same result
        // can be delivered twice.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The screenshot hides the floating ball first.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, ball.getVisibility());

        // A later consent, asked for by anything else, takes none.
        ball.setVisibility(View.VISIBLE);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, ball.getVisibility());
        VideoExtras.launchIntent = null;
        // Drains whatever the screenshot left posted on the main looper.
        MainScreen.idle(0);
    }
}
