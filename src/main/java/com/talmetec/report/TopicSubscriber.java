/*
 * Keeps this device subscribed to Firebase Cloud Messaging topics, each named by joining a key
 * string to a value that describes the app or the device. Every key, topic and fallback string is
 * rebuilt on each call by the static getters, which transform a constant char array one element at
 * a time. refreshSubscriptions runs subscribeDeviceTopics. That method subscribes one fixed topic,
 * then passes each key and its current value to updateTopicSubscription, which compares the value
 * with what PrefsStore returns and replaces the old key+value topic with the new one.
 * buildTopicList builds the same key+value names from stored values and returns them to a caller.
 */
package com.talmetec.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Subscribes the device to FCM topics based on app and device state.
 * 基于应用和设备状态订阅 FCM 主题。
 */
public class TopicSubscriber {

    /**
     * Each result character comes from the matching entry of chars through one int operation, then
     * a cast back to char. The operation is either an XOR with a constant, a constant minus the
     * entry, or a constant divided by the entry using integer division. Every getter below follows
     * this scheme with its own arrays, so changing a character means changing its array entry and
     * its operation together. This is the first of the eight segment keys that getDefaultTopics
     * lists after getAppTopic.
     */
    public static String getSegmentOne() {
        char[] chars = {204, 244, 134, 164, 152, 223, 157, 140, 191, 168};
        // Index i of result reads only chars[i], so both arrays keep the same length and order; a
        // divisor entry can never be zero, or the division throws ArithmeticException.
        char[] result = {(char) (chars[0] ^ 165), (char) (26840 / chars[1]), (char) (15410 / chars[2]), (char) (19024 / chars[3]), (char) (247 - chars[4]), (char) (323 - chars[5]), (char) (15229 / chars[6]), (char) (256 - chars[7]), (char) (chars[8] ^ 218), (char) (263 - chars[9])};
        return String.valueOf(result);
    }

    /**
     * Second segment key in getDefaultTopics; it has no stored value of its own here, so the value
     * buildTopicList appends is whatever PrefsStore returns for this key.
     */
    public static String getSegmentTwo() {
        char[] chars = {167, 232, 218, 201, 178, 214, 194, 180, 243, 199, 160, 217};
        char[] result = {(char) (chars[0] ^ 210), (char) (344 - chars[1]), (char) (318 - chars[2]), (char) (298 - chars[3]), (char) (chars[4] ^ 198), (char) (chars[5] ^ 179), (char) (289 - chars[6]), (char) (18000 / chars[7]), (char) (chars[8] ^ 146), (char) (chars[9] ^ 179), (char) (chars[10] ^ 197), (char) (chars[11] ^ 134)};
        return String.valueOf(result);
    }

    public static String getSegmentThree() {
        char[] chars = {166, 164, 220, 212, 164, 244, 129, 248, 127, 204, 240, 142};
        char[] result = {(char) (263 - chars[0]), (char) (chars[1] ^ 199), (char) (336 - chars[2]), (char) (317 - chars[3]), (char) (282 - chars[4]), (char) (24644 / chars[5]), (char) (224 - chars[6]), (char) (348 - chars[7]), (char) (224 - chars[8]), (char) (chars[9] ^ 184), (char) (341 - chars[10]), (char) (13490 / chars[11])};
        return String.valueOf(result);
    }

    public static String getSegmentFour() {
        char[] chars = {190, 250, 180, 237, 186, 134, 240};
        char[] result = {(char) (21090 / chars[0]), (char) (28750 / chars[1]), (char) (275 - chars[2]), (char) (27966 / chars[3]), (char) (287 - chars[4]), (char) (15276 / chars[5]), (char) (22800 / chars[6])};
        return String.valueOf(result);
    }

