/*
 * Shows the terms screen. On a normal launch it is the first-run gate; opened with fromTypeKey set
 * to true, it becomes a read-only page showing the app version. Tapping the button with the
 * checkbox ticked saves is_agreed_terms and opens MainActivity, and later normal launches see that
 * flag and forward at once. The sentence below the button gets a coloured clickable part that
 * opens PrivacyWebViewActivity with the user agreement.
 */
package com.rendalia.screenrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.AppInfo;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;

public class WelcomeActivity extends BaseActivity {

    @BindView(R.id.recorder_now_tv)
    TextView recorder_now_tv;
    @BindView(R.id.terms_privacy_tv)
    TextView terms_privacy_tv;
    @BindView(R.id.cb_check)
    CheckBox cb_check;
    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.tv_version)
    TextView tv_version;
    @BindView(R.id.toolbar)
    CommonToolbar toolbar;

    /**
     * Boolean extra key. True means the screen was opened from settings and the agreed-terms
     * shortcut is skipped.
     */
    public static String fromTypeKey = "FROM_TYPE_KEY";

    @Override
    protected int getLayoutId() {
        return R.layout.welcome_activity_layout;
    }

    @Override
    protected void initViews() {
        boolean fromSettings = getIntent().getBooleanExtra(fromTypeKey, false);
        // Once the terms are accepted, a launch goes straight on to the main screen.
        if (!fromSettings && TemplatePrefs.getBoolean("is_agreed_terms", false)) {
            ActivityLauncher.start(this, MainActivity.class);
            finish();
            return;
        }
        // In settings mode, INVISIBLE keeps the space of the hidden button and checkbox in the
        // layout. Normal mode uses GONE, so the toolbar and version take no space.
        if (fromSettings){
            tv_version.setText("V" + AppInfo.getInstance(this).getVersionName());
            recorder_now_tv.setVisibility(View.INVISIBLE);
            cb_check.setVisibility(View.INVISIBLE);
        }else{
            toolbar.setVisibility(View.GONE);
            tv_version.setVisibility(View.GONE);

            Analytics.trackView("WelcomeViewShow");
        }

        // The button is the only view routed to onClick. The checkbox's clicks come through the
        // binding to onCheckClick.
        recorder_now_tv.setOnClickListener(this);
        // The checkbox starts checked and the button starts selected to match. onCheckClick keeps
        // the two in sync afterwards.
        cb_check.setChecked(true);
        recorder_now_tv.setSelected(true);

        //文字普通
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.understand_and_agree_to_the));
        //超链接
        SpannableString spannableString_link = new SpannableString(getResources().getString(R.string.terms_and_privacy));
        //链接的文字长度
        int terms_link_length = spannableString_link.toString().length();
        //链接text之前的文字长度
        int terms_link_start = spannableString.toString().indexOf(spannableString_link.toString());

        // -1 means the link text does not occur in the sentence, so the sentence is shown plain
        // with no link. Example: link length 17 found at index 30 gives spans over characters 30
        // to 47, end exclusive.
        if (terms_link_start == -1) {
            terms_privacy_tv.setText(R.string.understand_and_agree_to_the);
        } else {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //点击链接跳转相应界面
                    Intent intent = new Intent();
                    // Opens the agreement page, passing the page address and a title as extras
                    // named url and title.
                    intent.setClass(WelcomeActivity.this, PrivacyWebViewActivity.class);
                    intent.putExtra("url", "https://terms.example/");
                    intent.putExtra("title", getString(R.string.setting_user_agreement));
                    startActivity(intent);

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                }
            };
            // The clickable span and the colour span cover the same range. The clickable one uses
            // SPAN_POINT_MARK, the colour one exclusive bounds.
            spannableString.setSpan(clickableSpan, terms_link_start, terms_link_start + terms_link_length, Spanned.SPAN_POINT_MARK);

            // LinkMovementMethod sends touches on the text to the clickable span. Without it the
            // link would not react.
            terms_privacy_tv.setMovementMethod(LinkMovementMethod.getInstance());

            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.baseSecondColorAccent)), terms_link_start, terms_link_start + terms_link_length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //取消焦点
            terms_privacy_tv.setFocusable(false);
            // setMovementMethod makes the view focusable and clickable, so these resets must come
            // after it. The link still responds through the movement method.
            terms_privacy_tv.setClickable(false);
            terms_privacy_tv.setText(spannableString);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.recorder_now_tv:
                // An unchecked box makes the button do nothing. The flag is saved before
                // MainActivity opens, so the next normal launch skips this screen.
                if (cb_check.isChecked()){
                    TemplatePrefs.putBoolean("is_agreed_terms", true);
                    ActivityLauncher.start(this,MainActivity.class);
                    finish();
                    Analytics.trackView("WelcomeViewCli");
                }
                break;
        }
    }

    @OnClick(R.id.cb_check)
    public void onCheckClick() {
        // Copies the checkbox state into the button's selected look on every handled tap.
        if (cb_check.isChecked()){
            recorder_now_tv.setSelected(true);
        }else {
            recorder_now_tv.setSelected(false);
        }
    }
}
