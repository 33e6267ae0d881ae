/*
 * Hosts one permission guide inside a LinearLayout. At construction it chooses a GuideContent from
 * the requested permissions, adds a full-width row whose height that guide reports, and lets the
 * guide fill the row. Its size and position getters forward to the chosen guide, and detaching the
 * view from its window releases the guide.
 */
package mobi.melvono.guide;

import android.Manifest;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

public class PermissionGuideView extends LinearLayout {

    private GuideContent guide;

    private GuideLauncher.GuideParams config;
    private String[] permissions;
    private int guideHeight = 0;

    int guideWidth = 0;

    public PermissionGuideView(Context context, GuideLauncher.GuideParams config) {
        super(context);

        this.config = config;
        // config.permissions must not be null, since both permission checks iterate over it during
        // construction.
        this.permissions = config.permissions;
        Log.w("PermissionGuide", "PermissionGuideView guideHeight " + guideHeight);
        setupGuide();
    }

    private void setupGuide(){
        Context context = getContext();
        // createGuide must run first: getGuideHeight below reads the guide field, which is null
        // until then.
        createGuide(context);

        guideHeight = getGuideHeight();

        LinearLayout screenContainer = new LinearLayout(context);
        // The row's height is the guide's own height, e.g. 204 px from PopWindowGuide at density
        // 3.0 (68 dp).
        screenContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, guideHeight));
        screenContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(screenContainer);

        // show guide
        guide.attachTo(context, screenContainer);
    }

    private void createGuide(Context context) {
        // Overlay permission wins over usage stats, so a request listing both gets PopWindowGuide;
        // any other set falls back to DefaultGuide.
        if (hasOverlayPermission()) {
            guide = new PopWindowGuide(context, config);
        } else if (hasUsageStatsPermission()) {
            guide = new UsageGuide(context, config);
        } else {
            guide = new DefaultGuide(context, config);
        }
    }

    private boolean hasOverlayPermission() {
        for (String permission : permissions) {
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUsageStatsPermission() {
        for (String permission : permissions) {
            if (Manifest.permission.PACKAGE_USAGE_STATS.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    public int getGuideHeight() {
        return guide.getGuideHeight();
    }

    public int getGuideWidth() {
        return guide.getGuideWidth();
    }

    public int getGuideY() {
        return guide.getGuideY();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i("guidedev", "PermissionGuideView onDetachedFromWindow");
        if (guide != null) {
            guide.release();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       
    }
}
