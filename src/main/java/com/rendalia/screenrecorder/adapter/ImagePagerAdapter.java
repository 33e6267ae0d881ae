/*
 * Pager that shows one preview image for each path in the list. A page's view is built when the
 * pager asks for it and removed when the page is destroyed. The view itself is the key object, so
 * isViewFromObject is a plain identity check. The click listener is attached as each page is
 * built.
 */
package com.rendalia.screenrecorder.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rendalia.base.widget.image.PreviewImageView;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private View.OnClickListener clickListener;

    private List<String> paths;

    public ImagePagerAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the view it added, so comparing references is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        PreviewImageView imageView = new PreviewImageView(context);
        imageView.initialize();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImagePath(paths.get(position));
        container.addView(imageView);
        if (clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Only pages built after this call get the new listener; pages already shown keep the old one.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

}
