/*
 * Shows a web page whose address comes from the "url" intent extra, with a progress bar, and keeps
 * link taps inside the WebView. initViews reads the extras and turns off JavaScript and zoom.
 * initData then calls loadPage, which installs both clients before calling loadUrl so that
 * progress from the first load reaches the bar.
 */
package com.rendalia.screenrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.rendalia.base.base.BaseActivity;
import com.rendalia.screenrecorder.R;

public class PrivacyWebViewActivity extends BaseActivity {

    @BindView(R.id.pb_loading)
    ProgressBar pb_loading;

    @BindView(R.id.wv_common)
    WebView wv_common;

    private String pageUrl;
    private String pageTitle;

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        // With no intent, pageUrl stays null when loadUrl is called.
        if (intent != null) {
            pageUrl = intent.getStringExtra("url");
            pageTitle = intent.getStringExtra("title");
        }

        WebSettings settings = wv_common.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadPage();
    }

    private void loadPage() {
        wv_common.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The field is null once the binding has been unbound, so late progress callbacks
                // stop here.
                if (pb_loading == null)
                    return;
                // 100 means fully loaded; INVISIBLE hides the bar but keeps its space in the
                // layout.
                if (newProgress == 100) {
                    // 加载完毕进度条消失
                    pb_loading.setVisibility(View.INVISIBLE);
                } else {
                    // 更新进度
                    pb_loading.setVisibility(View.VISIBLE);
                    pb_loading.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        wv_common.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写此方法表明点击网页里面的链接
                // 还是在当前的webview中跳转,不会
                // 跳到浏览器那边
                view.loadUrl(url);
                // Returning true marks the link as handled, since it was already loaded into the
                // same view.
                return true;
            }

        });

        wv_common.loadUrl(pageUrl);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.privacy_webview_layout;
    }

}
