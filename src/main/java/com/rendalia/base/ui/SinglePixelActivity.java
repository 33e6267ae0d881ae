/*
 * Shrinks its window to one pixel in the top-left corner and runs an RxJava interval that writes a
 * tick count into a text view, while EventBus ProgressEvents start or stop that timer.
 * fakeTimeSubscription is the shared state: scheduleFakeTime does nothing while it holds a
 * subscription, and cancelFakeTime disposes and clears it so the timer can start again. onDestroy
 * unregisters from EventBus and stops the timer.
 */
package com.rendalia.base.ui;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.R;
import com.rendalia.base.eventbus.model.ProgressEvent;
import com.rendalia.base.util.Logger;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 1像素的Activity
 */
public class SinglePixelActivity extends BaseActivity {
    private String TAG = SinglePixelActivity.class.getSimpleName();

    private TextView fakeTimeView = null;


    /**
     * Set from onSubscribe, not from the subscribe call's return value, and null while no timer is
     * running.
     */
    private Disposable fakeTimeSubscription = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logError(TAG, "onCreate");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_single_pixel;
    }

    @Override
    protected void initViews() {
        fakeTimeView = findViewById(R.id.fake_time_tv);
        setupWindow();

        // 启动一个定时器
        scheduleFakeTime();
    }

    private void cancelFakeTime() {
        // Only a live subscription is disposed and cleared; with no timer running this does
        // nothing.
        if (null != fakeTimeSubscription && !fakeTimeSubscription.isDisposed()) {
            fakeTimeSubscription.dispose();
            fakeTimeSubscription = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressEvent event) {
        if (event != null) {
            // Percent values 0 and 2 start the timer, 1 and 3 stop it, and any other value is
            // ignored.
            switch (event.percent) {
                case 0:
                    scheduleFakeTime();
                    break;
                case 1:
                    cancelFakeTime();
                    break;
                case 2:
                    scheduleFakeTime();
                    break;
                case 3:
                    cancelFakeTime();
                    break;
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logError(TAG, "onDestroy");
        unregisterEventBus();
        // Disposing here stops further ticks from reaching fakeTimeView after the activity is
        // destroyed.
        cancelFakeTime();
    }

    private void setupWindow() {
        Window window = getWindow();
        // 放在左上角
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;

        // 设置大小 1像素
        params.height = 1;
        params.width = 1;
        window.setAttributes(params);
    }

    private void scheduleFakeTime() {
        if (fakeTimeSubscription != null) {
            return;
        }

        // The first tick, value 0, arrives 500 ms after subscribing and each later one 200 ms
        // apart, so the view shows 0, 1 and 2 at 500, 700 and 900 ms.
        Observable.interval(500, 200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        fakeTimeSubscription = d;
                    }

                    @Override
                    public void onNext(Long tick) {
                        Logger.logError(TAG, "scheduleFakeTime, onNext");
                        fakeTimeView.setText(String.valueOf(tick));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logError(TAG, "scheduleFakeTime, onError");
                    }

                    @Override
                    public void onComplete() {
                        Logger.logError(TAG, "scheduleFakeTime, onComplete");
                    }
                });
    }
}
