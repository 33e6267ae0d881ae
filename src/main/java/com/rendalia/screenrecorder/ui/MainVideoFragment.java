/*
 * Shows recorded and edited videos in a list with a three-way filter, a selection mode for batch
 * deletion, and a record button with an elapsed-time display. initData builds the adapter and asks
 * LocalVideoScanner for videos, and loadCallback splits each batch by path into the all,
 * record-dir and edit-dir lists. The batch matching filterType goes to the adapter, and the other
 * lists are filled directly. EventBus events add scanned files, remove deleted paths and drive
 * recording UI changes, while recordEventListener, registered with ScreenRecordManager on each
 * start, feeds progress and rescans the new file on stop. The select-mode bottom bar is inflated
 * on first use and handed to selectionListener.
 */
package com.rendalia.screenrecorder.ui;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.base.BaseFragment;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.eventbus.model.ClearEvent;
import com.rendalia.base.eventbus.model.EventMessage;
import com.rendalia.base.eventbus.model.MessageEvent;
import com.rendalia.base.eventbus.model.ProgressEvent;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.scanner.LocalVideoScanner;
import com.rendalia.base.thumbnail.ThumbnailLoader;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.CommonEmptyView;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.RecordEvents;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.service.ScreenRecorderService;
import com.rendalia.screenrecorder.ui.video.LinearDividerDecoration;
import com.rendalia.screenrecorder.ui.video.VideoListAdapter;
import com.rendalia.screenrecorder.widget.FloatMenuView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ActivityFragmentInitParams(layoutId = R.layout.fragment_main_video)
public class MainVideoFragment extends BaseFragment {
	private String logTag = "MainVideoFragment";
	@BindView(R.id.toolbar)
	CommonToolbar toolbar;

	@BindView(R.id.video_recycler_view)
	RecyclerView    videoRecyclerView;
	@BindView(R.id.main_video_record_button)
	ImageView       main_video_record_button;
	@BindView(R.id.main_video_record_time)
	TextView        main_video_record_time;
	@BindView(R.id.empty_view)
	CommonEmptyView commonEmptyView;
	@BindView(R.id.fake_time_tv_main)
	TextView        fake_time_tv_main;

	/* 更多选项操作栏布局自定义 */
	private View     bottomLayout     = null;
	private TextView selectCountView  = null;
	private ImageView selectStateView = null;
	private ImageView deleteButton    = null;

	/**
	 * Set on show, and cleared on hide or on the first non-empty batch, so the list-show event is
	 * sent once more when data arrives after the fragment became visible.
	 */
	private boolean             reportPending  = false;
	/**
	 * Decides whether the record button starts or stops recording; flipped by toggleRecordingUi
	 * and also directly by ProgressEvent code 4.
	 */
	private boolean             recording      = false;
	private VideoListAdapter    videoAdapter   = null;
	private OnViewClickListener selectionListener = null;
	private LocalVideoScanner videoLoader  = null;

	/**
	 * allVideos holds every scanned item, originalVideos those whose path contains
	 * StoragePaths.recordDir, and editedVideos those containing videoEditDir; an item matching
	 * neither dir is only in allVideos. The adapter is first built on allVideos, and these
	 * copy-on-write lists can be changed while being iterated.
	 */
	private List<MediaItem> allVideos      = new CopyOnWriteArrayList<>();
	private List<MediaItem> originalVideos = new CopyOnWriteArrayList<>();
	private List<MediaItem> editedVideos   = new CopyOnWriteArrayList<>();
	private PopupMenu       filterMenu     = null;
	/**
	 * 0 means all, 1 record dir, 2 edit dir; selects the list the adapter shows and which list of
	 * a loaded batch is routed through the adapter.
	 */
	private int             filterType     = 0;
	private Disposable fakeTimeDisposable = null;

	/* 过滤选中的菜单项目 */
	private String[] filterTitles = null;

	private FloatBallManager floatBallManager;

