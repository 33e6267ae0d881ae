/*
 * Builds the card shown for the usage-stats permission: a title, an optional subtitle and a phone
 * frame holding a looping Lottie animation whose text layers show the app name and whose one image
 * is replaced by the app icon. The constructor derives every size from the screen width once, and
 * attachTo lays the card out from those fields. The created animation view is kept so release can
 * stop its animation when the hosting view detaches.
 */
package mobi.melvono.guide;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.FontAssetDelegate;
import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.rendalia.base.util.DeviceUtils;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.TextDelegate;

import java.io.IOException;
import java.io.InputStream;

import mobi.melvono.permissionsdk.R;

public class UsageGuide implements GuideContent {

    private LottieAnimationView animationView;

    private Context context;
    private GuideLauncher.GuideParams config;

    /**
     * Pixel sizes set by computeSizes; the card contains the phone frame, which contains the
     * animation area.
     */
    int phoneWidth;
    int phoneHeight;

    int contentWidth;
    int contentHeight;

    int cardWidth;
    private int cardHeight;

    public UsageGuide(Context context, GuideLauncher.GuideParams config) {
        super();
        this.context = context;
        this.config = config;

        computeSizes();
    }

    // From dp to px transfer
    public static int dpToPx(Context context, int dp) {
        // Adds 0.5 before truncation to round to the nearest pixel, e.g. 64 dp at density 3.0
        // gives 192.5, which becomes 192.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Returns null if the label lookup throws; the text delegate below then receives that null.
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
        animationView = new LottieAnimationView(context);

        String appName = getAppName(context);
        TextDelegate textDelegate = new TextDelegate(animationView);
        // Both named text layers of the animation show the app name instead of their built-in
        // text.
        textDelegate.setText("SMART SHIELD", appName);
        textDelegate.setText("SMART SHIELD 1", appName);
        animationView.setTextDelegate(textDelegate);

        ImageAssetDelegate imageAssetDelegate = new ImageAssetDelegate() {
            @Override
            public Bitmap fetchBitmap(LottieImageAsset asset) {
                // This one image is swapped for the app icon; every other image is decoded from
                // usage/images in the assets.
                if ("img_1.png".equals(asset.getFileName())) {
                    return getPhoneBitmap(context);
                }

                String fileName = asset.getFileName();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = true;
                // Marking the source as default density with inScaled lets BitmapFactory scale
                // each image to the device density.
                opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;

                InputStream stream = null;
                try {
                    stream = context.getAssets().open("usage/images/" + fileName);
                } catch (IOException e) {
                    Log.w("LOTTIE", "Unable to open asset.", e);
                    // A missing asset yields a null bitmap for that image rather than an
                    // exception.
                    return null;
                }
                return BitmapFactory.decodeStream(stream, null, opts);
            }
        };
        animationView.setImageAssetDelegate(imageAssetDelegate);

        animationView.setAnimation("usage/data.json");
        animationView.setImageAssetsFolder("usage/images/");
        animationView.setFontAssetDelegate(new FontAssetDelegate(){
            @Override
            public Typeface fetchFont(String s) {
                // Every font the animation asks for is served as the default typeface, so no font
                // files are loaded.
                return Typeface.DEFAULT;
            }
        });
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();
        return animationView;
    }

    private Bitmap cachedBitmap;

    /**
     * Scales the icon once to 461 by 461 px and reuses it; if no icon is available null is
     * returned and nothing is cached, so the next call tries again. The method locks the instance
     * to guard the cache.
     */
    private synchronized Bitmap getPhoneBitmap(Context context) {
        if (cachedBitmap == null) {
            Bitmap original = GuideBitmaps.getAppIcon(context);

            if (original == null) {
                return null;
            }

            cachedBitmap = Bitmap.createScaledBitmap(original, 461, 461, false);
        }
        return cachedBitmap;
    }

