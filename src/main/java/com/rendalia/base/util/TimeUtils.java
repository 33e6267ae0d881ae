/*
 * Converts microsecond durations into zero-padded clock text and converts between micro-, milli-
 * and whole seconds.
 */
package com.rendalia.base.util;

public class TimeUtils {
    public static String formatHms(long timeUs) {
        // Fractional seconds are dropped by the int casts. For example, 3,725,000,000 µs is 3725
        // s, which splits into 1 h, 2 min and 5 s and gives "01:02:05". Hours above 99 simply
        // print more digits.
        float duration = timeUs / 1000000f;
        int hour = (int) (duration / 3600);
        int minute = (int) ((duration - hour * 3600) / 60);
        int second = (int) (duration - hour * 3600 - minute * 60)
                % 60;

        String hours = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minutes = minute < 10 ? "0" + minute : String.valueOf(minute);
        String seconds = second < 10 ? "0" + second : String.valueOf(second);

        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * 格式化位置成如下格式： 00:00
     */
    public static String formatDuration(long timeUs) {
        float duration = timeUs / 1000000f;
        boolean showOnlyMS = true;
        // Hours show only for at least one full hour, so 125,000,000 µs gives "02:05" and
        // 3,725,000,000 µs gives "01:02:05".
        int hour = (int) (duration / 3600);
        if (hour > 0) {
            showOnlyMS = false;
        }

        int minute = (int) ((duration - hour * 3600) / 60);
        int second = (int) (duration - hour * 3600 - minute * 60)
                % 60;

        String hours = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minutes = minute < 10 ? "0" + minute : String.valueOf(minute);
        String seconds = second < 10 ? "0" + second : String.valueOf(second);

        return (showOnlyMS ? "" : hours + ":") + minutes + ":" + seconds;
    }

    public static long microsToSeconds(long durationUs) {
        // Truncates, so 1,999,999 µs gives 1.
        return durationUs / 1000000;
    }

    public static long secondsToMicros(long durationSec) {
        return durationSec * 1000000L;
    }

    public static long millisToMicros(long durationMs) {
        return durationMs * 1000L;
    }
}
