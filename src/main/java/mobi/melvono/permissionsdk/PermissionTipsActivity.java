/*
 * Shows a permission guide in a full-screen activity built from a serializable GuideParams, then
 * closes itself after five seconds. launch puts the params into an intent, and onCreate reads them
 * back. If they are absent, onCreate finishes at once; otherwise it places a PermissionGuideView
 * sized and positioned by the view's own guide dimensions.
 */
package mobi.melvono.permissionsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import mobi.melvono.guide.GuideLauncher;
import mobi.melvono.guide.PermissionGuideView;

public class PermissionTipsActivity extends Activity {

    private GuideLauncher.GuideParams entity;
    /**
     * Returns false when the intent is null or carries no GuideParams under entity_key, so
     * onCreate closes without building a view.
     */
    private boolean loadEntityFromIntent() {
        final Intent intent = getIntent();

        if (intent != null) {
            // load entity
            entity = (GuideLauncher.GuideParams) intent.getSerializableExtra("entity_key");
        }

        return entity != null;
    }

    /**
     * Returns false instead of throwing when the activity cannot be started. NEW_TASK lets a
     * non-Activity context, such as the application context, start it.
     */
    public static boolean launch(Context context, GuideLauncher.GuideParams entity) {
        try {
            final Intent intent = new Intent(context, PermissionTipsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("entity_key", entity);

            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if entity is loaded, otherwise finish
        if (!loadEntityFromIntent()) {
            finish();
            return;
        }

        final FrameLayout layout = new FrameLayout(this);
        final LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(rootParams);
        setContentView(layout);

        final PermissionGuideView guideView = new PermissionGuideView(this, entity);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The view is pinned to the bottom centre with its own width and height, and getGuideY
        // becomes its gap above the bottom edge.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.height = guideView.getGuideHeight();
        layoutParams.width = guideView.getGuideWidth();
        layoutParams.bottomMargin = guideView.getGuideY();

        guideView.setLayoutParams(layoutParams);
        layout.addView(guideView);
        // Closes the activity 5000 ms after creation, whatever the user does.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 5000);
    }

}
