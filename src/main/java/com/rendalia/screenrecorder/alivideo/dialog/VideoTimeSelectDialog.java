/*
 * Shows a dialog with hour, minute and second wheels for picking a time inside a start-to-end
 * range, and reports the pick to a TimeSelectListener in microseconds. The host calls setTime, and
 * optionally setListener, before the view is created, because onViewCreated builds the wheels from
 * the stored bounds. The fragment arguments supply the paint mode and whether the start or the end
 * bound is being edited. Each wheel change updates one selected field, and OK joins the three,
 * clamps the result to the bounds and hands it back with the paint mode and flag, while Cancel
 * reports onCancel.
 */
package com.rendalia.screenrecorder.alivideo.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TimeUtils;
import com.rendalia.base.widget.wheelview.OnWheelScrollListener;
import com.rendalia.base.widget.wheelview.WheelView;
import com.rendalia.base.widget.wheelview.adapters.NumericWheelAdapter;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.effects.time.TimeChooserView;

public class VideoTimeSelectDialog extends DialogFragment {

    private String tag = "VideoTimeSelectDialog";
    private WheelView hourWheel = null;
    private WheelView minuteWheel = null;
    private WheelView secondWheel = null;
    private Button cancelButton;
    private Button okButton;
    /**
     * True means the start bound is being edited; it picks which bound the wheels open on and is
     * handed back as isStart.
     */
    private boolean useStartTime = true;
    /**
     * Read from the arguments and only passed back through onTimeSelected; nothing here acts on
     * its value.
     */
    private int paintMode = 0;
    private Activity activity = null;
    private String title = null;

    /**
     * Bounds split into fields by setTime; setupWheels takes the wheel ranges from them and OK
     * clamps to them.
     */
    private int startHours = 0;
    private int startMinutes = 0;
    private int startSeconds = 0;
    private int endHours = 0;
    private int endMinutes = 0;
    private int endSeconds = 0;

    /**
     * What OK reports; seeded by setTime and overwritten one field at a time as wheels turn, so an
     * untouched wheel keeps its seeded value.
     */
    private int selectedHours = 0;
    private int selectedMinutes = 0;
    private int selectedSeconds = 0;

    private TimeSelectListener listener = null;

    /**
     * Each bound is formatted with TimeUtils.formatHms and cut on colons, so the text must have at
     * least three parts, read as hours, minutes and seconds; parseIntSafe turns each into an int.
     * startPaint chooses which bound seeds the selection.
     */
    public void setTime(long start, long end, boolean startPaint) {
        String timeFormat = TimeUtils.formatHms(start);
        String[] time = timeFormat.split(":");
        startHours = DeviceUtils.parseIntSafe(time[0]);
        startMinutes = DeviceUtils.parseIntSafe(time[1]);
        startSeconds = DeviceUtils.parseIntSafe(time[2]);

        String endTimeFormat = TimeUtils.formatHms(end);
        String[] endTime = endTimeFormat.split(":");
        endHours = DeviceUtils.parseIntSafe(endTime[0]);
        endMinutes = DeviceUtils.parseIntSafe(endTime[1]);
        endSeconds = DeviceUtils.parseIntSafe(endTime[2]);

        if (startPaint) {
            selectedHours = startHours;
            selectedMinutes = startMinutes;
            selectedSeconds = startSeconds;
        } else {
            selectedHours = endHours;
            selectedMinutes = endMinutes;
            selectedSeconds = endSeconds;
        }

        Log.d(tag, "setTime, startHours = "
                + startHours
                + ", startMinites = "
                + startMinutes
                + ", startSeconds = "
                + startSeconds);
        Log.d(tag, "setTime, endHours = " + endHours + ", endMinites = " + endMinutes + ", endSeconds = " + endSeconds);

    }

    public void setListener(TimeSelectListener listener) {
        this.listener = listener;
    }

    public interface TimeSelectListener {
        /*
         点击取消或对话框关闭时回调
          */
        void onCancel();

        /*
        * @param time 当前选择的时间，单位为微秒
        * @param paintMode 参数中传入的模式值
        * @param isStart 参数中传入的位置标志
         */
        void onTimeSelected(long time, int paintMode, boolean isStart);
    }