	/**
	 * Called per scanned batch: first true puts the batch in front, false appends. Example:
	 * filterType 1 and a batch of three items, two under recordDir and one under videoEditDir; all
	 * three are inserted into allVideos, the two go to the adapter, and the third goes into
	 * editedVideos.
	 */
	private final LocalVideoScanner.UpdateListener loadCallback = (list, first, needResetMenu, needUpdateDelete) -> {
		Logger.logDebug(new Object[] { logTag, "MainVideoFragment, update" });
		if (list != null && list.size() > 0) {
			if (reportPending) {
				reportPending = false;
				Analytics.trackHomeEvent("HomeVideoListShow", allVideos.size() + "");
			}
			List<MediaItem> originList = new ArrayList<>();
			List<MediaItem> editList   = new ArrayList<>();
			/* 这个列表需要一直从全部视频列表过滤过去（无论当前是否在全部视频列表） */
			for (MediaItem item : (List<MediaItem>) list) {
				// A path under recordDir is never tested against videoEditDir, so recordDir wins
				// when both match.
				if (item.path.contains(StoragePaths.recordDir)) {
					originList.add(item);
				} else if (item.path.contains(StoragePaths.videoEditDir)) {
					editList.add(item);
				}
			}
			switch (filterType) {
				case 0:
					applyItems(list, first);
					insertItems(originalVideos, originList, first);
					insertItems(editedVideos, editList, first);
					break;
				case 1:
					insertItems(allVideos, list, first);
					applyItems(originList, first);
					insertItems(editedVideos, editList, first);
					break;
				case 2:
					insertItems(allVideos, list, first);
					insertItems(originalVideos, originList, first);
					applyItems(editList, first);
					break;
			}
		} else {
			Logger.logDebug(new Object[] { logTag, "MainVideoFragment, list is null or size is 0" });
		}
		// Titles, empty view and selection bar are refreshed only when the scanner sets one of
		// these flags; a plain batch leaves them as they were.
		if (needResetMenu || needUpdateDelete) {
			if (filterMenu != null) {
				refreshFilterMenu();
			}
			updateListVisibility();
			updateSelectionTitle();
		}
	};

	/**
	 * Enabled and selected only while at least one item is selected; does nothing until the bottom
	 * bar has been inflated.
	 */
	private void updateDeleteButton() {
		if (deleteButton != null) {
			if (videoAdapter.getSelectedCount() == 0) {
				deleteButton.setSelected(false);
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setSelected(true);
				deleteButton.setEnabled(true);
			}
		}
	}

	/**
	 * The adapter deletes its selected items only on confirm; cancel and dismiss do nothing.
	 */
	private void showDeleteDialog() {
		new ConfirmDialog.ConfirmDialogBuilder(context).setMessage(R.string.dialog_delete_video_msg).setNegativeText(R.string.dialog_delete_cancel).setPositiveText(R.string.dialog_delete_sure).setListener(new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onConfirm() {
				videoAdapter.deleteSelected();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onDismiss() {

			}
		}).build().show();
	}

	/**
	 * Nulling the field after dispose lets scheduleFakeTime store a fresh disposable; with nothing
	 * running this does nothing.
	 */
	private void cancelFakeTimeSchedule() {
		if (fakeTimeDisposable != null && !fakeTimeDisposable.isDisposed()) {
			fakeTimeDisposable.dispose();
			fakeTimeDisposable = null;
		}
	}

