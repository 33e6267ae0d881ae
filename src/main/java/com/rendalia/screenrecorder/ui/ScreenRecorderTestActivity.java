/*
 * A debug screen whose whole content is one button; each tap asks ScreenRecordManager whether a
 * recording is running and sends ScreenRecorderService the stop or start action to match.
 */
package com.rendalia.screenrecorder.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.service.ScreenRecorderService;

/**
 * Debug page: one button that starts a recording through ScreenRecorderService, or stops the
 * running one.
 */
public class ScreenRecorderTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Start / stop recording");
        // The recording state is read on every tap, not once at creation, so the label stays fixed
        // while the action sent changes.
        button.setOnClickListener(v -> ScreenRecorderService.startAction(
                ScreenRecordManager.getInstance().isRecording() ? "Action_Record_Stop" : "Action_Record_Start"));
        setContentView(button);
    }
}