    public static String getSegmentFive() {
        char[] chars = {244, 226, 247, 243, 181};
        char[] result = {(char) (26352 / chars[0]), (char) (323 - chars[1]), (char) (27170 / chars[2]), (char) (25029 / chars[3]), (char) (276 - chars[4])};
        return String.valueOf(result);
    }

    public static String getSegmentSix() {
        char[] chars = {242, 176, 139, 142, 183, 194, 194, 179};
        char[] result = {(char) (341 - chars[0]), (char) (19536 / chars[1]), (char) (16263 / chars[2]), (char) (chars[3] ^ 224), (char) (21228 / chars[4]), (char) (22116 / chars[5]), (char) (23474 / chars[6]), (char) (17005 / chars[7])};
        return String.valueOf(result);
    }

    public static String getSegmentSeven() {
        char[] chars = {245, 200, 166, 131, 153, 152, 219, 226, 188};
        char[] result = {(char) (361 - chars[0]), (char) (chars[1] ^ 161), (char) (18094 / chars[2]), (char) (232 - chars[3]), (char) (chars[4] ^ 227), (char) (263 - chars[5]), (char) (24090 / chars[6]), (char) (327 - chars[7]), (char) (17860 / chars[8])};
        return String.valueOf(result);
    }

    public static String getSegmentEight() {
        char[] chars = {161, 211, 196, 243};
        char[] result = {(char) (chars[0] ^ 195), (char) (chars[1] ^ 186), (char) (296 - chars[2]), (char) (chars[3] ^ 172)};
        return String.valueOf(result);
    }

    /**
     * Subscribed directly at the start of subscribeDeviceTopics, without the key+value pairing and
     * without a comparison against a stored value.
     */
    public static String getAllDevicesTopic() {
        char[] chars = {161, 243, 139, 164, 174, 200};
        char[] result = {(char) (16583 / chars[0]), (char) (351 - chars[1]), (char) (15429 / chars[2]), (char) (chars[3] ^ 198), (char) (16878 / chars[4]), (char) (chars[5] ^ 164)};
        return String.valueOf(result);
    }

    /**
     * Key paired with the version code. With code 120 the topic becomes this key followed by
     * "120".
     */
    public static String getVersionKey() {
        char[] chars = {200, 246, 199, 220, 171, 245, 232, 141, 219};
        char[] result = {(char) (318 - chars[0]), (char) (chars[1] ^ 147), (char) (313 - chars[2]), (char) (chars[3] ^ 131), (char) (16929 / chars[4]), (char) (chars[5] ^ 154), (char) (332 - chars[6]), (char) (242 - chars[7]), (char) (20805 / chars[8])};
        return String.valueOf(result);
    }

    /**
     * Key for the first-install date returned by AppInfoUtil.getFirstInstallDate.
     */
    public static String getInstallDateKey() {
        char[] chars = {235, 215, 234, 194, 146, 188, 237, 162, 247, 200};
        char[] result = {(char) (chars[0] ^ 130), (char) (325 - chars[1]), (char) (26910 / chars[2]), (char) (22504 / chars[3]), (char) (241 - chars[4]), (char) (chars[5] ^ 216), (char) (22989 / chars[6]), (char) (18792 / chars[7]), (char) (24947 / chars[8]), (char) (19000 / chars[9])};
        return String.valueOf(result);
    }

    /**
     * Key for the last-update date returned by AppInfoUtil.getLastUpdateDate.
     */
    public static String getUpdateDateKey() {
        char[] chars = {133, 232, 203, 193, 255, 147, 175, 133, 181, 153, 162, 247};
        char[] result = {(char) (chars[0] ^ 240), (char) (344 - chars[1]), (char) (303 - chars[2]), (char) (chars[3] ^ 160), (char) (29580 / chars[4]), (char) (248 - chars[5]), (char) (chars[6] ^ 240), (char) (chars[7] ^ 225), (char) (278 - chars[8]), (char) (269 - chars[9]), (char) (16362 / chars[10]), (char) (chars[11] ^ 168)};
        return String.valueOf(result);
    }

