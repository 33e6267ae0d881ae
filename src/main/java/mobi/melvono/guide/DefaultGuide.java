/*
 * A GuideContent that fills its owner with one centred white text on a translucent black strip,
 * built from the default tip string and the app's name. It asks for full width and a 68 dp height
 * at the top of the screen, and release has nothing to free.
 */
package mobi.melvono.guide;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.melvono.permissionsdk.R;

/**
 * Guide for the app details screen: a full-width strip at the top that tells the user where to
 * allow the permission.
 */
public class DefaultGuide implements GuideContent {

    private Context context;

    public DefaultGuide(Context context, GuideLauncher.GuideParams config) {
        this.context = context;
    }

    @Override
    public int getGuideWidth() {
        return LinearLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getGuideHeight() {
        return PopWindowGuide.dpToPx(context, 68);
    }

    @Override
    public int getGuideY() {
        return 0;
    }

    @Override
    public void attachTo(Context context, ViewGroup owner) {
        TextView hintView = new TextView(context);
        hintView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The 0xcc alpha makes the black about 80 percent opaque, so the screen below shows
        // through.
        hintView.setBackgroundColor(0xcc000000);
        hintView.setTextColor(Color.WHITE);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        hintView.setGravity(Gravity.CENTER);
        // The tip string is formatted with the app's name.
        hintView.setText(context.getString(R.string.permission_sdk_default_tip, PopWindowGuide.getAppName(context)));
        owner.addView(hintView);
    }

    @Override
    public void release() {

    }
}
