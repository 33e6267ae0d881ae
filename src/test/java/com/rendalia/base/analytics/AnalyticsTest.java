/*
 * Checks how events reach the log under the "Analytics" tag. A UA event is logged as its five
 * fields joined by spaces, ending in "ua". A tracking event ends instead in the trackingId set
 * just before it.
 */
package com.rendalia.base.analytics;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void uaAndTrackingEventsKeepTheirFieldsAndTrackerIdInPlace() {
        Analytics.sendUaEvent("HOME", "open", "lab", "1", "x");
        Analytics.trackingId = "t9";
        Analytics.sendTrackingEvent("VIDEO", "play", "lab", "2", "y");
        // Only the last two entries are read, so earlier lines under the same tag don't affect the
        // result.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Analytics");
        assertEquals("HOME open lab 1 x ua", sent.get(sent.size() - 2).msg);
        assertEquals("VIDEO play lab 2 y t9", sent.get(sent.size() - 1).msg);
    }
}