    public VideoTimeSelectDialog() {
        this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is drawn without a frame, using the dialog theme; onStart then sizes and
        // centres the window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialogTheme);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because bindViews looks the wheels and buttons up from it.
        rootView = inflater.inflate(R.layout.dialog_video_time_select, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: useStartTime must be read and the wheels found before setupWheels uses
        // them, and the listeners go on last, once the buttons exist.
        loadArguments();
        bindViews();
        setupWheels();
        bindListeners();
    }

    private void loadArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            paintMode = arguments.getInt(TimeChooserView.paintModeKey, 0);
            // Without a bundle, paintMode stays 0 and useStartTime stays true. A bundle lacking this
            // key yields false.
            useStartTime = arguments.getBoolean(TimeChooserView.locationFlagKey);
        }
    }

    /**
     * A wheel spans its field's bounds only while the larger fields of both bounds agree, and the
     * whole 0..59 otherwise: 0:00:50 to 0:01:10 gives minutes 0..1 and seconds 0..59.
     */
    private void setupWheels() {
        // sameMinute also needs sameHour, because equal minutes in different hours must not narrow
        // the second range.
        boolean sameHour = startHours == endHours;
        boolean sameMinute = sameHour && startMinutes == endMinutes;
        // The hour wheel always spans the hours of the two bounds, e.g. 1..2 for 1:59:00 to
        // 2:01:00.
        setupWheel(hourWheel, startHours, endHours, useStartTime ? startHours : endHours);
        setupWheel(minuteWheel, sameHour ? startMinutes : 0, sameHour ? endMinutes : 59,
                useStartTime ? startMinutes : endMinutes);
        setupWheel(secondWheel, sameMinute ? startSeconds : 0, sameMinute ? endSeconds : 59,
                useStartTime ? startSeconds : endSeconds);
    }

    /**
     * The wheel lists start to end, so index 0 is start and the first item shown, current, is at
     * index current - start. For example, 5..8 gives four items with 8 at index 3.
     */
    private void setupWheel(WheelView wheelView, int start, int end, int current) {
        wheelView.setDrawShadows(false);
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(getContext(), start, end);
        numericWheelAdapter.setLabel("");
        wheelView.setViewAdapter(numericWheelAdapter);
        numericWheelAdapter.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        numericWheelAdapter.setTextSize(20);

        // Only ranges of one or two items stay non-cyclic; 5..6 stops at its ends, while 5..8
        // wraps from 8 back to 5.
        if (start == end || start + 1 == end) {
            wheelView.setCyclic(false);
        } else {
            wheelView.setCyclic(true);
        }

        wheelView.setCurrentItem(current - start);

        wheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                Log.d("wheel_debug", "item = ");
            }
        });

        // The lambda captures this wheel's own adapter, so onWheelChanged can turn an index back
        // into the number shown.
        wheelView.addChangingListener(
                (wheel, oldValue, newValue) -> onWheelChanged(numericWheelAdapter, wheel, oldValue, newValue)
        );
    }

    /**
     * newValue is an index, not a value; the adapter text at that index gives the number, so index
     * 3 on a 5..8 wheel reads 8. The wheel's id chooses the field; an unknown id changes nothing,
     * and any exception is printed with the selected fields left as they were.
     */
    private void onWheelChanged(NumericWheelAdapter adapter, WheelView wheel, int oldValue, int newValue) {
        Log.d(tag, "oldValue = " + oldValue + ", newValue = " + newValue);
        try {
            if (wheel.getId() == R.id.wl_hour) {
                selectedHours = DeviceUtils.parseIntSafe(adapter.getItemText(newValue).toString());
            } else if (wheel.getId() == R.id.wl_minite) {
                selectedMinutes = DeviceUtils.parseIntSafe(adapter.getItemText(newValue).toString());
            } else if (wheel.getId() == R.id.wl_second) {
                selectedSeconds = DeviceUtils.parseIntSafe(adapter.getItemText(newValue).toString());
            }
            Logger.logDebug(
                    tag,
                    "selectedHours = "
                            + selectedHours
                            + ", selectedMinites = "
                            + selectedMinutes
                            + ", selectedSeconds = "
                            + selectedSeconds
            );
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private View rootView = null;

    private void bindViews() {
        hourWheel = rootView.findViewById(R.id.wl_hour);
        minuteWheel = rootView.findViewById(R.id.wl_minite);
        secondWheel = rootView.findViewById(R.id.wl_second);

        cancelButton = rootView.findViewById(R.id.cancel);
        okButton = rootView.findViewById(R.id.ok);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        getDialog().setOnDismissListener(dialogInterface -> handleDismiss(dialogInterface));
    }

    private DebounceClickListener clickListener = new DebounceClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            if (id == R.id.cancel) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismissAllowingStateLoss();
            } else if (id == R.id.ok) {
                // The L suffixes keep each product in long, since one hour in microseconds,
                // 3,600,000,000, is past the int range; 1:02:03 is 3723 s, giving 3,723,000,000.
                long selectedTime = selectedHours * 3600L * 1000 * 1000
                        + selectedMinutes * 60L * 1000 * 1000
                        + selectedSeconds * 1000L * 1000;
                // Wheels over a whole 0..59 can compose a time outside the bounds, such as 0:00:10
                // for 0:00:50 to 0:01:10; it is brought back to the nearer bound.
                long first = (startHours * 3600L + startMinutes * 60 + startSeconds) * 1000 * 1000;
                long last = (endHours * 3600L + endMinutes * 60 + endSeconds) * 1000 * 1000;
                // For example, 0:01:20 against 0:00:50..0:01:10 becomes 70,000,000, the end bound.
                selectedTime = Math.max(first, Math.min(last, selectedTime));
                if (listener != null) {
                    listener.onTimeSelected(
                            selectedTime,
                            paintMode,
                            useStartTime
                    );
                }
                dismissAllowingStateLoss();
            }
        }
    };

    /**
     * Reports onCancel whatever interface fired; nothing happens when no listener was set.
     */
    private void handleDismiss(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without an attached activity there are no display metrics to size against, so the window
        // keeps its defaults.
        if (getActivity() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            // The transparent background leaves only the inflated layout visible.
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            // Width is 90% of the screen and height 70% of that width, so a 1080-pixel-wide screen
            // gives 972 by 680.
            params.width = (int) (metrics.widthPixels * 0.9);
            params.height = (int) (params.width * 0.7);

            window.setAttributes(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