    /**
     * Key for AppInfoUtil.getCurrentDate, which is read fresh on every run.
     */
    public static String getCurrentDateKey() {
        char[] chars = {189, 229, 222, 137, 179, 128, 170, 151, 244, 128, 243, 175};
        char[] result = {(char) (286 - chars[0]), (char) (chars[1] ^ 134), (char) (25752 / chars[2]), (char) (242 - chars[3]), (char) (297 - chars[4]), (char) (229 - chars[5]), (char) (16150 / chars[6]), (char) (15100 / chars[7]), (char) (341 - chars[8]), (char) (14848 / chars[9]), (char) (chars[10] ^ 150), (char) (chars[11] ^ 240)};
        return String.valueOf(result);
    }

    /**
     * Key for the platform SDK level, or for getSdkFallback when that level is not positive.
     */
    public static String getSdkVersionKey() {
        char[] chars = {175, 186, 244, 184, 137, 155, 194};
        char[] result = {(char) (286 - chars[0]), (char) (chars[1] ^ 201), (char) (339 - chars[2]), (char) (302 - chars[3]), (char) (13837 / chars[4]), (char) (269 - chars[5]), (char) (18430 / chars[6])};
        return String.valueOf(result);
    }

    /**
     * Key for the default locale's language code.
     */
    public static String getLanguageKey() {
        char[] chars = {143, 141, 204, 251, 227};
        char[] result = {(char) (chars[0] ^ 227), (char) (13677 / chars[1]), (char) (22440 / chars[2]), (char) (chars[3] ^ 156), (char) (chars[4] ^ 188)};
        return String.valueOf(result);
    }

    /**
     * Key for the default locale's country code.
     */
    public static String getCountryKey() {
        char[] chars = {201, 203, 229, 145, 143, 173, 241, 174};
        char[] result = {(char) (300 - chars[0]), (char) (chars[1] ^ 164), (char) (chars[2] ^ 144), (char) (chars[3] ^ 255), (char) (259 - chars[4]), (char) (chars[5] ^ 223), (char) (29161 / chars[6]), (char) (16530 / chars[7])};
        return String.valueOf(result);
    }

    /**
     * First of three single-character substitutions applied in order to the short time-zone name;
     * getZoneReplaceToOne supplies its replacement.
     */
    public static String getZoneReplaceFromOne() {
        char[] chars = {248};
        char[] result = {(char) (291 - chars[0])};
        return String.valueOf(result);
    }

    public static String getZoneReplaceToOne() {
        char[] chars = {237};
        char[] result = {(char) (338 - chars[0])};
        return String.valueOf(result);
    }

    /**
     * Second substitution; it runs on the output of the first, so its source character is matched
     * after the first swap has happened.
     */
    public static String getZoneReplaceFromTwo() {
        char[] chars = {223};
        char[] result = {(char) (268 - chars[0])};
        return String.valueOf(result);
    }

    public static String getZoneReplaceToTwo() {
        char[] chars = {207};
        char[] result = {(char) (24633 / chars[0])};
        return String.valueOf(result);
    }

    /**
     * Third substitution source; its replacement is getEmptyString, so every occurrence is deleted
     * rather than swapped.
     */
    public static String getZoneReplaceFromThree() {
        char[] chars = {255};
        char[] result = {(char) (chars[0] ^ 197)};
        return String.valueOf(result);
    }

    /**
     * A zero-length array gives a zero-length string.
     */
    public static String getEmptyString() {
        char[] result = new char[0];
        return String.valueOf(result);
    }

    /**
     * Key for the rewritten time-zone name when no exception occurs.
     */
    public static String getTimeZoneKey() {
        char[] chars = {194, 244, 201, 160, 208, 253, 188, 249, 169};
        char[] result = {(char) (22504 / chars[0]), (char) (25620 / chars[1]), (char) (21909 / chars[2]), (char) (chars[3] ^ 197), (char) (25376 / chars[4]), (char) (chars[5] ^ 146), (char) (20680 / chars[6]), (char) (350 - chars[7]), (char) (264 - chars[8])};
        return String.valueOf(result);
    }

