/*
 * Shows the permission guide view as a long toast anchored to the top of the screen and stretched
 * across its width. The toast sits at the vertical offset the guide view reports. show() builds a
 * new guide view on each call.
 */
package mobi.melvono.guide;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastGuide {
    private final Context context;
    private final GuideLauncher.GuideParams config;

    public ToastGuide(Context context, GuideLauncher.GuideParams config) {
        this.context = context;
        this.config = config;
    }

    public boolean show() {
        try {
            PermissionGuideView guideView = new PermissionGuideView(context, config);
            Toast toast = new Toast(context);
            toast.setView(guideView);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, guideView.getGuideY());
            toast.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
