/*
 * On creation, calls registerAppLifecycle, applies the recorder defaults on the first start only,
 * and refreshes the topic subscriptions; exitApp stops recording, removes the floating ball and
 * finishes every activity.
 */
package com.rendalia.screenrecorder;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.base.permission.ActivityStack;
import com.rendalia.screenrecorder.encoder.RecordConfig;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.talmetec.report.TopicSubscriber;

public class App extends BaseApplication {

    public static App getInstance() {
        // Casts whatever instance the base class holds, so it throws ClassCastException unless
        // that instance is an App.
        return (App) BaseApplication.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerAppLifecycle();
        // The recorder's settings get their defaults on the first start only.
        if (!RecordConfig.isRecordDefaultConfig()) {
            ScreenRecordManager.initDefaultSettings();
            ScreenRecordManager.resetSwitchStates();
            // The flag is set only after both resets, so a start that fails before this line
            // applies the defaults again on the next launch.
            RecordConfig.setRecordDefaultConfig(true);
        }
        TopicSubscriber.refreshSubscriptions(this);
    }

    /**
     * Stops a running recording, removes the floating ball and closes every screen.
     */
    public void exitApp() {
        // Recording is stopped before the ball and screens go away.
        ScreenRecordManager.getInstance().stopRecording();
        FloatBallManager.getInstance().removeFloatWidget();
        ActivityStack.getInstance().finishAll();
    }
}
