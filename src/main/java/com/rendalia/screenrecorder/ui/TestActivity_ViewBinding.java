/*
 * Binds TestActivity's two Button fields and routes clicks on three views to its single onClick.
 * Each view is looked up once as required; two are also cast into fields, while
 * record_finish_floatwindow gets only a listener. Every listener is debounced, and the views are
 * kept so that unbind can detach them.
 */
package com.rendalia.screenrecorder.ui;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendalia.screenrecorder.R;

public class TestActivity_ViewBinding implements Unbinder {
    private TestActivity target;

    private View screenRecorderView;

    private View playTestView;

    private View recordFinishView;

    public TestActivity_ViewBinding(final TestActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.screen_recorder, "field 'screenRecorder' and method 'onClick'");
        // The same found view is cast into the field and then given the click listener, so there
        // is one lookup per id.
        target.screenRecorder = Utils.castView(view, R.id.screen_recorder, "field 'screenRecorder'", Button.class);
        screenRecorderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.play_test, "field 'playTest' and method 'onClick'");
        target.playTest = Utils.castView(view, R.id.play_test, "field 'playTest'", Button.class);
        playTestView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // This view has no field, so it is only kept for unbind.
        view = Utils.findRequiredView(source, R.id.record_finish_floatwindow, "method 'onClick'");
        recordFinishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        TestActivity target = this.target;
        // A cleared target means unbind already ran, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.screenRecorder = null;
        target.playTest = null;

        // All three listeners are detached so the views no longer reach the activity.
        screenRecorderView.setOnClickListener(null);
        screenRecorderView = null;
        playTestView.setOnClickListener(null);
        playTestView = null;
        recordFinishView.setOnClickListener(null);
        recordFinishView = null;
    }
}
