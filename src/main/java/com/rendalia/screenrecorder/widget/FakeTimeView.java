/*
 * Shows a small always-on-top overlay window with a counter that ticks while a screen recording
 * runs. show() checks overlay permission and posts window creation to the application's main
 * handler. The new view inflates its layout, starts the counter at once and registers a recording
 * listener. The counter is an RxJava interval whose disposable, held in timeDisposable, is the
 * only state that scheduleFakeTime, disposeTimer and the detach hook share.
 */
package com.rendalia.screenrecorder.widget;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.WindowManager;
import android.widget.TextView;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.util.Logger;
import com.rendalia.base.window.WindowViewManager;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.RecordEvents;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;

import java.util.concurrent.TimeUnit;

/**
 * Float view used to display fake time when screen record started.
 */
public class FakeTimeView extends ConstraintLayout {

    private String tag = "SinglePixelFakeFloatView";

    private TextView timeText = null;

    /**
     * Non-null means a counter was subscribed, and scheduleFakeTime uses that alone to refuse a
     * second one. disposeTimer is the only place that resets it to null.
     */
    private Disposable timeDisposable = null;

    public FakeTimeView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.single_pixel_fake_float_view, this);

        timeText = findViewById(R.id.fake_time_tv);

        // The counter starts when the view is created, before any onStarted.
        bindTimeView();

        subscribeCallbacks();
    }

    private void subscribeCallbacks() {
        // A pause stops the counter and a resume starts it again. When the recording stops, the
        // listener removes itself along with the window.
        ScreenRecordManager.getInstance().addListener(new RecordEvents.RecordEventListener() {
            @Override
            public void onPaused() {
                disposeTimer();
            }

            @Override
            public void onStarted() {
                scheduleFakeTime();
            }

            @Override
            public void onProgress(long seconds) {

            }

            @Override
            public void onStopped(Throwable error, String filePath) {
                disposeTimer();

                removeFloatView();

                ScreenRecordManager.getInstance().removeListener(this);
            }
        });

    }

    protected void bindTimeView() {
        // Repeats the lookup initView already did, so the counter has its text view even when this
        // method is called on its own.
        timeText = findViewById(R.id.fake_time_tv);

        scheduleFakeTime();
    }

    private void disposeTimer() {
        // The field is cleared only in this branch. When isDisposed() returns true it stays set and
        // scheduleFakeTime keeps returning early.
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();

            timeDisposable = null;
        }
    }

    public static void show() {
        if (!PermissionManager.getInstance().canDrawOverlays(BaseApplication.getInstance())) {
            return;
        }

        // Window creation is posted to the application's main handler rather than done on the
        // calling thread.
        BaseApplication.getInstance().getMainHandler().post(FakeTimeView::addFloatView);
    }

    private static void addFloatView() {
        // Each call makes a new view on the application context, with its own counter and
        // listener.
        FakeTimeView floatView = new FakeTimeView(BaseApplication.getInstance());

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // Sizes are in pixels: a 1 by 1 window normally, 50 by 50 when debugEnabled is set.
        if (!BaseApplication.debugEnabled) {
            layoutParams.width = 1;
            layoutParams.height = 1;
        } else {
            layoutParams.width = 50;
            layoutParams.height = 50;
        }

        WindowViewManager.getInstance().addViewAtTop(floatView, layoutParams);

    }

    public void removeFloatView() {
        WindowViewManager.getInstance().removeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.logError(tag, "onDetachedFromWindow");

        // Ends the counter when the view leaves its window. If onStopped has already disposed it,
        // the field is null and this call does nothing.
        disposeTimer();
    }

    private void scheduleFakeTime() {
        if (timeDisposable != null) {
            return ;
        }
        // The first tick comes 500 ms after subscribing, then one every 200 ms, counting 0, 1, 2
        // and so on. Ticks are made on the computation scheduler and handed to the main thread,
        // where the text view is set. Each restart after a pause builds a new interval, so the
        // text starts again from 0.
        Observable.interval(500L, 200L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Assigned during the subscribe call, before any tick, which the early
                        // return above depends on.
                        timeDisposable = disposable;
                    }

                    @Override
                    public void onNext(Object o) {
                        updateTime((Long)o);
                    }

                    public void updateTime(Long tick) {
                        try {
                            // Shows the raw tick count: 3 appears 500 + 3 x 200 = 1100 ms after
                            // subscribing.
                            timeText.setText(String.valueOf(tick));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logError(tag, "scheduleFakeTime, onError");
                    }

                    @Override
                    public void onComplete() {
                        Logger.logError(tag, "scheduleFakeTime, onComplete");

                    }
                });
    }
}