    /**
     * Key for the app id taken from ReportSender.
     */
    public static String getAppIdKey() {
        char[] chars = {217, 133, 137, 202};
        char[] result = {(char) (chars[0] ^ 187), (char) (chars[1] ^ 236), (char) (237 - chars[2]), (char) (chars[3] ^ 149)};
        return String.valueOf(result);
    }

    public static String getErrorPrefix() {
        char[] chars = {191, 168, 218, 143, 236, 185, 202, 148, 195, 234, 163, 227, 242, 187, 136, 152, 167, 171, 175, 132, 167, 237, 181, 250, 177, 210, 222, 131, 166, 222, 160, 139, 222};
        char[] result = {(char) (19482 / chars[0]), (char) (265 - chars[1]), (char) (323 - chars[2]), (char) (251 - chars[3]), (char) (337 - chars[4]), (char) (285 - chars[5]), (char) (6464 / chars[6]), (char) (17168 / chars[7]), (char) (306 - chars[8]), (char) (266 - chars[9]), (char) (278 - chars[10]), (char) (344 - chars[11]), (char) (340 - chars[12]), (char) (302 - chars[13]), (char) (chars[14] ^ 235), (char) (17328 / chars[15]), (char) (272 - chars[16]), (char) (269 - chars[17]), (char) (276 - chars[18]), (char) (chars[19] ^ 164), (char) (17201 / chars[20]), (char) (25596 / chars[21]), (char) (292 - chars[22]), (char) (24500 / chars[23]), (char) (274 - chars[24]), (char) (22680 / chars[25]), (char) (chars[26] ^ 254), (char) (15196 / chars[27]), (char) (chars[28] ^ 201), (char) (24864 / chars[29]), (char) (chars[30] ^ 201), (char) (chars[31] ^ 232), (char) (12876 / chars[32])};
        return String.valueOf(result);
    }

    /**
     * Version value used when AppInfo throws an Exception while looking up the package or its
     * version code.
     */
    public static String getFallbackValue() {
        char[] chars = {148};
        char[] result = {(char) (7104 / chars[0])};
        return String.valueOf(result);
    }

    /**
     * SDK value used only when Build.VERSION.SDK_INT is zero or negative.
     */
    public static String getSdkFallback() {
        char[] chars = {203};
        char[] result = {(char) (chars[0] ^ 251)};
        return String.valueOf(result);
    }

    /**
     * Key used instead of getTimeZoneKey when reading or rewriting the time-zone name throws.
     */
    public static String getTimeZoneFallbackKey() {
        char[] chars = {150, 198, 247, 129, 149, 143, 161, 159, 171};
        char[] result = {(char) (266 - chars[0]), (char) (chars[1] ^ 175), (char) (356 - chars[2]), (char) (chars[3] ^ 228), (char) (271 - chars[4]), (char) (254 - chars[5]), (char) (271 - chars[6]), (char) (chars[7] ^ 250), (char) (16245 / chars[8])};
        return String.valueOf(result);
    }

    /**
     * Value paired with getTimeZoneFallbackKey in that same catch branch.
     */
    public static String getTimeZoneFallbackValue() {
        char[] chars = {244, 140, 138, 149, 242, 188, 147, 182};
        char[] result = {(char) (315 - chars[0]), (char) (217 - chars[1]), (char) (chars[2] ^ 222), (char) (15049 / chars[3]), (char) (290 - chars[4]), (char) (236 - chars[5]), (char) (chars[6] ^ 163), (char) (8736 / chars[7])};
        return String.valueOf(result);
    }

