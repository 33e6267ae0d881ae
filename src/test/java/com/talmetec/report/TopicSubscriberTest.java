/*
 * Tests TopicSubscriber's messaging topics. refreshSubscriptions subscribes to the all-devices
 * topic and to key-plus-value topics such as the SDK level and the language. It stores each value
 * in PrefsStore, and when a value changes it moves from the old topic to the new one.
 * buildTopicList returns the base topic, then each key joined to its stored value, then the stored
 * comma list in its stored order. setUp clears the stored values and every subscription and fixes
 * the locale to US; tearDown restores the locale.
 */
package com.talmetec.report;

import static com.talmetec.report.TopicSubscriber.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicSubscriberTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // App.onCreate has already refreshed once: start from nothing subscribed and nothing stored.
        context.getSharedPreferences(PrefsStore.NAME, Context.MODE_PRIVATE).edit().clear().commit();
        for (String topic : messaging.getTopics()) {
            messaging.unsubscribeFromTopic(topic);
        }
        // The US locale makes the language value "en", so the expected topics are fixed.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void refreshSubscriptions_subscribesStoresAndMovesChangedValues() {
        String sdk = String.valueOf(Build.VERSION.SDK_INT);
        refreshSubscriptions(context);

        Set<String> topics = messaging.getTopics();
        assertTrue(topics.contains(getAllDevicesTopic()));
        assertTrue(topics.contains(getSdkVersionKey() + sdk));
        assertTrue(topics.contains(getLanguageKey() + "en"));
        assertEquals(sdk, PrefsStore.readValue(context, getSdkVersionKey()));
        assertEquals("en", PrefsStore.readValue(context, getLanguageKey()));

        // A changed value moves to its new topic; an unchanged one makes no call, so a topic
        // dropped behind its back stays dropped.
        messaging.unsubscribeFromTopic(getSdkVersionKey() + sdk);
        // France changes the language value to "fr", which must move the subscription.
        Locale.setDefault(Locale.FRANCE);
        refreshSubscriptions(context);

        topics = messaging.getTopics();
        assertFalse(topics.contains(getLanguageKey() + "en"));
        assertTrue(topics.contains(getLanguageKey() + "fr"));
        assertEquals("fr", PrefsStore.readValue(context, getLanguageKey()));
        assertFalse(topics.contains(getSdkVersionKey() + sdk));
    }

    @Test
    public void buildTopicList_baseThenKeysWithStoredValuesThenStoredListInOrder() {
        refreshSubscriptions(context);
        // "zeta,alpha" is deliberately unsorted to show the stored order is kept.
        context.getSharedPreferences(PrefsStore.NAME, Context.MODE_PRIVATE).edit()
                .putString(PrefsStore.LIST_KEY, "zeta,alpha").apply();

        String[] keys = {getVersionKey(), getInstallDateKey(), getUpdateDateKey(), getCurrentDateKey(),
                getSdkVersionKey(), getLanguageKey(), getCountryKey(), getTimeZoneKey(), getAppIdKey()};
        // Nine keys plus the base topic and the two stored list entries make 12 slots.
        String[] expected = new String[keys.length + 3];
        expected[0] = getBaseTopic();
        for (int i = 0; i < keys.length; i++) {
            // Values are read back from the store, so the expectations match whatever the refresh
            // saved, date values included.
            expected[i + 1] = keys[i] + PrefsStore.readValue(context, keys[i]);
            assertTrue(messaging.getTopics().contains(expected[i + 1]));
        }
        expected[keys.length + 1] = "zeta";
        expected[keys.length + 2] = "alpha";
        assertArrayEquals(expected, buildTopicList(context));
    }
}