    private void computeSizes(){
        // Worked at 1080 px wide and density 3.0: card 1080 - 192 = 888, phone 888 - 156 = 732
        // wide and 732 * 472 / 504 = 685 high, content 732 - 48 = 684 wide and 684 * 380 / 472 =
        // 550 high, card height 685 + 264 = 949.
        int displayWidth = DeviceUtils.getScreenWidth(context);

        cardWidth = displayWidth - dpToPx(context, 64);
        phoneWidth = cardWidth - dpToPx(context, 52);
        phoneHeight = (int) (phoneWidth * 472.0f / 504);

        // animation area inside the phone frame
        int animationPadding = dpToPx(context, 8);
        contentWidth   = phoneWidth - animationPadding - animationPadding;
        contentHeight   = (int) (contentWidth * 380.0f / 472);

        cardHeight = phoneHeight + dpToPx(context, 88);
    }

    @Override
    public int getGuideWidth() {
        return cardWidth;
    }

    @Override
    public int getGuideHeight() {
        return cardHeight;
    }

    @Override
    public int getGuideY() {
        int displayHeight = DeviceUtils.getScreenHeight(context);
        // A right shift by 2 places the guide a quarter of the way down, e.g. 600 px on a 2400 px
        // screen.
        return displayHeight >> 2;
    }

    @Override
    public void attachTo(Context context, ViewGroup owner) {
        FrameLayout container = new FrameLayout(context);
        container.setBackgroundResource(R.drawable.permission_sdk_usage_bg);
        container.setLayoutParams(new LinearLayout.LayoutParams(getGuideWidth(), getGuideHeight()));
        owner.addView(container);

        LinearLayout titleLayout = new LinearLayout(context);
        int padding = dpToPx(context, 18);
        titleLayout.setPadding(padding, padding, padding, padding);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        // The title area spans the card height minus the animation area's height, e.g. 949 - 550 =
        // 399 px in the example above, anchored at the top.
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(cardWidth, cardHeight - contentHeight);
        titleLayoutParams.gravity = Gravity.TOP | Gravity.START;
        titleLayout.setLayoutParams(titleLayoutParams);
        container.addView(titleLayout);

        TextView titleView = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.TOP | Gravity.START;
        titleParams.leftMargin = dpToPx(context, 10);
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTextColor(context.getResources().getColor(R.color.permission_sdk_usage_title_color));
        titleView.setText(R.string.permission_sdk_usage);
        titleLayout.addView(titleView);

        TextView subTitleView = new TextView(context);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.gravity = Gravity.BOTTOM | Gravity.START;
        subtitleParams.leftMargin = dpToPx(context, 10);
        subtitleParams.topMargin = dpToPx(context, 6);
        subTitleView.setLayoutParams(subtitleParams);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subTitleView.setTextColor(context.getResources().getColor(R.color.permission_sdk_usage_subtitle_color));

        // A zero subtitleRes, the default from GuideParams.of(String[]), leaves the subtitle
        // empty, but the view is still added so the title layout keeps the same children.
        if (config != null && config.subtitleRes != 0) {
            subTitleView.setText(config.subtitleRes);
        }
        titleLayout.addView(subTitleView);

        FrameLayout animationContainer = new FrameLayout(context);
        animationContainer.setBackgroundResource(R.drawable.permission_sdk_usage_phone);
        FrameLayout.LayoutParams animationContainerParams = new FrameLayout.LayoutParams(
                phoneWidth, phoneHeight);
        // Both the phone frame and the animation inside it are bottom-centred, so the animation
        // sits in the lower part of the frame.
        animationContainerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        animationContainer.setLayoutParams(animationContainerParams);
        container.addView(animationContainer);

        View animationView = createAnimationView(context);
        FrameLayout.LayoutParams animationParams = new FrameLayout.LayoutParams(
                contentWidth, contentHeight);
        animationParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (animationView != null) {
            animationView.setLayoutParams(animationParams);
            animationContainer.addView(animationView);
        }
    }

    @Override
    public void release() {
        if (animationView != null) {
            // Stops the looping animation; nothing happens if attachTo never ran.
            animationView.cancelAnimation();
        }
    }
}