    /**
     * Used by refreshSubscriptions when the stored string is null or empty.
     */
    public static String getDefaultValue() {
        char[] chars = {203, 248, 176, 147};
        char[] result = {(char) (chars[0] ^ 165), (char) (365 - chars[1]), (char) (19008 / chars[2]), (char) (chars[3] ^ 255)};
        return String.valueOf(result);
    }

    public static String getRefreshPrefix() {
        char[] chars = {198, 178, 249, 242, 154, 207, 186, 155, 213, 169, 218, 238, 247, 189, 205, 212, 173, 131, 237, 205, 174, 141, 202, 239, 156, 208};
        char[] result = {(char) (23166 / chars[0]), (char) (290 - chars[1]), (char) (chars[2] ^ 157), (char) (339 - chars[3]), (char) (chars[4] ^ 238), (char) (20907 / chars[5]), (char) (5952 / chars[6]), (char) (254 - chars[7]), (char) (322 - chars[8]), (char) (chars[9] ^ 137), (char) (chars[10] ^ 174), (char) (26418 / chars[11]), (char) (chars[12] ^ 135), (char) (chars[13] ^ 212), (char) (chars[14] ^ 174), (char) (chars[15] ^ 167), (char) (10034 / chars[16]), (char) (4192 / chars[17]), (char) (353 - chars[18]), (char) (22755 / chars[19]), (char) (18618 / chars[20]), (char) (14241 / chars[21]), (char) (312 - chars[22]), (char) (7648 / chars[23]), (char) (9516 / chars[24]), (char) (240 - chars[25])};
        return String.valueOf(result);
    }

    public static String getRemovePrefix() {
        char[] chars = {193, 183, 206, 187, 209, 151, 148, 152, 158, 248, 129, 190, 206};
        char[] result = {(char) (chars[0] ^ 180), (char) (20130 / chars[1]), (char) (23690 / chars[2]), (char) (chars[3] ^ 206), (char) (chars[4] ^ 179), (char) (17365 / chars[5]), (char) (247 - chars[6]), (char) (266 - chars[7]), (char) (263 - chars[8]), (char) (chars[9] ^ 154), (char) (chars[10] ^ 228), (char) (11020 / chars[11]), (char) (6592 / chars[12])};
        return String.valueOf(result);
    }

    //订阅
    public static String getSubscribePrefix() {
        // Prefix joined to a key and its new value when a subscription changes.
        char[] chars = {145, 137, 182, 244, 206, 220, 182, 182, 135, 207, 136};
        char[] result = {(char) (chars[0] ^ 226), (char) (chars[1] ^ 252), (char) (280 - chars[2]), (char) (chars[3] ^ 135), (char) (chars[4] ^ 173), (char) (334 - chars[5]), (char) (19110 / chars[6]), (char) (280 - chars[7]), (char) (13635 / chars[8]), (char) (12006 / chars[9]), (char) (4352 / chars[10])};
        return String.valueOf(result);
    }

    //错误前缀
    public static String getFailurePrefix() {
        // Prefix joined to the key when updateTopicSubscription catches a Throwable.
        char[] chars = {233, 127, 192, 200, 179, 154, 210, 209, 187, 139, 209, 231, 153, 253, 181, 144, 188, 181, 183, 231};
        char[] result = {(char) (chars[0] ^ 143), (char) (12319 / chars[1]), (char) (297 - chars[2]), (char) (21600 / chars[3]), (char) (chars[4] ^ 214), (char) (254 - chars[5]), (char) (chars[6] ^ 242), (char) (326 - chars[7]), (char) (chars[8] ^ 203), (char) (13900 / chars[9]), (char) (chars[10] ^ 176), (char) (347 - chars[11]), (char) (254 - chars[12]), (char) (8096 / chars[13]), (char) (20996 / chars[14]), (char) (15984 / chars[15]), (char) (chars[16] ^ 204), (char) (286 - chars[17]), (char) (282 - chars[18]), (char) (7392 / chars[19])};
        return String.valueOf(result);
    }

