/*
 * Mutable holder for one highlightable item: a title, its view, a list of Region entries, its
 * bounds, and checked, focused and scale state. Fields start as null, false or 0 until set, and
 * the getters hand back the stored references.
 */
package com.rendalia.screenrecorder.model;

import android.graphics.RectF;
import android.view.View;

import java.util.List;

public class HighlightItem {
    private String title;
    private View view;
    /**
     * Stays null until setRegions is called; callers receive the same list object that was set.
     */
    private List<Region> regions;
    private boolean checked = false;
    /**
     * Also shared by reference, so changing the returned RectF changes this item's bounds.
     */
    private RectF bounds;
    /**
     * 默认不处于获取到焦点的状态
     */
    private boolean focused = false;
    private boolean enabled = false;
    /**
     * Stays 0 until setScale is called.
     */
    private float scale;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public List<Region> getRegions() {
        return regions;
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
