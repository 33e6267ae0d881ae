/*
 * Abstract fragment that inflates its layout once, using the layout id from its
 * ActivityFragmentInitParams annotation, binds it with ButterKnife, runs initViews and initData,
 * and returns that same root view on later onCreateView calls. Changes to the visibility hint, the
 * hidden state and resume/pause become onFragmentShow and onFragmentHide callbacks, and resume and
 * destroy are forwarded to an optional presenter.
 */
package com.rendalia.base.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.widget.LoadingDialog;

/**
 * Template fragment. The layout comes from the required ActivityFragmentInitParams, and the
 * view tree is kept across view recreation.
 */
public abstract class BaseFragment<T extends Presenter> extends Fragment {

    protected Context context = null;
    protected Resources resources = null;
    protected View rootView;//Fragment布局文件的根View
    protected int layoutId;//Fragment需要加载的Layout的Id
    protected T presenter;

    private Unbinder unbinder;//ButterKnife部件
    private LoadingDialog loadingDialog;//等待Dialog

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        resources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new dialog is created on every onCreateView call, even when the kept rootView is
        // returned, so showLoading and hideLoading act on the newest one.
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setMessage("加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // Setup runs only on the first call; later calls skip inflation, binding, initViews and
        // initData and return the kept view.
        if (rootView == null) {
            //检测注解
            if (!this.getClass().isAnnotationPresent(ActivityFragmentInitParams.class)) {
                // Every subclass must carry the annotation, otherwise creating the view fails.
                throw new RuntimeException("Class must add annotations of ActivityFragmentInitParams.class");
            }
            ActivityFragmentInitParams params = this.getClass().getAnnotation(ActivityFragmentInitParams.class);
            layoutId = params.layoutId();
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(layoutId, container, false);
            unbinder = ButterKnife.bind(this, rootView);//ButterKnife构造
            initViews(rootView);
            initData();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the kept rootView from its old parent so it can be added to a new container
        // when onCreateView returns it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
        // Unbinding waits for onDestroy rather than onDestroyView because the bound views are
        // reused when the view is recreated.
        if (unbinder != null)
            unbinder.unbind();
    }

    protected void showToast(final String message) {
    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected abstract void initData();

    protected abstract void initViews(View rootView);

    public void showMessage(String msg) {
        showToast(msg);
    }

    public void showLoading() {
        // Skips show when the dialog is already visible; hideLoading likewise dismisses only a
        // showing dialog.
        if (loadingDialog.isShowing())
            return;
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 可见性变化时回调显示或隐藏
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Compared before the super call, which updates getUserVisibleHint; an unchanged value
        // produces no callback, and while the fragment is not resumed nothing fires here and
        // onResume reports the show instead.
        boolean hasChanged = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        // when isResume = true
        if (isResumed() && hasChanged) {
            // visible
            if (getUserVisibleHint()) {
                onFragmentShow();
            } else { // invisible
                onFragmentHide();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Driven by show/hide transactions and independent of the user-visible hint.
        if (hidden) {
            onFragmentHide();
        } else {
            onFragmentShow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        // Show and hide fire on resume and pause only when the fragment is both user-visible and
        // not hidden, so a pager page the user cannot see gets neither.
        if (getUserVisibleHint() && !isHidden()) {
            onFragmentShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint() && !isHidden()) {
            onFragmentHide();
        }
    }

    /**
     * @describe 供子类实现，在该方法中编写隐藏Fragment逻辑
     */
    public void onFragmentHide() {

    }

    /**
     * @describe 供子类实现，在该方法中编写显示Fragment逻辑
     */
    public void onFragmentShow() {

    }



    /**
     * 注册事件总线
     */
    protected void registerEventBus(){
        EventBusHelper.getInstance().register(this);
    }

    /**
     * 销毁事件总线
     */
    protected void unregisterEventBus(){
        EventBusHelper.getInstance().unregister(this);
    }

}
