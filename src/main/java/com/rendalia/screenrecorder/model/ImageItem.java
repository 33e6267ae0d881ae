/*
 * Plain model for one image in a list, holding its path, a selection flag and an optional
 * position.
 */
package com.rendalia.screenrecorder.model;

public class ImageItem {
    private String path;
    private boolean selected;
    /**
     * Boxed, so it stays null until a position is set.
     */
    private Integer position;

    /**
     * 图片的绝对路径
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}
