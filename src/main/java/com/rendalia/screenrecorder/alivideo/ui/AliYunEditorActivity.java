/*
 * Hosts the clip editor. It reads the video parameters and the clip list from the launching
 * intent, turns the clips into an import project configuration through the Aliyun import SDK, and
 * hands that project to the edit view. A clip picked in another screen arrives through
 * onActivityResult, and a removal arrives as a MediaRemovedEvent on the event bus. Either change
 * rebuilds the project from the edit view's current list and sets it again. Lifecycle callbacks
 * are forwarded to the edit view, and the event bus registration made in initData is undone in
 * onDestroy.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.aliyun.qupai.import_core.AliyunIImport;
import com.aliyun.qupai.import_core.AliyunImportCreator;
import com.aliyun.svideo.sdk.external.struct.common.AliyunImageClip;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoClip;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.util.Logger;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.message.event.MediaRemovedEvent;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.util.MediaInfoUtils;
import com.rendalia.screenrecorder.alivideo.view.AlivcEditView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AliYunEditorActivity extends BaseActivity {

    /**
     * The edit view holds the clip list. This activity keeps no list field and reads the list back
     * through getMediaInfos whenever it needs it.
     */
    private AlivcEditView editView;
    /**
     * Read once from the intent and reused for every rebuilt project, so all rebuilds share the
     * same output parameters.
     */
    private AliyunVideoParam videoParam;
    /**
     * File Uri of the most recently generated project configuration, replaced on every rebuild.
     */
    private Uri projectUri;

    @Override
    protected int getLayoutId() {
        return R.layout.aliyun_editor_activity;
    }

    @Override
    protected void initViews() {
        editView = findViewById(R.id.alivc_edit_view);
        Analytics.trackVideo("VideoEidtViewShow");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so onEventMainThread receives removals
        // only between those two calls.
        registerEventBus();
        Intent intent = getIntent();
        //视频参数
        videoParam = (AliyunVideoParam) intent.getSerializableExtra("video_param");
        ArrayList<MediaInfo> mediaInfos = intent.getParcelableArrayListExtra("key_media_info");
        // With a null or empty list the edit view gets no media source, only the output path set
        // below.
        if (mediaInfos != null && mediaInfos.size() > 0) {

            // buildProjectConfig returns a file path, which is wrapped in a file Uri for the edit
            // view.
            projectUri = Uri.fromFile(new File(buildProjectConfig(mediaInfos)));

            editView.setMediaSource(videoParam, mediaInfos, projectUri);
        }

        // A new output path is requested each time initData runs, whether or not clips were
        // supplied.
        editView.setOutputPath(StoragePaths.newVideoPath());
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug("AliYunEditorActivity", "jdoe, onResume");
        // The null checks make a lifecycle callback that runs before editView is bound do nothing.
        if (editView != null) {
            editView.resumeIfNeeded();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (editView != null) {
            // onPause only suspends playback. The host pause and resume calls are tied to onStop
            // and onStart instead.
            editView.suspendPlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (editView != null) {
            editView.onHostPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering first stops removal events, which call into editView, from arriving once
        // the editor is released.
        unregisterEventBus();
        if (editView != null) {
            editView.releaseEditor();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("AliYunEditorActivity", "jdoe, onActivityResult");
        if (editView != null) {
            // Only an OK result carrying a SelectVideoInfo MediaItem changes the clip list. Every
            // result, including a cancelled one, is still passed to the edit view at the end.
            if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        MediaItem item = (MediaItem) bundle.getSerializable("SelectVideoInfo");
                        if (item != null) {
                            MediaInfo newMediaInfo = new MediaInfo();
                            MediaInfoUtils.fillMediaInfo(item, newMediaInfo);

                            // The returned list is modified directly and then passed back to
                            // setMediaSource.
                            List<MediaInfo> mediaInfos = editView.getMediaInfos();

                            // Request code 100 inserts the picked clip first and 101 appends it.
                            // For example, [A, B] becomes [new, A, B] with 100 and [A, B, new]
                            // with 101. Any other code leaves the list as it was but still
                            // rebuilds the project.
                            switch (requestCode) {
                                case 100:
                                    mediaInfos.add(0, newMediaInfo);
                                    break;
                                case 101:
                                    mediaInfos.add(mediaInfos.size(), newMediaInfo);
                                    break;
                                default:
                                    break;
                            }
                            projectUri = Uri.fromFile(new File(buildProjectConfig(mediaInfos)));
                            editView.setMediaSource(videoParam, mediaInfos, projectUri);
                            // Adding a clip turns the op state on without checking the count,
                            // unlike removal, which looks at how many clips remain.
                            editView.setOpState(true);
                        }
                    }
                }
            }

            editView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (editView != null) {
            editView.onHostResume();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the edit view's quit confirmation, and super.onBackPressed is not
        // called, so nothing here closes the activity directly.
        editView.confirmQuit();
    }

    /**
     * Creates the import instance, applies the shared video parameters, adds one clip per
     * supported entry in list order, and returns the path of the generated configuration.
     */
    private String buildProjectConfig(List<MediaInfo> mediaInfos) {
        AliyunIImport importInstance = AliyunImportCreator.getImportInstance(this);
        importInstance.setVideoParam(videoParam);

        for (int i = 0 ; i < mediaInfos.size() ; i ++) {
            MediaInfo mediaInfo = mediaInfos.get(i);
            // The clip type is chosen by MIME prefix. A video entry becomes a clip running from
            // startTime to startTime + duration; for example, startTime 2000 and duration 3000
            // give endTime 5000. An image entry gets only a display duration, and entries of any
            // other type are skipped.
            if (mediaInfo.mimeType.startsWith("video")) {
                importInstance.addMediaClip(new AliyunVideoClip.Builder()
                        .source(mediaInfo.path)
                        .startTime(mediaInfo.startTime)
                        .endTime(mediaInfo.startTime + mediaInfo.duration)
                        .build());
            } else if (mediaInfo.mimeType.startsWith("image")) {
                importInstance.addMediaClip(new AliyunImageClip.Builder()
                        .source(mediaInfo.path)
                        .duration(mediaInfo.duration)
                        .build());
            }

        }

        return importInstance.generateProjectConfigure();
    }

    /**
     * The list from getMediaInfos is changed in place and then passed back with a rebuilt project.
     * event.position must be a valid index or remove throws. With one clip left the op state turns
     * off, otherwise on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MediaRemovedEvent event) {
        List<MediaInfo> mediaInfos = editView.getMediaInfos();
        mediaInfos.remove(event.position);
        projectUri = Uri.fromFile(new File(buildProjectConfig(mediaInfos)));
        editView.setMediaSource(videoParam, mediaInfos, projectUri);
        // remaining is taken from the event, not from the list size after the removal.
        editView.setOpState(1 != event.remaining);
    }

}