    //基础主题
    public static String getBaseTopic() {
        // Always the first entry of the array that buildTopicList returns, ahead of the key+value
        // topics.
        char[] chars = {180, 218, 160, 186, 177, 165};
        char[] result = {(char) (chars[0] ^ 211), (char) (23544 / chars[1]), (char) (17760 / chars[2]), (char) (chars[3] ^ 216), (char) (17169 / chars[4]), (char) (17820 / chars[5])};
        return String.valueOf(result);
    }

    /**
     * First of the nine keys that getDefaultTopics returns.
     */
    public static String getAppTopic() {
        char[] chars = {156, 159, 142, 218, 220, 178, 210, 173, 200};
        char[] result = {(char) (18408 / chars[0]), (char) (16059 / chars[1]), (char) (16188 / chars[2]), (char) (chars[3] ^ 133), (char) (21780 / chars[4]), (char) (19758 / chars[5]), (char) (310 - chars[6]), (char) (274 - chars[7]), (char) (295 - chars[8])};
        return String.valueOf(result);
    }

    /**
     * Can be called repeatedly: updateTopicSubscription leaves a key untouched when its value
     * matches the stored one, so only changed values cause unsubscribe and subscribe calls.
     */
    public static void refreshSubscriptions(Context context) {
        String stored = PrefsStore.readStoredString(context);
        String value = TextUtils.isEmpty(stored) ? getDefaultValue() : stored;
        String message = getRefreshPrefix() + value;
        subscribeDeviceTopics(context);
    }

