/*
 * Tests TrialChecker's gate. The first call is allowed and counted. A call made straight
 * afterwards is refused with no writes while the stored install time is within the one-hour wait.
 * Once the wait has passed, calls are allowed up to the daily limit of 2, and the count starts
 * again when the stored date is not today. Preference keys are built from the prefix "p" plus
 * suffixes exposed by TrialChecker. The test skips the wait by backdating the install time.
 */
package com.talmetec.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialCheckerTest {
    private static final long HOUR = 3600_000L;

    @Test
    public void isAllowed_waitsThenCountsDailyUsesAndStartsAfreshOnANewDay() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("trial", Context.MODE_PRIVATE);
        String install = "p" + TrialChecker.installKeySuffix();
        String count = "p" + TrialChecker.countKeySuffix();
        // The assertions below show a one-hour wait and a limit of two uses a day for this
        // checker.
        TrialChecker checker = new TrialChecker(context, "trial", "p", HOUR, 24 * HOUR, 2);

        assertTrue(checker.isAllowed());
        assertEquals(1, prefs.getLong(count, -1));

        // Inside the waiting period: refused, and nothing is written.
        HashMap<String, ?> before = new HashMap<>(prefs.getAll());
        assertFalse(checker.isAllowed());
        // HashMap equality compares every entry, so any write made during the refusal would fail
        // this check.
        assertEquals(before, prefs.getAll());

        // The wait has passed: the second of two daily uses is allowed, the third refused.
        prefs.edit().putLong(install, System.currentTimeMillis() - HOUR - 1).apply();
        assertTrue(checker.isAllowed());
        assertEquals(2, prefs.getLong(count, -1));
        // Backdated again so that only the daily limit of 2 can refuse the third use.
        prefs.edit().putLong(install, System.currentTimeMillis() - HOUR - 1).apply();
        assertFalse(checker.isAllowed());
        assertEquals(2, prefs.getLong(count, -1));

        // The stored count was saved yesterday: today's count starts from zero.
        SimpleDateFormat format = new SimpleDateFormat(TrialChecker.dateFormatPattern());
        // Uses the checker's own pattern and zone, so the string is formatted exactly as the
        // checker would store it.
        format.setTimeZone(TimeZone.getTimeZone(TrialChecker.timeZoneId()));
        String yesterday = format.format(new Date(System.currentTimeMillis() - 24 * HOUR));
        prefs.edit().putString("p" + TrialChecker.dateKeySuffix(), yesterday).apply();
        assertTrue(checker.isAllowed());
        // The count restarts, so this use is counted as 1 rather than 3.
        assertEquals(1, prefs.getLong(count, -1));
    }
}
