/*
 * Builds the guide shown for the overlay permission: a row with a looping Lottie animation plus
 * either a hint text or the app's icon and name. The constructor derives the animation height from
 * the screen width, and attachTo picks one of two layouts depending on RomChecker.isSpecialRom.
 * The reported guide height is a fixed 68 dp and the width always fills the parent.
 */
package mobi.melvono.guide;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.rendalia.base.util.DeviceUtils;

import mobi.melvono.permissionsdk.R;

public class PopWindowGuide implements GuideContent {

    private Context context;
    private int bannerHeight;

    public PopWindowGuide(Context context, GuideLauncher.GuideParams config) {
        super();
        this.context = context;

        computeSizes();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 68 dp at density 2.625
     * gives 178.5 + 0.5 = 179 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Reads the app label from its string resource; any exception is printed and null is returned,
     * which attachTo treats as no name to show.
     */
    public static synchronized String getAppName(Context context)
    {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private View createAnimationView(Context context) {
        LottieAnimationView animationView = new LottieAnimationView(context);
        // Width keeps the 160:140 proportion to height, so a 210 px banner gives a view 210 /
        // 0.875 = 240 px wide.
        float scaleRatio = 140 / 160.0f;
        animationView.setLayoutParams(new LinearLayout.LayoutParams((int) (bannerHeight / scaleRatio), bannerHeight));
        // Paths are relative to the app's assets folder, as Lottie resolves setAnimation(String)
        // and the image folder.
        animationView.setAnimation("data.json");
        animationView.setImageAssetsFolder("images/");
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();
        return animationView;
    }

    private View createPopAnimation(Context context) {
        LottieAnimationView animationView = new LottieAnimationView(context);
        // The animation spans the full row width.
        animationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight));
        animationView.setAnimation("popwindow/data.json");
        animationView.setImageAssetsFolder("popwindow/images/");
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();

        return animationView;
    }

    private TextView createHintView(Context context){
        TextView hintView = new TextView(context);
        hintView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        hintView.setTextColor(Color.WHITE);
        hintView.setGravity(Gravity.CENTER);
        hintView.setText(R.string.permission_sdk_open_pop_window);
        return hintView;
    }

    private void computeSizes(){
        int displayWidth = DeviceUtils.getScreenWidth(context);

        // Height scales with screen width: 1080 px gives 1080 * 140 / 720 = 210 px, with integer
        // division truncating.
        bannerHeight = displayWidth * 140 / 720;
    }

    @Override
    public int getGuideWidth() {
        // Returns the MATCH_PARENT constant rather than a pixel count, so callers must treat it as
        // a layout flag.
        return LinearLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getGuideHeight() {
        return dpToPx(context, 68);
    }

    @Override
    public int getGuideY() {
        return 0;
    }

    @Override
    public void attachTo(Context context, ViewGroup owner) {
        if (RomChecker.isSpecialRom()) {
            // ARGB value: black with partial alpha over whatever lies behind the row.
            owner.setBackgroundColor(0x5c000000);

            // In this branch the animation and hint are added straight to owner, side by side in
            // PermissionGuideView's horizontal row.
            View animationView = createAnimationView(context);
            if (animationView != null) {
                owner.addView(animationView);
            }

            TextView hintView = createHintView(context);
            if (hintView != null) {
                owner.addView(hintView);
            }

        } else {
            // A FrameLayout lets the icon and name sit on top of the full-width animation instead
            // of beside it.
            FrameLayout screenContainer = new FrameLayout(context);
            screenContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            owner.addView(screenContainer);

            View popAnimation = createPopAnimation(context);
            if (popAnimation != null) {
                screenContainer.addView(popAnimation);
            }

            // show app icon
            ImageView appIcon = new ImageView(context);
            int appiconSize = dpToPx(context, 50);
            FrameLayout.LayoutParams appParams = new FrameLayout.LayoutParams(
                    appiconSize, appiconSize);
            appParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            appParams.leftMargin = dpToPx(context, 10);
            appIcon.setLayoutParams(appParams);
            appIcon.setImageBitmap(GuideBitmaps.getAppIcon(context));
            screenContainer.addView(appIcon);

            // show app name
            TextView appName = new TextView(context);
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            nameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            // 70 dp clears the icon, which ends at 10 + 50 = 60 dp from the start edge.
            nameParams.leftMargin = dpToPx(context, 70);
            appName.setLayoutParams(nameParams);
            appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            appName.setTextColor(context.getResources().getColor(android.R.color.white));

            String label = getAppName(context);
            // Without a label the name view is not added, leaving icon and animation.
            if (label != null) {
                appName.setText(label);
                screenContainer.addView(appName);
            }
        }
    }

    @Override
    public void release() {

    }
}