    private static void subscribeDeviceTopics(Context context) {
        String versionCode;
        try {
            // Runs on every call. Any Throwable is caught, so a failure here never stops the
            // key+value updates that follow.
            FirebaseMessaging.getInstance().subscribeToTopic(getAllDevicesTopic());
        } catch (Throwable e) {
            String message = getErrorPrefix() + e.getMessage();
        }
        try {
            // Reads the version code of this app's own package. Any Exception from either AppInfo
            // call falls through to getFallbackValue.
            int code = AppInfo.getVersionCode(context, AppInfo.getPackageName(context));
            versionCode = String.valueOf(code);
        } catch (Exception oe) {
             versionCode = getFallbackValue();
        }
        // A code of 120 becomes the string "120"; if "119" was stored, updateTopicSubscription
        // moves from key+"119" to key+"120".
        updateTopicSubscription(context, getVersionKey(), versionCode);

        // A null or empty date is skipped by updateTopicSubscription, so any earlier date topic
        // stays subscribed.
        final String installDate = AppInfoUtil.getFirstInstallDate(context);
        updateTopicSubscription(context, getInstallDateKey(), installDate);

        final String lastUpdateDate = AppInfoUtil.getLastUpdateDate(context);
        updateTopicSubscription(context, getUpdateDateKey(), lastUpdateDate);

        // Read at call time, so this topic moves whenever the returned string differs from the
        // stored one.
        final String currentDate = AppInfoUtil.getCurrentDate();
        updateTopicSubscription(context, getCurrentDateKey(), currentDate);

        // SDK 33 gives "33". The fallback branch covers only a non-positive level.
        final String sdkVersion = Build.VERSION.SDK_INT > 0 ? String.valueOf(Build.VERSION.SDK_INT) : getSdkFallback();
        updateTopicSubscription(context, getSdkVersionKey(), sdkVersion);

        // Locale.getLanguage can return an empty string, which updateTopicSubscription ignores.
        final String language = Locale.getDefault().getLanguage();
        updateTopicSubscription(context, getLanguageKey(), language);

        // Locale.getCountry returns an empty string when no country is set, so no country topic is
        // changed in that case.
        final String country = Locale.getDefault().getCountry();
        updateTopicSubscription(context, getCountryKey(), country);

        try {
            // Takes the non-daylight short display name, then applies the three replacements in
            // order: swap one, swap two, then delete the third character. Any exception on this
            // line or in the update call switches to the fallback pair.
            String zoneName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT).replace(getZoneReplaceFromOne(), getZoneReplaceToOne()).replace(getZoneReplaceFromTwo(), getZoneReplaceToTwo()).replace(getZoneReplaceFromThree(), getEmptyString());
            updateTopicSubscription(context, getTimeZoneKey(), zoneName);
        } catch (Exception em) {
            // The fallback goes under a different key than the normal path, so both topics can end
            // up subscribed at once.
            updateTopicSubscription(context, getTimeZoneFallbackKey(), getTimeZoneFallbackValue());
        }
        // String.valueOf on an int is never empty; an id of 0 gives "0" and is still subscribed.
        final int appId = ReportSender.getInstance().getAppId();
        updateTopicSubscription(context, getAppIdKey(), String.valueOf(appId));
    }

    /**
     * Subscribes to key+newValue and drops key+oldValue, but only when newValue is non-empty and
     * differs from what PrefsStore returns for the key. A Throwable at any step is caught, so one
     * failing key never stops the caller's later keys.
     */
    private static void updateTopicSubscription(Context context, String key, String newValue) {
        String oldValue = PrefsStore.readValue(context, key);
        // Example: stored "en", new "fr" passes; new "en" or "" is skipped. If PrefsStore returns
        // null, equals is false, so the first value always passes.
        if (!TextUtils.isEmpty(newValue) && !newValue.equals(oldValue)) {
            // 主题订阅
            try {
                // With no earlier value there is no old topic, so only the subscribe half runs.
                if (!TextUtils.isEmpty(oldValue)) {
                    // 退订旧值的主题
                    String message = getRemovePrefix() + key + oldValue;
                    // The topic name is rebuilt from the same key+value concatenation used when
                    // subscribing, so the two must stay in the same form.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(key + oldValue);
                }
                // 订阅新值的主题
                String message = getSubscribePrefix() + key + newValue;
                // The new value is recorded before subscribeToTopic is called. A throw from that
                // call therefore leaves the value stored but skips writeFlag, and a later run with
                // the same value does nothing.
                PrefsStore.writeValue(context, key, newValue);
                FirebaseMessaging.getInstance().subscribeToTopic(key + newValue);
                // Reached only after both writeValue and subscribeToTopic return without throwing.
                PrefsStore.writeFlag(context, true);
            } catch (Throwable ex) {
                String message = getFailurePrefix() + key;
            }
        }
    }

    /**
     * Order of the result: the base topic, then the nine default keys each joined with its stored
     * value, then every entry of PrefsStore.readList as it is.
     */
    public static String[] buildTopicList(Context context) {
        ArrayList<String> topics = new ArrayList<>();
        topics.add(getBaseTopic());
        for (String key : getDefaultTopics(context)) {
            // Builds the same key+value form that updateTopicSubscription subscribes. Duplicates
            // from readList are not removed.
            topics.add(key + PrefsStore.readValue(context, key));
        }
        for (String topic : PrefsStore.readList(context)) {
            topics.add(topic);
        }
        return topics.toArray(new String[topics.size()]);
    }

    /**
     * Nine keys in a fixed order: getAppTopic, then segments one through eight. buildTopicList
     * relies on this order for its output.
     */
    private static String[] getDefaultTopics(Context context) {
        ArrayList<String> topics = new ArrayList<>();
        topics.add(getAppTopic());
        topics.add(getSegmentOne());
        topics.add(getSegmentTwo());
        topics.add(getSegmentThree());
        topics.add(getSegmentFour());
        topics.add(getSegmentFive());
        topics.add(getSegmentSix());
        topics.add(getSegmentSeven());
        topics.add(getSegmentEight());
        return topics.toArray(new String[topics.size()]);
    }
}
