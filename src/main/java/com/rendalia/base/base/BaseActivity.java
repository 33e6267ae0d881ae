/*
 * Abstract activity that runs a fixed setup sequence in onCreate (layout from getLayoutId,
 * ButterKnife binding, initViews, initData, then registration in ActivityStack) and undoes it in
 * onDestroy. It also starts and ends page tracking in onResume and onPause, forwards resume and
 * destroy to an optional presenter, and adds toast and event-bus helpers.
 */
package com.rendalia.base.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.permission.ActivityStack;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.LoadingDialog;
import com.tendcloud.tenddata.TCAgent;

public abstract class BaseActivity<T extends Presenter> extends AppCompatActivity implements View.OnClickListener {

    protected String className = getClass().getSimpleName();
    protected Resources resources = null;
    protected Context context = null;
    protected int layoutId;//布局文件ID
    /**
     * Not assigned here; subclasses set it, and onResume and onDestroy skip it while it is null.
     */
    protected T presenter;//presenter对象

    private LoadingDialog loadingDialog;//等待Dialog
    private Unbinder unbinder;//ButterKnife注解


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so a subclass can act before the activity and its views are
        // set up.
        beforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // 不是任务根且由桌面入口启动时，关闭这个重复的实例
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                // Returning here skips layout, binding and ActivityStack registration; onDestroy
                // still runs removeActivity and tolerates the null unbinder.
                finish();
                return;
            }
        }
        resources = getResources();
        context = this;
        layoutId = getLayoutId();//布局文件ID
        setContentView(layoutId);
        // Binding needs the content view set just above, and initViews and initData come after it
        // so the bound fields are already filled.
        unbinder = ButterKnife.bind(this);//绑定ButterKnife
        initViews();//初始化控件
        initData(savedInstanceState);//初始化数据
        ActivityStack.getInstance().addActivity(this);//放入ActivityTask
    }

    protected void beforeCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);//注意需要setIntent(),否则getIntent()获取的将是旧数据
    }

    @Override
    protected void onPause() {
        Logger.logDebug(className, "onPause");
        super.onPause();
        // Ends the tracking started in onResume, using the same class names for both trackers.
        Analytics.stopTracking(this.getClass().getName());
        TCAgent.onPageEnd(this, getClass().getSimpleName());
    }

    public void back(View v) {
        finish();
    }

    /**
     * 初始化数据
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 初始化控件
     */
    protected abstract void initViews();

    /**
     * 获取布局文件ID
     */
    protected abstract int getLayoutId();

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(className, "onResume");
        Analytics.initTracking(this.getClass().getName());
        TCAgent.onPageStart(this, getClass().getSimpleName());
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
        ActivityStack.getInstance().removeActivity(this);//移出ActivityTask
        if (unbinder != null)
            unbinder.unbind();
    }



    /**
     * showToast and showToastWithDuration use this activity as the context; showToastResource
     * resolves text through resources, which is null until onCreate assigns it.
     */
    protected void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showToastResource(int resId, final int length) {
        String message = resources.getString(resId);
        showToastWithDuration(message, length);
    }

    protected void showToastWithDuration(final String message, final int length) {
        Toast.makeText(this, message, length).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int repeatCount = event.getRepeatCount();

        }
        return super.onKeyDown(keyCode, event);
    }



    public void showMessage(String msg) {
        this.showToast(msg);
    }



    /**
     * True until the activity is finishing or destroyed; finish relies on it to ignore repeated
     * calls.
     */
    public boolean isActive() {
        return !isDestroyed() && !isFinishing();
    }

    @Override
    public void finish() {
        if (!isActive()) {
            return;
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 注册事件总线
     */
    protected void registerEventBus(){
        // Neither this nor unregisterEventBus is called by this class, so subclasses decide when
        // to register and must pair the two.
        EventBusHelper.getInstance().register(this);
    }

    /**
     * 销毁事件总线
     */
    protected void unregisterEventBus(){
        EventBusHelper.getInstance().unregister(this);
    }

}