	/**
	 * Emits a counter every 200 ms after a first delay of 500 ms on the computation scheduler, and
	 * shows each value on the main thread: 0 at 500 ms, 1 at 700 ms, 2 at 900 ms. The disposable
	 * saved in onSubscribe is what cancelFakeTimeSchedule stops.
	 */
	private void scheduleFakeTime() {
		final long taskDelay = 500;
		Observable.interval(taskDelay, 200, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
			@Override
			public void onNext(Object t) {
				updateFakeTime((Long) t);
			}

			@Override
			public void onSubscribe(Disposable disposable) {
				fakeTimeDisposable = disposable;
			}

			void updateFakeTime(Long tick) {
				// The field is null once the view bindings are cleared, and a tick can still
				// arrive then.
				if (fake_time_tv_main != null) {
					fake_time_tv_main.setText(String.valueOf(tick));
				}
			}

			@Override
			public void onError(Throwable throwable) {
				Logger.logDebug(logTag, "scheduleFakeTime, onError");
			}

			@Override
			public void onComplete() {
				Logger.logDebug(logTag, "scheduleFakeTime, onComplete");
			}
		});
	}

	/**
	 * Reports the current count now and marks reportPending, so loadCallback reports again when
	 * the first non-empty batch arrives.
	 */
	@Override
	public void onFragmentShow() {
		super.onFragmentShow();
		reportPending = true;
		if (allVideos != null) {
			Analytics.trackHomeEvent("HomeVideoListShow", allVideos.size() + "");
		}
	}

	/**
	 * With first, the whole batch goes to index 0 in its own order: target [a,b] with videos [c,d]
	 * gives [c,d,a,b]; otherwise [a,b,c,d].
	 */
	private void insertItems(List<MediaItem> target, List<MediaItem> videos, boolean first) {
		if (first) {
			target.addAll(0, videos);
		} else {
			target.addAll(videos);
		}
	}

	/**
	 * Same front-or-back rule as insertItems, but through the adapter so it can update the rows it
	 * shows.
	 */
	private void applyItems(List<MediaItem> videos, boolean first) {
		if (first) {
			videoAdapter.prependItems(videos);
		} else {
			videoAdapter.appendItems(videos);
		}
	}

	@Override
	public void onFragmentHide() {
		super.onFragmentHide();
		reportPending = false;
	}

	private void configureEmptyView() {
		commonEmptyView.setEmptyDesc(R.string.video_list_empty_tips);
		commonEmptyView.setEmptyIcon(R.drawable.empty_video_icon);
	}

	/**
	 * A filterType outside 0 to 2 leaves current null, which counts as empty and shows the empty
	 * view.
	 */
	private void updateListVisibility() {
		List<MediaItem> current = null;
		switch (filterType) {
			case 0:
				current = allVideos;
				break;
			case 1:
				current = originalVideos;
				break;
			case 2:
				current = editedVideos;
				break;
		}
		int count = current != null ? current.size() : 0;
		if (count > 0) {
			hideEmptyView();
			showRecyclerView();
		} else {
			showEmptyView();
			hideRecyclerView();
		}
	}

	private void hideRecyclerView() {
		if (videoRecyclerView != null) {
			videoRecyclerView.setVisibility(View.GONE);
		}
	}

	private void showRecyclerView() {
		if (videoRecyclerView != null) {
			videoRecyclerView.setVisibility(View.VISIBLE);
		}
	}


	private void showEmptyView() {
		if (commonEmptyView != null) {
			commonEmptyView.setVisibility(View.VISIBLE);
		}
	}

	private void hideEmptyView() {
		if (commonEmptyView != null) {
			commonEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: 2 of 5 selected shows the count 2 and the part icon. updateDeleteButton runs even
	 * before the bar is inflated, as it checks for that itself.
	 */
	private void updateSelectionTitle() {
		if (selectCountView != null) {
			selectCountView.setText(String.format(getString(R.string.video_select_count_tips), videoAdapter.getSelectedCount()));
			int res;
			if (videoAdapter.isAllSelected()) {
				res = R.drawable.icon_selected_all;
			} else {
				if (videoAdapter.getSelectedCount() > 0) {
					res = R.drawable.icon_selected_part;
				} else {
					res = R.drawable.icon_unselected;
				}
			}
			selectStateView.setImageResource(res);
		}
		updateDeleteButton();
	}

	/**
	 * Receives the bottom bar view on entering select mode and null on leaving it.
	 */
	public interface OnViewClickListener {
		void onViewClick(View view);
	}

	public void setSelectionListener(OnViewClickListener listener) {
		selectionListener = listener;
	}

	/**
	 * Needs videoAdapter, which exists only after initData.
	 */
	public boolean isSelectionMode() {
		return videoAdapter.isSelectMode();
	}

	@Override
	protected void initViews(View view) {
		setupToolbar();
		configureEmptyView();
	}

	private void setupToolbar() {
		toolbar.setOnLeftTextClickListener(null);
		// The right text is both the filter trigger and, in select mode, the cancel action.
		toolbar.setOnRightTextClickListener(this::showFilterMenu);
	}

	/**
	 * On first build the popup is anchored to the right toolbar text, filterType is reset to 0 and
	 * titles are built from the current list sizes; later calls only show it.
	 */
	private void showFilterMenu() {
		if (videoAdapter.isSelectMode()) {
			videoAdapter.resetSelectMode();
			exitSelectMode();
		} else {
			/* 当前处于正常过滤操作模式 */
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.videoItemPopMenuStyle);
			if (filterMenu == null) {
				filterMenu = new PopupMenu(contextThemeWrapper, toolbar.getRightText(),
						Gravity.BOTTOM | Gravity.END);
				filterMenu.inflate(R.menu.main_video_overlay_filter_menu);
				filterMenu.setOnMenuItemClickListener(this::onFilterItemSelected);
				filterType = 0;
				buildFilterTitles();
				updateFilterMenuTitles(filterMenu);
			}
			filterMenu.show();
		}
	}

	/**
	 * filterType is set before the titles are redrawn so the highlight moves to the chosen entry,
	 * then the adapter's list is swapped. Any item returns true, marking the click handled.
	 */
	private boolean onFilterItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.filter_all_video:
				filterType = 0;
				updateFilterMenuTitles(filterMenu);
				applyFilter(filterType);
				break;
			case R.id.filter_original_video:
				filterType = 1;
				updateFilterMenuTitles(filterMenu);
				applyFilter(filterType);
				break;
			case R.id.filter_edited_video:
				filterType = 2;
				updateFilterMenuTitles(filterMenu);
				applyFilter(filterType);
				break;
		}
		return true;
	}

	/**
	 * Each string is formatted with its list's size at call time, so counts stay current only
	 * because refreshFilterMenu reruns this after loads and removals.
	 */
	private void buildFilterTitles() {
		/* 构建分类动态显示视频个数 */
		String allTitle      = String.format(getResources().getString(R.string.filter_all_video), allVideos.size());
		String originalTitle = String.format(getResources().getString(R.string.filter_original_video), originalVideos.size());
		String editedTitle   = String.format(getResources().getString(R.string.filter_edited_video), editedVideos.size());
		filterTitles = new String[] {
				allTitle,
				originalTitle,
				editedTitle
		};
	}

	private void refreshFilterMenu() {
		buildFilterTitles();
		updateFilterMenuTitles(filterMenu);
	}

	/**
	 * The chosen field list itself is handed to the adapter; any other value leaves the adapter's
	 * list unchanged, but the empty view is still updated.
	 */
	private void applyFilter(int filtering) {
		switch (filtering) {
			case 0:
				videoAdapter.setItems(allVideos);
				break;
			case 1:
				videoAdapter.setItems(originalVideos);
				break;
			case 2:
				videoAdapter.setItems(editedVideos);
				break;
		}
		updateListVisibility();
	}

	/**
	 * Needs filterTitles built first and at least three menu items. Example: filterType 2 gives
	 * the accent colour to the third title only, and black to the others.
	 */
	private void updateFilterMenuTitles(PopupMenu popupMenu) {
		Menu menu = popupMenu.getMenu();
		for (int i = 0; i < filterTitles.length; i++) {
			int color = filterType == i ? R.color.baseSecondColorAccent : R.color.black;
			menu.getItem(i).setTitle(colorText(filterTitles[i], getResources().getColor(color)));
		}
	}

	private SpannableStringBuilder colorText(CharSequence text, int color) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// A colour of 0 leaves the text unstyled; otherwise the span covers all of it.
		if (color != 0) {
			builder.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * The event bus is registered before any loading, and the adapter starts on allVideos,
	 * matching filterType 0. Videos load only with read-storage permission; without it just the
	 * empty view is shown. If a recording is already running, the UI switches to recording, the
	 * counter starts and the float ball view is told; startRecording also registers
	 * recordEventListener.
	 */
	@Override
	protected void initData() {
		registerEventBus();
		floatBallManager = FloatBallManager.getInstance();
		ThumbnailLoader thumbnailLoader = new ThumbnailLoader(context);
		videoAdapter = new VideoListAdapter(context, videoRecyclerView, allVideos, thumbnailLoader);
		videoAdapter.setListener(adapterListener);

		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
				false);
		videoRecyclerView.setLayoutManager(layoutManager);
		final LinearDividerDecoration dividerDecoration = new LinearDividerDecoration(context, DividerItemDecoration.VERTICAL, R.drawable.video_list_divider);
		videoRecyclerView.addItemDecoration(dividerDecoration);
		videoRecyclerView.setItemAnimator(new DefaultItemAnimator());
		videoRecyclerView.setAdapter(videoAdapter);
		videoLoader = new LocalVideoScanner();
		PermissionManager permissionManager = PermissionManager.getInstance();
		if (permissionManager.hasPermissions(context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE })) {
			loadVideos();
		} else {
			updateListVisibility();
		}
		if (ScreenRecordManager.getInstance().isRecording()) {
			startRecording(true);
			scheduleFakeTime();
			FloatMenuView ballView = floatBallManager.getBallView();
			if (ballView != null) {
				ballView.startRecording(true);
			}
		}
	}

	/**
	 * Does nothing before initData creates the scanner; results come back through loadCallback.
	 */
	public void loadVideos() {
		if (videoLoader != null) {
			videoLoader.queryVideos(context, 0, loadCallback);
		}
	}

	/**
	 * Added to ScreenRecordManager on each startRecording and removed in onStopped or onDestroy.
	 */
	private final RecordEvents.RecordEventListener recordEventListener = new RecordEvents.RecordEventListener() {
		// Lets only the first onStarted show zero at once; it is never reset, so later starts skip
		// that.
		private boolean firstCall = true;

		@Override
		public void onStopped(Throwable throwable, final String path) {
			Logger.logDebug(new Object[] { logTag, "MainVideoFragment, onStop, videoPath = " + path });
			cancelFakeTimeSchedule();
			ScreenRecordManager.getInstance().removeListener(this);
			// The new file is scanned after the delay from DeviceUtils.getDeviceFlag(), in
			// milliseconds as postDelayed takes it, and then fed through loadCallback.
			BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					videoLoader.scanFileAndFetch(context, videoLoader, loadCallback, new String[] { path });
				}
			}, DeviceUtils.getDeviceFlag());
		}

		@Override
		public void onStarted() {
			if (firstCall) {
				firstCall = false;
				onProgress(0L);
			}
			scheduleFakeTime();
		}

		@Override
		public void onPaused() {
			cancelFakeTimeSchedule();
		}

		@Override
		public void onProgress(long seconds) {
			Activity activity = getActivity();
			if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
				return;
			}
			if (main_video_record_time == null) {
				return;
			}
			activity.runOnUiThread(() -> showElapsedTime(seconds));
		}

		private void showElapsedTime(long seconds) {
			main_video_record_time.setText(DateUtils.formatElapsedTime(seconds));
		}
	};

	/**
	 * Keeps the bottom bar and toolbar in step with the adapter's selection and mode.
	 */
	private final VideoListAdapter.SelectionListener adapterListener = new VideoListAdapter.SelectionListener() {
		@Override
		public void onSelectionChanged(int position, boolean select) {
			updateSelectionTitle();
		}

		@Override
		public void onModeChanged(int mode) {
			if (videoAdapter.isSelectMode()) {
				enterSelectMode();
			} else {
				exitSelectMode();
			}
		}
	};

	private final DebounceClickListener bottomBarClickListener = new DebounceClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// Select-all toggles in the adapter and then rereads the count and delete state from
			// it; delete only opens the confirm dialog.
			int id = v.getId();
			if (id == R.id.video_select_state) {
				videoAdapter.toggleSelectAll();
				updateSelectionTitle();
				updateDeleteButton();
			} else if (id == R.id.video_select_delete) {
				showDeleteDialog();
			}
		}
	};

	private static void onRootClick(View v) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the counter, event delivery and record callbacks once the fragment is gone.
		cancelFakeTimeSchedule();
		unregisterEventBus();
		ScreenRecordManager.getInstance().removeListener(recordEventListener);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ClearEvent event) {
		loadVideos();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MessageEvent event) {
		if (event != null && !TextUtils.isEmpty(event.message)) {
			scanAndAddVideo(event.message);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ProgressEvent event) {
		if (event != null) {
			switch (event.percent) {
				case 0:
					reloadIfEmpty();
					startRecording(true);
					break;
				case 1:
					onRecordPaused();
					break;
				case 2:
					onRecordResumed();
					break;
				case 3:
					stopRecording(true);
					break;
				case 4: // update record ui
					recording = !recording;
					onRecordToggled();
					break;
				case 5: // update video list
					reloadIfEmpty();
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EventMessage message) {
		if (message != null) {
			int index = -1;
			switch (filterType) {
				case 0:
					index = removeItemByPath(allVideos, message.tag);
					removeItemByPath(originalVideos, message.tag);
					removeItemByPath(editedVideos, message.tag);
					break;
				case 1:
					removeItemByPath(allVideos, message.tag);
					index = removeItemByPath(originalVideos, message.tag);
					break;
				case 2:
					removeItemByPath(allVideos, message.tag);
					index = removeItemByPath(editedVideos, message.tag);
					break;
			}
			Logger.logDebug(new Object[] { logTag, "onEventMainThread, index = " + message.retryCount });
			final int position = index;
			// The adapter is told after retryCount * 100 ms, e.g. retryCount 3 gives 300 ms, unless
			// no row went (-1). By then the activity may be gone, so it is checked first.
			videoRecyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					Activity activity = getActivity();
					if (position < 0 || activity == null || activity.isDestroyed() || activity.isFinishing()) {
						return;
					}
					videoAdapter.onItemRemoved(position);
				}
			}, message.retryCount * 100);
			// Counts in the titles and the empty view update at once, before the delayed adapter
			// call.
			if (filterMenu != null) {
				refreshFilterMenu();
			}
			updateListVisibility();
		}
	}

	/**
	 * Removes only the first item with a matching path and returns its index. The lists are
	 * CopyOnWriteArrayList, so removing while iterating does not throw. A path not in the list
	 * returns -1.
	 */
	private int removeItemByPath(List<MediaItem> videos, String path) {
		int index = -1;
		for (MediaItem item : videos) {
			// Incremented before the compare, so the first item is index 0.
			index++;
			if (item.path.equals(path)) {
				videos.remove(item);
				return index;
			}
		}
		return -1;
	}

	private void scanAndAddVideo(String path) {
		// Same scan route as a finished recording, but with no delay.
		videoLoader.scanFileAndFetch(context, videoLoader, loadCallback, new String[] { path });
	}

	/**
	 * Consumes back only in select mode, leaving it; otherwise false lets the caller handle the
	 * key.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (videoAdapter.isSelectMode()) {
				videoAdapter.resetSelectMode();
				exitSelectMode();
				handled = true;
			}
		}
		return handled;
	}

	public void clearSelectionIfActive() {
		// The null check lets this run before initData has built the adapter.
		if (videoAdapter != null && videoAdapter.isSelectMode()) {
			videoAdapter.resetSelectMode();
			exitSelectMode();
		}
	}

	private void exitSelectMode() {
		// Restores the filter icon and passes null to selectionListener.
		toolbar.setRightImg(R.drawable.ic_main_image_filter);
		if (selectionListener != null) {
			selectionListener.onViewClick(null);
		}
	}

	private void enterSelectMode() {
		// The bar is built only when a selectionListener is set, then inflated once and reused;
		// its root listener runs no action.
		toolbar.setRightText(getString(R.string.video_select_mode_cancel));
		toolbar.setRightTextColor(R.color.baseSecondColorAccent);
		if (selectionListener != null) {
			if (bottomLayout == null) {
				bottomLayout = LayoutInflater.from(context).inflate(R.layout.video_selected_bottom_layout, null);
				selectCountView = bottomLayout.findViewById(R.id.video_select_count);
				selectStateView = bottomLayout.findViewById(R.id.video_select_state);
				deleteButton = bottomLayout.findViewById(R.id.video_select_delete);
				ConstraintLayout root = bottomLayout.findViewById(com.rendalia.base.base.R.id.root);
				root.setOnClickListener(MainVideoFragment::onRootClick);
				deleteButton.setOnClickListener(bottomBarClickListener);
				selectStateView.setOnClickListener(bottomBarClickListener);
			}
			selectionListener.onViewClick(bottomLayout);
		}
	}

	/**
	 * Record clicks are ignored while ScreenRecordManager counts down; otherwise the service is
	 * asked to start or stop, with force false.
	 */
	@OnClick({R.id.main_video_record_button, R.id.test_page}) void onButtonClick(View view) {
		switch (view.getId()) {
			case R.id.main_video_record_button:
				if (ScreenRecordManager.getInstance().isCountingDown()) {
					return;
				}
				if (!recording) {
					Analytics.trackHome("HomeVideoBtnRec");
					startRecording(false);
				} else {
					Analytics.trackHome("HomeVideoBtnStop");
					stopRecording(false);
				}
				break;
			case R.id.test_page:
				ActivityLauncher.start(getContext(), TestActivity.class);
				break;
		}
	}

	/**
	 * Queries only with read-storage permission and while allVideos is empty, so a filled list is
	 * not loaded again.
	 */
	private void reloadIfEmpty() {
		PermissionManager permissionManager = PermissionManager.getInstance();
		if (permissionManager.hasPermissions(context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE })) {
			if (allVideos.size() == 0) {
				loadVideos();
			}
		}
	}

	/**
	 * The flag flips before the view check, so it changes even when views are unbound. Recording
	 * shows the time and record icon; otherwise the time is hidden and cleared.
	 */
	private void toggleRecordingUi() {
		recording = !recording;
		if (main_video_record_time == null) {
			return;
		}
		if (recording) {
			main_video_record_time.setVisibility(View.VISIBLE);
			main_video_record_button.setImageResource(R.drawable.main_video_record_button);
		} else {
			main_video_record_time.setVisibility(View.GONE);
			main_video_record_time.setText("");
			main_video_record_button.setImageResource(R.drawable.main_video_prepare);
		}
	}

	/**
	 * force true only switches the UI, used when the recording is already reported by the manager
	 * or an event; false asks ScreenRecorderService to start. Both register recordEventListener.
	 */
	private void startRecording(boolean force) {
		ScreenRecordManager.getInstance().addListener(recordEventListener);
		if (force) {
			toggleRecordingUi();
		} else {
			ScreenRecorderService.startAction("Action_Record_Start");
		}
	}

	private void onRecordPaused() {
		Logger.logDebug(new Object[] { logTag, "onPauseRecord" });
	}

	private void onRecordResumed() {
		Logger.logDebug(new Object[] { logTag, "onResumeRecord" });
	}

	private void onRecordToggled() {
		toggleRecordingUi();
	}

	/**
	 * force mirrors startRecording; the listener is not removed here, as onStopped removes itself.
	 */
	private void stopRecording(boolean force) {
		if (force) {
			toggleRecordingUi();
		} else {
			ScreenRecorderService.startAction("Action_Record_Stop");
		}
	}
}
