package com.rendalia.base.widget.image;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

import com.rendalia.base.image.ImageLoader;

/**
 * One page of the image preview: the picture fitted into the page; a tap reaches its click
 * listener.
 */
public class PreviewImageView extends AppCompatImageView {

    public PreviewImageView(Context context) {
        super(context);
    }

    public void initialize() {
        setAdjustViewBounds(false);
        setClickable(true);
    }

    public void setImagePath(String path) {
        ImageLoader.load(getContext(), path, this);
    }
}
