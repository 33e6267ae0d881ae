/*
 * A test screen whose three buttons open the screen recorder test activity, open the video
 * preview, or add a new ScreenRecordCompleteView through WindowViewManager. The one onClick
 * handles all three, and the generated binding routes each click to it.
 */
package com.rendalia.screenrecorder.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.window.WindowViewManager;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.alivideo.ui.VideoPreviewActivity;
import com.rendalia.screenrecorder.widget.ScreenRecordCompleteView;

@ActivityFragmentInitParams(layoutId = R.layout.activity_test)
public class TestActivity extends BaseActivity {

    @BindView(R.id.screen_recorder)
    Button screenRecorder;

    @BindView(R.id.play_test)
    Button playTest;

    @Override
    @OnClick({R.id.screen_recorder, R.id.play_test, R.id.record_finish_floatwindow})
    public void onClick(View view) {
        // Chooses the action by the clicked view's id; any other id does nothing.
        switch (view.getId()) {
            case R.id.screen_recorder:
                ActivityLauncher.start(this, ScreenRecorderTestActivity.class);
                break;
            case R.id.play_test:
                ActivityLauncher.start(this, VideoPreviewActivity.class);
                break;
            case R.id.record_finish_floatwindow:
                WindowViewManager.getInstance().addView(new ScreenRecordCompleteView(this));
                break;

        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test;
    }
}
