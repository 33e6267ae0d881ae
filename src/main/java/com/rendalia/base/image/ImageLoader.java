/*
 * Wraps Glide requests for an ImageView, skipping the request when the context is an Activity that
 * AppInfo.isActivityAlive reports as not alive, and printing rather than throwing any exception
 * raised while building the request.
 */
package com.rendalia.base.image;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.rendalia.base.util.AppInfo;

public class ImageLoader {
    /**
     * 最基本的加载
     */
    public static void load(Context context, String url, ImageView imageView) {
        if (context instanceof Activity) {
            if (!AppInfo.isActivityAlive(context)) {
                return;
            }
        }
        try {
            // Non-Activity contexts, such as an Application, skip the liveness check and go
            // straight to Glide.
            Glide.with(context).load(url).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 带圆角，和占位图（错误图占位图相同）
     */
    public static void loadRounded(Context context, int drawable, int round, String url, ImageView imageView) {
        if (context instanceof Activity) {
            if (!AppInfo.isActivityAlive(context)) {
                return;
            }
        }
        try {
            // CenterCrop runs before the rounding transformation, so the corners are cut on the
            // cropped bitmap; the same drawable shows while loading and on failure.
            Glide.with(context).load(url)
                    .placeholder(drawable)
                    .error(drawable)
                    .transform(new BitmapTransformation[]{new CenterCrop(context), new RoundedCornerTransformation(context, round)})
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
