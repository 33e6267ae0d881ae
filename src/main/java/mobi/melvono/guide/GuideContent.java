package mobi.melvono.guide;

import android.content.Context;
import android.view.ViewGroup;

/**
 * One kind of guide drawn over a Settings screen. Sizes are in pixels, or a LayoutParams
 * constant; getGuideY is the distance from the top of the screen.
 */
public interface GuideContent {
    int getGuideWidth();

    int getGuideHeight();

    int getGuideY();

    void attachTo(Context context, ViewGroup owner);

    void release();
}
