/*
 * Renders the app's own launcher icon into a new ARGB bitmap the size of the icon.
 */
package mobi.melvono.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class GuideBitmaps {
    /**
     * The app's launcher icon drawn into a bitmap, or null when it cannot be read.
     */
    public static Bitmap getAppIcon(Context context) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
            // An icon with no intrinsic size reports -1; the floor of 1 keeps createBitmap from
            // getting a size below 1.
            int width = Math.max(icon.getIntrinsicWidth(), 1);
            int height = Math.max(icon.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
