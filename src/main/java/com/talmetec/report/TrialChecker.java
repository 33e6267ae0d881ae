/*
 * Decides whether one more use is allowed, using four values kept in a named preference store
 * under keys that share one prefix: a stored time, a flag, a day tag and a count for that day.
 * isAllowed first refuses while the current time is before the stored time plus one of two waiting
 * periods, with the flag choosing which period. After that it compares the count saved for today
 * against maxUses. An allowed call saves today's tag, the current time, a false flag and the
 * raised count in one edit, so each allowed call starts a new waiting period. The static methods
 * at the end each rebuild one text from a table of codes, supplying the date pattern, time zone,
 * key suffixes and the message and format strings that the check assembles.
 */
package com.talmetec.report;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds only configuration. All run-time state lives in the store, so two instances built with the
 * same store name and prefix read and change the same four values.
 */
public class TrialChecker {
    /**
     * Passed to each new PreferenceStore that isAllowed opens, and held for as long as this object
     * lives.
     */
    private Context context;
    /**
     * Put in front of every key and every assembled message. Checkers with different prefixes keep
     * separate values even inside one store.
     */
    private String prefix;
    /**
     * Name of the store that isAllowed opens afresh on every call.
     */
    private String storeName;
    /**
     * Waiting period used when the stored flag is false or was never written, because the flag is
     * read with a default of false.
     */
    private long graceMillis;
    /**
     * Waiting period used only when the stored flag reads true.
     */
    private long durationMillis;
    /**
     * Limit per day tag. If it is zero or negative, a count of 0 is never below it, so every call
     * that gets past the wait is refused.
     */
    private int maxUses;

    /**
     * Stores the arguments as given, with no checks. A zero or negative period means the wait is
     * already over at the next check.
     */
    public TrialChecker(Context context, String storeName, String prefix, long graceMillis, long durationMillis, int maxUses) {
        this.context = context;
        this.prefix = prefix;
        this.storeName = storeName;
        this.graceMillis = graceMillis;
        this.durationMillis = durationMillis;
        this.maxUses = maxUses;
    }

