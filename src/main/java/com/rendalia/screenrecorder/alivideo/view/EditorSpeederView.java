/*
 * Speed stepper: a text label and less/more buttons that walk through a fixed list of speeds, 0.5,
 * 1.0 and 2.0, starting at 1.0. Every step, and reset, redraws the label and button icons and
 * reports the new speed to OnSpeedListener if one is set. Steps past either end are ignored and
 * notify nothing.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendalia.screenrecorder.alivideo.R;

import java.util.ArrayList;
import java.util.List;

public class EditorSpeederView extends RelativeLayout {
    private TextView speedText;
    private ImageButton lessButton;
    private ImageButton moreButton;

    /**
     * Speeds are kept as strings so the label can show them directly; getCurrentSpeed parses the
     * selected one.
     */
    private List<String> speedOptions = new ArrayList<>();
    /**
     * Index 1 is the 1.0 speed, which isModified and reset treat as unchanged.
     */
    private int speedIndex = 1;

    private OnSpeedListener speedListener;

    public interface OnSpeedListener {
        void onSpeedChanged(float speed);
    }

    public EditorSpeederView(Context context) {
        super(context);
        init(context);
    }

    public EditorSpeederView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditorSpeederView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EditorSpeederView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.layout_edit_speeder_view, this);
        findViews();
        setListeners();

        speedOptions.add("0.5");
        speedOptions.add("1.0");
        speedOptions.add("2.0");

        // No listener can have been set yet, so this first draw notifies nobody.
        updateSpeedView();
    }

    private void findViews() {
        speedText = findViewById(R.id.tv_speed);
        lessButton = findViewById(R.id.ib_less);
        moreButton = findViewById(R.id.ib_more);
    }

    private void setListeners() {
        lessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedIndex > 0) {
                    speedIndex -= 1;
                    updateSpeedView();
                }
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedIndex < speedOptions.size() - 1) {
                    speedIndex += 1;
                    updateSpeedView();
                }
            }
        });
    }

    public OnSpeedListener getOnSpeedListener() {
        return speedListener;
    }

    public void setOnSpeedListener(OnSpeedListener listener) {
        this.speedListener = listener;
    }

    /**
     * True for 0.5 or 2.0; the check is on the index, so it depends on 1.0 staying at index 1.
     */
    public boolean isModified() {
        return speedIndex != 1;
    }

    private void updateSpeedView() {
        speedText.setText("X" + speedOptions.get(speedIndex));
        // Both buttons are first shown as active, then the one at a reached end gets the inactive
        // drawable: index 0 dims less, index 2 dims more, and index 1 leaves both active.
        lessButton.setBackgroundResource(R.drawable.ic_speed_less_checked);
        moreButton.setBackgroundResource(R.drawable.ic_speed_more_checked);
        if (speedIndex == 0) {
            lessButton.setBackgroundResource(R.drawable.ic_speed_less_nocheck);
        } else if (speedIndex == speedOptions.size() - 1) {
            moreButton.setBackgroundResource(R.drawable.ic_speed_more_nocheck);
        }

        if (speedListener != null) {
            speedListener.onSpeedChanged(getCurrentSpeed());
        }
    }

    public float getCurrentSpeed() {
        return Float.parseFloat(speedOptions.get(speedIndex));
    }

    /**
     * Notifies the listener with 1.0 even when the index was already 1.
     */
    public void reset() {
        speedIndex = 1;
        updateSpeedView();
    }
}
