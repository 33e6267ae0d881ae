/*
 * Holds a context and guide parameters; show passes both to PermissionTipsActivity.launch and
 * returns what that call reports.
 */
package mobi.melvono.guide;

import android.content.Context;

import mobi.melvono.permissionsdk.PermissionTipsActivity;

public class ActivityGuide {
    private final Context context;
    private final GuideLauncher.GuideParams config;

    public ActivityGuide(Context context, GuideLauncher.GuideParams config) {
        this.context = context;
        this.config = config;
    }

    public boolean show() {
        return PermissionTipsActivity.launch(context, config);
    }
}