    /**
     * Builds a new formatter on each call and returns the tag that marks one calendar day. If the
     * pattern or zone changes, today's tag no longer matches the tag already stored, so the count
     * restarts at 0.
     */
    private String currentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern());
        // The zone is set explicitly, so the day boundary follows this zone and not the device
        // default. TimeZone.getTimeZone returns GMT for an ID it does not recognize.
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId()));
        return sdf.format(new Date());
    }

    /**
     * The four key builders each join the prefix to a fixed suffix. isAllowed reads and writes
     * only through them, so changing a suffix leaves the old value unread and resets the state it
     * held.
     */
    private String dateKey() {
        return prefix + dateKeySuffix();
    }

    /**
     * Key for the time of the last allowed call, which is the start of the current waiting period.
     */
    private String installKey() {
        return prefix + installKeySuffix();
    }

    /**
     * Key for the flag that picks the waiting period. This class only ever writes false to it.
     */
    private String activatedKey() {
        return prefix + activatedKeySuffix();
    }

    /**
     * Key for the number of allowed calls under the stored day tag.
     */
    private String countKey() {
        return prefix + countKeySuffix();
    }

    /**
     * Returns true and records the use only if the waiting period is over and fewer than maxUses
     * calls were allowed under today's tag. Any refusal returns before the edit, so a refused call
     * changes nothing in the store.
     */
    public boolean isAllowed() {
        PreferenceStore store = new PreferenceStore(context, storeName);
        // Defaults to 0 when never written. On a first call the test becomes now < 0 + period,
        // which holds only for a period longer than the current epoch time in milliseconds. With
        // ordinary periods, the first call goes straight on to the count check.
        long install = store.getLong(installKey(), 0);
        // The false default sends a first call through the grace branch.
        boolean activated = store.getBoolean(activatedKey(), false);
        long now = System.currentTimeMillis();
        // Refuse while the waiting period since the stored time has not yet passed.
        if (activated) {
            // Example: install 1_000_000, durationMillis 86_400_000, now 50_000_000. Since
            // 50_000_000 < 87_400_000, the call is refused. From now 87_400_000 on, the test fails
            // and the call goes on to the count check.
            if (now < install + durationMillis) {
                String unusable = prefix + durationMessagePrefix() + durationMillis + durationMessageSuffix();
                return false;
            }
        } else {
            // Example: install 1_000_000, graceMillis 60_000. At now 1_030_000 the call is refused
            // because 1_030_000 < 1_060_000. At exactly 1_060_000 the test is false, so the end of
            // the wait counts as passed.
            if (now < install + graceMillis) {
                String unusable = prefix + graceMessagePrefix() + graceMillis + graceMessageSuffix();
                return false;
            }
        }
        // The tag is computed only after the wait check, so refused calls never read the clock as
        // a date.
        String today = currentDate();
        // The saved count is trusted only when the stored tag equals today's. Otherwise the count
        // is taken as 0 without any write. Example: the tag saved yesterday with count 5 gives
        // count 0 today, and the 5 is overwritten only if this call is allowed.
        long count = today.equals(store.getString(dateKey(), defaultDate())) ? store.getLong(countKey(), 0) : 0;
        // Example with maxUses 3: stored counts 0, 1 and 2 pass and write 1, 2 and 3, and a stored
        // count of 3 is refused. The int maxUses is widened to long for the comparison.
        if (count < maxUses) {
            String usage = prefix + String.format(usageFormat(), count, maxUses);
            // All four values go in one edit, so they are saved together. Writing install = now
            // restarts the waiting period from this call, and writing activated = false sends the
            // next call through the grace branch. The count goes up by one: this call uses a
            // daily slot.
            store.edit().putString(dateKey(), today).putLong(installKey(), now).putBoolean(activatedKey(), false).putLong(countKey(), count + 1).apply();
            String state = prefix + String.format(stateFormat(), activated, install, now, graceMillis, durationMillis);
            // Reached only after the edit, so the caller sees true only once the new time, flag,
            // tag and count have been handed to the store.
            return true;
        }
        String unusable = prefix + limitMessagePrefix() + maxUses + limitMessageSuffix();
        // On this path neither the tag nor the count is written. Calls that keep being refused on
        // the same day leave the stored count at maxUses.
        return false;
    }

    // The texts below are stored obfuscated; each character is decoded with its own arithmetic step.
    public static String dateFormatPattern() {
        // Ten codes and ten branches, one branch per index, so every slot of decoded is filled.
        // Each branch applies one of three steps to its code: XOR with a constant, subtraction of
        // the code from a constant, or integer division of a constant by the code.
        char[] encoded = {(char) 179, (char) 239, (char) 142, (char) 188, (char) 134, (char) 141, (char) 128, (char) 158, (char) 253, (char) 183};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // For each i, all ten tests are checked, but only the one written for that index
            // writes the slot.
            if (i == 0) decoded[i] = (char) (encoded[i] ^ 202);
            if (i == 1) decoded[i] = (char) (encoded[i] ^ 150);
            if (i == 2) decoded[i] = (char) (encoded[i] ^ 247);
            // This step works in int arithmetic. The constant minus the code is computed first and
            // only then cast to char, which keeps the low 16 bits.
            if (i == 3) decoded[i] = (char) (-encoded[i] + 309);
            // Integer division truncates toward zero, so the result is the whole part of the
            // quotient.
            if (i == 4) decoded[i] = (char) (6030 / encoded[i]);
            if (i == 5) decoded[i] = (char) (10857 / encoded[i]);
            if (i == 6) decoded[i] = (char) (encoded[i] ^ 205);
            if (i == 7) decoded[i] = (char) (encoded[i] ^ 179);
            if (i == 8) decoded[i] = (char) (encoded[i] ^ 153);
            if (i == 9) decoded[i] = (char) (-encoded[i] + 283);
        }
        // String.valueOf copies the chars into a new String, and the method rebuilds the text on
        // every call with no caching.
        return String.valueOf(decoded);
    }

    /**
     * Three codes, each with its own branch. currentDate passes the result to
     * TimeZone.getTimeZone.
     */
    public static String timeZoneId() {
        char[] encoded = {(char) 142, (char) 147, (char) 252};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (encoded[i] ^ 201);
            if (i == 1) decoded[i] = (char) (-encoded[i] + 224);
            if (i == 2) decoded[i] = (char) (21168 / encoded[i]);
        }
        return String.valueOf(decoded);
    }

    /**
     * Eight codes, one branch each. The result is appended to the prefix to name where the day tag
     * of the last allowed call is kept.
     */
    public static String dateKeySuffix() {
        char[] encoded = {(char) 181, (char) 135, (char) 188, (char) 174, (char) 170, (char) 172, (char) 226, (char) 174};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (-encoded[i] + 276);
            if (i == 1) decoded[i] = (char) (-encoded[i] + 230);
            if (i == 2) decoded[i] = (char) (-encoded[i] + 302);
            if (i == 3) decoded[i] = (char) (-encoded[i] + 276);
            if (i == 4) decoded[i] = (char) (16830 / encoded[i]);
            if (i == 5) decoded[i] = (char) (-encoded[i] + 267);
            if (i == 6) decoded[i] = (char) (-encoded[i] + 326);
            if (i == 7) decoded[i] = (char) (encoded[i] ^ 218);
        }
        return String.valueOf(decoded);
    }

    /**
     * Eight codes, one branch each. The result is appended to the prefix to name where the time of
     * the last allowed call is kept.
     */
    public static String installKeySuffix() {
        char[] encoded = {(char) 221, (char) 128, (char) 190, (char) 202, (char) 224, (char) 155, (char) 133, (char) 156};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (-encoded[i] + 316);
            if (i == 1) decoded[i] = (char) (12160 / encoded[i]);
            if (i == 2) decoded[i] = (char) (-encoded[i] + 304);
            if (i == 3) decoded[i] = (char) (encoded[i] ^ 172);
            if (i == 4) decoded[i] = (char) (22176 / encoded[i]);
            if (i == 5) decoded[i] = (char) (-encoded[i] + 250);
            if (i == 6) decoded[i] = (char) (encoded[i] ^ 233);
            if (i == 7) decoded[i] = (char) (encoded[i] ^ 232);
        }
        return String.valueOf(decoded);
    }

    /**
     * Ten codes, one branch each. The result is appended to the prefix to name where the flag that
     * picks the waiting period is kept.
     */
    public static String activatedKeySuffix() {
        char[] encoded = {(char) 144, (char) 154, (char) 194, (char) 195, (char) 211, (char) 229, (char) 177, (char) 208, (char) 206, (char) 237};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (-encoded[i] + 239);
            if (i == 1) decoded[i] = (char) (encoded[i] ^ 197);
            if (i == 2) decoded[i] = (char) (22116 / encoded[i]);
            if (i == 3) decoded[i] = (char) (encoded[i] ^ 165);
            if (i == 4) decoded[i] = (char) (encoded[i] ^ 176);
            if (i == 5) decoded[i] = (char) (-encoded[i] + 324);
            if (i == 6) decoded[i] = (char) (-encoded[i] + 282);
            if (i == 7) decoded[i] = (char) (encoded[i] ^ 188);
            if (i == 8) decoded[i] = (char) (23896 / encoded[i]);
            if (i == 9) decoded[i] = (char) (encoded[i] ^ 158);
        }
        return String.valueOf(decoded);
    }

    /**
     * Eight codes, one branch each. The result is appended to the prefix to name where the count
     * for the stored day tag is kept.
     */
    public static String countKeySuffix() {
        char[] encoded = {(char) 134, (char) 160, (char) 171, (char) 255, (char) 146, (char) 227, (char) 131, (char) 245};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (encoded[i] ^ 217);
            if (i == 1) decoded[i] = (char) (encoded[i] ^ 255);
            if (i == 2) decoded[i] = (char) (encoded[i] ^ 217);
            if (i == 3) decoded[i] = (char) (-encoded[i] + 357);
            if (i == 4) decoded[i] = (char) (14454 / encoded[i]);
            if (i == 5) decoded[i] = (char) (-encoded[i] + 322);
            if (i == 6) decoded[i] = (char) (-encoded[i] + 231);
            if (i == 7) decoded[i] = (char) (-encoded[i] + 344);
        }
        return String.valueOf(decoded);
    }

    /**
     * Uses the same three per-index steps over a longer table. The text goes between the prefix
     * and durationMillis in the message assembled on the refusal path for a true flag.
     */
    public static String durationMessagePrefix() {
        char[] encoded = {(char) 228, (char) 174, (char) 231, (char) 149, (char) 210, (char) 144, (char) 147, (char) 199, (char) 206, (char) 152, (char) 201, (char) 247, (char) 237, (char) 205, (char) 211, (char) 167, (char) 194, (char) 210, (char) 199, (char) 196, (char) 163, (char) 246, (char) 175, (char) 156, (char) 130, (char) 148, (char) 134, (char) 205, (char) 207, (char) 137, (char) 127, (char) 178, (char) 222, (char) 146, (char) 160, (char) 233, (char) 217, (char) 210, (char) 217, (char) 199};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (encoded[i] ^ 222);
            if (i == 1) decoded[i] = (char) (-encoded[i] + 206);
            if (i == 2) decoded[i] = (char) (26796 / encoded[i]);
            if (i == 3) decoded[i] = (char) (16539 / encoded[i]);
            if (i == 4) decoded[i] = (char) (-encoded[i] + 321);
            if (i == 5) decoded[i] = (char) (4608 / encoded[i]);
            if (i == 6) decoded[i] = (char) (-encoded[i] + 249);
            if (i == 7) decoded[i] = (char) (22686 / encoded[i]);
            if (i == 8) decoded[i] = (char) (20806 / encoded[i]);
            if (i == 9) decoded[i] = (char) (encoded[i] ^ 233);
            if (i == 10) decoded[i] = (char) (encoded[i] ^ 188);
            if (i == 11) decoded[i] = (char) (24947 / encoded[i]);
            if (i == 12) decoded[i] = (char) (-encoded[i] + 347);
            if (i == 13) decoded[i] = (char) (23780 / encoded[i]);
            if (i == 14) decoded[i] = (char) (encoded[i] ^ 191);
            if (i == 15) decoded[i] = (char) (encoded[i] ^ 222);
            if (i == 16) decoded[i] = (char) (6208 / encoded[i]);
            if (i == 17) decoded[i] = (char) (8400 / encoded[i]);
            if (i == 18) decoded[i] = (char) (encoded[i] ^ 170);
            if (i == 19) decoded[i] = (char) (encoded[i] ^ 173);
            if (i == 20) decoded[i] = (char) (17930 / encoded[i]);
            if (i == 21) decoded[i] = (char) (17958 / encoded[i]);
            if (i == 22) decoded[i] = (char) (encoded[i] ^ 193);
            if (i == 23) decoded[i] = (char) (-encoded[i] + 272);
            if (i == 24) decoded[i] = (char) (-encoded[i] + 231);
            if (i == 25) decoded[i] = (char) (-encoded[i] + 262);
            if (i == 26) decoded[i] = (char) (encoded[i] ^ 240);
            if (i == 27) decoded[i] = (char) (-encoded[i] + 302);
            if (i == 28) decoded[i] = (char) (-encoded[i] + 315);
            if (i == 29) decoded[i] = (char) (9590 / encoded[i]);
            if (i == 30) decoded[i] = (char) (encoded[i] ^ 16);
            if (i == 31) decoded[i] = (char) (20292 / encoded[i]);
            if (i == 32) decoded[i] = (char) (encoded[i] ^ 141);
            if (i == 33) decoded[i] = (char) (17082 / encoded[i]);
            if (i == 34) decoded[i] = (char) (-encoded[i] + 259);
            if (i == 35) decoded[i] = (char) (23067 / encoded[i]);
            if (i == 36) decoded[i] = (char) (encoded[i] ^ 188);
            if (i == 37) decoded[i] = (char) (encoded[i] ^ 161);
            if (i == 38) decoded[i] = (char) (encoded[i] ^ 170);
            if (i == 39) decoded[i] = (char) (-encoded[i] + 260);
        }
        return String.valueOf(decoded);
    }

    /**
     * A one-code table, so the result is a single character. It goes after durationMillis in that
     * same message.
     */
    public static String durationMessageSuffix() {
        char[] encoded = {(char) 167};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (6847 / encoded[i]);
        }
        return String.valueOf(decoded);
    }

    /**
     * Uses the same per-index steps as the other tables. The text goes between the prefix and
     * graceMillis in the message assembled on the refusal path for a false flag.
     */
    public static String graceMessagePrefix() {
        char[] encoded = {(char) 210, (char) 225, (char) 167, (char) 139, (char) 135, (char) 215, (char) 167, (char) 160, (char) 246, (char) 241, (char) 185, (char) 157, (char) 186, (char) 199, (char) 185, (char) 161, (char) 148, (char) 132, (char) 224, (char) 191, (char) 186, (char) 130, (char) 201, (char) 156, (char) 237, (char) 229, (char) 179, (char) 185, (char) 183, (char) 135, (char) 142, (char) 127, (char) 162, (char) 221, (char) 165, (char) 172, (char) 166, (char) 213, (char) 164, (char) 213};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (-encoded[i] + 268);
            if (i == 1) decoded[i] = (char) (encoded[i] ^ 193);
            if (i == 2) decoded[i] = (char) (19372 / encoded[i]);
            if (i == 3) decoded[i] = (char) (15429 / encoded[i]);
            if (i == 4) decoded[i] = (char) (-encoded[i] + 246);
            if (i == 5) decoded[i] = (char) (6880 / encoded[i]);
            if (i == 6) decoded[i] = (char) (17034 / encoded[i]);
            if (i == 7) decoded[i] = (char) (-encoded[i] + 274);
            if (i == 8) decoded[i] = (char) (encoded[i] ^ 147);
            if (i == 9) decoded[i] = (char) (encoded[i] ^ 128);
            if (i == 10) decoded[i] = (char) (21645 / encoded[i]);
            if (i == 11) decoded[i] = (char) (15857 / encoded[i]);
            if (i == 12) decoded[i] = (char) (20460 / encoded[i]);
            if (i == 13) decoded[i] = (char) (encoded[i] ^ 179);
            if (i == 14) decoded[i] = (char) (19980 / encoded[i]);
            if (i == 15) decoded[i] = (char) (19481 / encoded[i]);
            if (i == 16) decoded[i] = (char) (encoded[i] ^ 180);
            if (i == 17) decoded[i] = (char) (5280 / encoded[i]);
            if (i == 18) decoded[i] = (char) (24416 / encoded[i]);
            if (i == 19) decoded[i] = (char) (-encoded[i] + 296);
            if (i == 20) decoded[i] = (char) (-encoded[i] + 296);
            if (i == 21) decoded[i] = (char) (-encoded[i] + 203);
            if (i == 22) decoded[i] = (char) (22110 / encoded[i]);
            if (i == 23) decoded[i] = (char) (-encoded[i] + 272);
            if (i == 24) decoded[i] = (char) (-encoded[i] + 338);
            if (i == 25) decoded[i] = (char) (-encoded[i] + 343);
            if (i == 26) decoded[i] = (char) (encoded[i] ^ 197);
            if (i == 27) decoded[i] = (char) (17945 / encoded[i]);
            if (i == 28) decoded[i] = (char) (-encoded[i] + 291);
            if (i == 29) decoded[i] = (char) (encoded[i] ^ 193);
            if (i == 30) decoded[i] = (char) (encoded[i] ^ 225);
            if (i == 31) decoded[i] = (char) (encoded[i] ^ 13);
            if (i == 32) decoded[i] = (char) (11340 / encoded[i]);
            if (i == 33) decoded[i] = (char) (21437 / encoded[i]);
            if (i == 34) decoded[i] = (char) (17325 / encoded[i]);
            if (i == 35) decoded[i] = (char) (18576 / encoded[i]);
            if (i == 36) decoded[i] = (char) (19422 / encoded[i]);
            if (i == 37) decoded[i] = (char) (encoded[i] ^ 167);
            if (i == 38) decoded[i] = (char) (encoded[i] ^ 193);
            if (i == 39) decoded[i] = (char) (12993 / encoded[i]);
        }
        return String.valueOf(decoded);
    }

    /**
     * A one-code table with a subtraction step, giving a single character that goes after
     * graceMillis in the grace message.
     */
    public static String graceMessageSuffix() {
        char[] encoded = {(char) 198};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (-encoded[i] + 239);
        }
        return String.valueOf(decoded);
    }

    /**
     * The code array has length zero, so no loop is needed and the returned text has no
     * characters. isAllowed passes it as the fallback when reading the stored day tag.
     */
    public static String defaultDate() {
        char[] encoded = {};
        char[] decoded = new char[encoded.length];
        return String.valueOf(decoded);
    }

    /**
     * Uses the same per-index steps. The text goes between the prefix and maxUses when the daily
     * limit refuses a call.
     */
    public static String limitMessagePrefix() {
        char[] encoded = {(char) 213, (char) 230, (char) 239, (char) 236, (char) 232, (char) 135, (char) 234, (char) 177, (char) 164, (char) 218, (char) 254, (char) 234, (char) 255, (char) 127, (char) 194, (char) 218, (char) 154, (char) 131, (char) 130};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (12354 / encoded[i]);
            if (i == 1) decoded[i] = (char) (encoded[i] ^ 198);
            if (i == 2) decoded[i] = (char) (27724 / encoded[i]);
            if (i == 3) decoded[i] = (char) (encoded[i] ^ 132);
            if (i == 4) decoded[i] = (char) (encoded[i] ^ 141);
            if (i == 5) decoded[i] = (char) (encoded[i] ^ 167);
            if (i == 6) decoded[i] = (char) (-encoded[i] + 334);
            if (i == 7) decoded[i] = (char) (17169 / encoded[i]);
            if (i == 8) decoded[i] = (char) (-encoded[i] + 269);
            if (i == 9) decoded[i] = (char) (-encoded[i] + 326);
            if (i == 10) decoded[i] = (char) (-encoded[i] + 375);
            if (i == 11) decoded[i] = (char) (-encoded[i] + 266);
            if (i == 12) decoded[i] = (char) (27540 / encoded[i]);
            if (i == 13) decoded[i] = (char) (-encoded[i] + 232);
            if (i == 14) decoded[i] = (char) (-encoded[i] + 303);
            if (i == 15) decoded[i] = (char) (-encoded[i] + 323);
            if (i == 16) decoded[i] = (char) (encoded[i] ^ 238);
            if (i == 17) decoded[i] = (char) (encoded[i] ^ 163);
            if (i == 18) decoded[i] = (char) (-encoded[i] + 170);
        }
        return String.valueOf(decoded);
    }

    /**
     * Uses the same per-index steps. The text goes after maxUses in the limit message.
     */
    public static String limitMessageSuffix() {
        char[] encoded = {(char) 132, (char) 145, (char) 200, (char) 248, (char) 229, (char) 213, (char) 206, (char) 248, (char) 217, (char) 241, (char) 208, (char) 199, (char) 176, (char) 133, (char) 183, (char) 208, (char) 139, (char) 223};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (-encoded[i] + 173);
            if (i == 1) decoded[i] = (char) (4640 / encoded[i]);
            if (i == 2) decoded[i] = (char) (-encoded[i] + 304);
            if (i == 3) decoded[i] = (char) (24056 / encoded[i]);
            if (i == 4) decoded[i] = (char) (encoded[i] ^ 150);
            if (i == 5) decoded[i] = (char) (encoded[i] ^ 245);
            if (i == 6) decoded[i] = (char) (-encoded[i] + 304);
            if (i == 7) decoded[i] = (char) (-encoded[i] + 349);
            if (i == 8) decoded[i] = (char) (encoded[i] ^ 188);
            if (i == 9) decoded[i] = (char) (26510 / encoded[i]);
            if (i == 10) decoded[i] = (char) (6656 / encoded[i]);
            if (i == 11) decoded[i] = (char) (22686 / encoded[i]);
            if (i == 12) decoded[i] = (char) (-encoded[i] + 277);
            if (i == 13) decoded[i] = (char) (encoded[i] ^ 228);
            if (i == 14) decoded[i] = (char) (-encoded[i] + 282);
            if (i == 15) decoded[i] = (char) (-encoded[i] + 312);
            if (i == 16) decoded[i] = (char) (encoded[i] ^ 238);
            if (i == 17) decoded[i] = (char) (encoded[i] ^ 187);
        }
        return String.valueOf(decoded);
    }

    /**
     * Format string given count, a long, and then maxUses, an int, in that order. Any specifier
     * placed here must accept those types, or String.format throws an IllegalFormatException on
     * the allowed path.
     */
    public static String usageFormat() {
        char[] encoded = {(char) 230, (char) 180, (char) 223, (char) 176, (char) 158, (char) 233, (char) 241, (char) 175, (char) 170, (char) 174, (char) 246, (char) 186, (char) 170, (char) 240, (char) 149, (char) 170, (char) 141, (char) 255, (char) 219, (char) 208, (char) 156, (char) 254, (char) 215, (char) 166, (char) 191, (char) 129, (char) 192, (char) 238, (char) 175};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (13340 / encoded[i]);
            if (i == 1) decoded[i] = (char) (encoded[i] ^ 148);
            if (i == 2) decoded[i] = (char) (22077 / encoded[i]);
            if (i == 3) decoded[i] = (char) (encoded[i] ^ 216);
            if (i == 4) decoded[i] = (char) (15958 / encoded[i]);
            if (i == 5) decoded[i] = (char) (23067 / encoded[i]);
            if (i == 6) decoded[i] = (char) (encoded[i] ^ 154);
            if (i == 7) decoded[i] = (char) (encoded[i] ^ 143);
            if (i == 8) decoded[i] = (char) (encoded[i] ^ 217);
            if (i == 9) decoded[i] = (char) (-encoded[i] + 291);
            if (i == 10) decoded[i] = (char) (-encoded[i] + 345);
            if (i == 11) decoded[i] = (char) (encoded[i] ^ 217);
            if (i == 12) decoded[i] = (char) (encoded[i] ^ 207);
            if (i == 13) decoded[i] = (char) (27600 / encoded[i]);
            if (i == 14) decoded[i] = (char) (encoded[i] ^ 230);
            if (i == 15) decoded[i] = (char) (5440 / encoded[i]);
            if (i == 16) decoded[i] = (char) (encoded[i] ^ 238);
            if (i == 17) decoded[i] = (char) (encoded[i] ^ 144);
            if (i == 18) decoded[i] = (char) (encoded[i] ^ 174);
            if (i == 19) decoded[i] = (char) (22880 / encoded[i]);
            if (i == 20) decoded[i] = (char) (encoded[i] ^ 232);
            if (i == 21) decoded[i] = (char) (encoded[i] ^ 222);
            if (i == 22) decoded[i] = (char) (encoded[i] ^ 255);
            if (i == 23) decoded[i] = (char) (-encoded[i] + 203);
            if (i == 24) decoded[i] = (char) (-encoded[i] + 291);
            if (i == 25) decoded[i] = (char) (encoded[i] ^ 174);
            if (i == 26) decoded[i] = (char) (encoded[i] ^ 229);
            if (i == 27) decoded[i] = (char) (-encoded[i] + 338);
            if (i == 28) decoded[i] = (char) (-encoded[i] + 216);
        }
        // Built from a new array on each call, so the allowed path rebuilds this text every time
        // it runs.
        return String.valueOf(decoded);
    }

    /**
     * Format string given five arguments in this order: the flag as a boolean, then install, now,
     * graceMillis and durationMillis as longs. Reordering the specifiers here changes which value
     * each one receives.
     */
    public static String stateFormat() {
        char[] encoded = {(char) 165, (char) 176, (char) 172, (char) 188, (char) 244, (char) 219, (char) 171, (char) 211, (char) 238, (char) 202, (char) 184, (char) 214, (char) 252, (char) 180, (char) 242, (char) 140, (char) 203, (char) 212, (char) 200, (char) 186, (char) 214, (char) 231, (char) 211, (char) 174, (char) 134, (char) 131, (char) 185, (char) 212, (char) 240, (char) 244, (char) 208, (char) 155, (char) 214, (char) 200, (char) 241, (char) 255, (char) 151, (char) 235, (char) 156, (char) 176, (char) 150, (char) 167, (char) 136, (char) 240, (char) 242, (char) 173, (char) 153, (char) 158, (char) 186, (char) 214, (char) 139, (char) 228, (char) 147, (char) 186, (char) 186, (char) 168, (char) 144, (char) 200, (char) 188, (char) 161, (char) 170, (char) 191, (char) 249, (char) 232, (char) 203, (char) 194, (char) 158, (char) 157, (char) 176, (char) 163, (char) 189, (char) 184, (char) 208, (char) 230, (char) 188, (char) 228, (char) 177, (char) 188, (char) 137, (char) 130, (char) 201, (char) 185, (char) 169, (char) 232, (char) 137, (char) 127, (char) 252, (char) 134, (char) 133, (char) 131, (char) 194, (char) 255, (char) 222, (char) 188, (char) 164, (char) 171, (char) 194, (char) 204, (char) 253, (char) 233, (char) 142, (char) 228, (char) 250};
        char[] decoded = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            if (i == 0) decoded[i] = (char) (encoded[i] ^ 159);
            if (i == 1) decoded[i] = (char) (encoded[i] ^ 144);
            if (i == 2) decoded[i] = (char) (encoded[i] ^ 220);
            if (i == 3) decoded[i] = (char) (encoded[i] ^ 221);
            // Like the other tables, each index uses one of the three steps, chosen by the branch
            // written for it.
            if (i == 4) decoded[i] = (char) (28060 / encoded[i]);
            if (i == 5) decoded[i] = (char) (-encoded[i] + 334);
            if (i == 6) decoded[i] = (char) (17271 / encoded[i]);
            if (i == 7) decoded[i] = (char) (21100 / encoded[i]);
            if (i == 8) decoded[i] = (char) (-encoded[i] + 270);
            if (i == 9) decoded[i] = (char) (20604 / encoded[i]);
            if (i == 10) decoded[i] = (char) (20424 / encoded[i]);
            if (i == 11) decoded[i] = (char) (24396 / encoded[i]);
            if (i == 12) decoded[i] = (char) (encoded[i] ^ 220);
            if (i == 13) decoded[i] = (char) (18900 / encoded[i]);
            if (i == 14) decoded[i] = (char) (27830 / encoded[i]);
            if (i == 15) decoded[i] = (char) (10640 / encoded[i]);
            if (i == 16) decoded[i] = (char) (encoded[i] ^ 170);
            if (i == 17) decoded[i] = (char) (encoded[i] ^ 167);
            if (i == 18) decoded[i] = (char) (-encoded[i] + 316);
            if (i == 19) decoded[i] = (char) (15438 / encoded[i]);
            if (i == 20) decoded[i] = (char) (-encoded[i] + 331);
            if (i == 21) decoded[i] = (char) (encoded[i] ^ 132);
            if (i == 22) decoded[i] = (char) (-encoded[i] + 310);
            if (i == 23) decoded[i] = (char) (encoded[i] ^ 147);
            if (i == 24) decoded[i] = (char) (-encoded[i] + 171);
            if (i == 25) decoded[i] = (char) (encoded[i] ^ 225);
            if (i == 26) decoded[i] = (char) (-encoded[i] + 229);
            if (i == 27) decoded[i] = (char) (6784 / encoded[i]);
            if (i == 28) decoded[i] = (char) (-encoded[i] + 348);
            if (i == 29) decoded[i] = (char) (-encoded[i] + 341);
            if (i == 30) decoded[i] = (char) (encoded[i] ^ 163);
            if (i == 31) decoded[i] = (char) (17980 / encoded[i]);
            if (i == 32) decoded[i] = (char) (encoded[i] ^ 130);
            if (i == 33) decoded[i] = (char) (21000 / encoded[i]);
            if (i == 34) decoded[i] = (char) (-encoded[i] + 350);
            if (i == 35) decoded[i] = (char) (encoded[i] ^ 154);
            if (i == 36) decoded[i] = (char) (-encoded[i] + 212);
            if (i == 37) decoded[i] = (char) (-encoded[i] + 272);
            if (i == 38) decoded[i] = (char) (15600 / encoded[i]);
            if (i == 39) decoded[i] = (char) (7744 / encoded[i]);
            if (i == 40) decoded[i] = (char) (-encoded[i] + 182);
            if (i == 41) decoded[i] = (char) (encoded[i] ^ 196);
            if (i == 42) decoded[i] = (char) (-encoded[i] + 253);
            if (i == 43) decoded[i] = (char) (-encoded[i] + 354);
            if (i == 44) decoded[i] = (char) (20328 / encoded[i]);
            if (i == 45) decoded[i] = (char) (18165 / encoded[i]);
            if (i == 46) decoded[i] = (char) (encoded[i] ^ 244);
            if (i == 47) decoded[i] = (char) (15958 / encoded[i]);
            if (i == 48) decoded[i] = (char) (11346 / encoded[i]);
            if (i == 49) decoded[i] = (char) (-encoded[i] + 251);
            if (i == 50) decoded[i] = (char) (encoded[i] ^ 239);
            if (i == 51) decoded[i] = (char) (encoded[i] ^ 200);
            if (i == 52) decoded[i] = (char) (4704 / encoded[i]);
            if (i == 53) decoded[i] = (char) (-encoded[i] + 295);
            if (i == 54) decoded[i] = (char) (encoded[i] ^ 211);
            if (i == 55) decoded[i] = (char) (18480 / encoded[i]);
            if (i == 56) decoded[i] = (char) (encoded[i] ^ 217);
            if (i == 57) decoded[i] = (char) (-encoded[i] + 310);
            if (i == 58) decoded[i] = (char) (encoded[i] ^ 200);
            if (i == 59) decoded[i] = (char) (16261 / encoded[i]);
            if (i == 60) decoded[i] = (char) (-encoded[i] + 284);
            if (i == 61) decoded[i] = (char) (22538 / encoded[i]);
            if (i == 62) decoded[i] = (char) (encoded[i] ^ 152);
            if (i == 63) decoded[i] = (char) (25056 / encoded[i]);
            if (i == 64) decoded[i] = (char) (14210 / encoded[i]);
            if (i == 65) decoded[i] = (char) (encoded[i] ^ 173);
            if (i == 66) decoded[i] = (char) (encoded[i] ^ 236);
            if (i == 67) decoded[i] = (char) (encoded[i] ^ 219);
            if (i == 68) decoded[i] = (char) (-encoded[i] + 273);
            if (i == 69) decoded[i] = (char) (encoded[i] ^ 202);
            if (i == 70) decoded[i] = (char) (20412 / encoded[i]);
            if (i == 71) decoded[i] = (char) (encoded[i] ^ 205);
            if (i == 72) decoded[i] = (char) (-encoded[i] + 322);
            if (i == 73) decoded[i] = (char) (encoded[i] ^ 131);
            if (i == 74) decoded[i] = (char) (11468 / encoded[i]);
            if (i == 75) decoded[i] = (char) (8436 / encoded[i]);
            if (i == 76) decoded[i] = (char) (-encoded[i] + 277);
            if (i == 77) decoded[i] = (char) (-encoded[i] + 232);
            if (i == 78) decoded[i] = (char) (4384 / encoded[i]);
            if (i == 79) decoded[i] = (char) (14170 / encoded[i]);
            if (i == 80) decoded[i] = (char) (-encoded[i] + 306);
            if (i == 81) decoded[i] = (char) (encoded[i] ^ 215);
            if (i == 82) decoded[i] = (char) (12337 / encoded[i]);
            if (i == 83) decoded[i] = (char) (encoded[i] ^ 134);
            if (i == 84) decoded[i] = (char) (encoded[i] ^ 253);
            if (i == 85) decoded[i] = (char) (12827 / encoded[i]);
            if (i == 86) decoded[i] = (char) (encoded[i] ^ 142);
            if (i == 87) decoded[i] = (char) (encoded[i] ^ 240);
            if (i == 88) decoded[i] = (char) (12901 / encoded[i]);
            if (i == 89) decoded[i] = (char) (14148 / encoded[i]);
            if (i == 90) decoded[i] = (char) (-encoded[i] + 264);
            if (i == 91) decoded[i] = (char) (encoded[i] ^ 144);
            if (i == 92) decoded[i] = (char) (25308 / encoded[i]);
            if (i == 93) decoded[i] = (char) (-encoded[i] + 271);
            if (i == 94) decoded[i] = (char) (19188 / encoded[i]);
            if (i == 95) decoded[i] = (char) (-encoded[i] + 270);
            if (i == 96) decoded[i] = (char) (encoded[i] ^ 161);
            if (i == 97) decoded[i] = (char) (-encoded[i] + 305);
            if (i == 98) decoded[i] = (char) (-encoded[i] + 368);
            if (i == 99) decoded[i] = (char) (encoded[i] ^ 154);
            if (i == 100) decoded[i] = (char) (-encoded[i] + 203);
            if (i == 101) decoded[i] = (char) (-encoded[i] + 265);
            if (i == 102) decoded[i] = (char) (25000 / encoded[i]);
        }
        // This longest table is rebuilt on every allowed call, because nothing caches its result.
        return String.valueOf(decoded);
    }
}
