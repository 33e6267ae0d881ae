package mobi.melvono.guide;

import android.os.Build;

public class RomChecker {
    /**
     * Xiaomi's system names the overlay permission "pop-up windows", so it gets the guide that
     * says so.
     */
    public static boolean isSpecialRom() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
