/*
 * Lists the editor pages in a fixed order and maps a position in that order to its label string.
 */
package com.rendalia.screenrecorder.alivideo.effects.page;

import com.rendalia.screenrecorder.alivideo.R;

public enum EditPage {
    TRIM, REMOVE_MIDDLE, MERGE, CROP, TIME;

    /**
     * index is the ordinal; anything outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static EditPage fromIndex(int index) {
        return EditPage.values()[index];
    }
    /**
     * Looks up the page at pos, not this constant, so every constant gives the same label for a
     * given pos.
     */
    public int getLabelRes(int pos) {
        int labelResId = R.string.aliyun_svideo_editor_trim;
        switch (fromIndex(pos)) {
            case TRIM:
                labelResId = R.string.aliyun_svideo_editor_trim;
                break;
            case REMOVE_MIDDLE:
                labelResId = R.string.aliyun_svideo_editor_remove_middle;
                break;
            case MERGE:
                labelResId = R.string.aliyun_svideo_editor_merge;
                break;
            case CROP:
                labelResId = R.string.aliyun_svideo_editor_crop;
                break;
            case TIME:
                labelResId = R.string.aliyun_svideo_editor_speed;
                break;
        }
        return labelResId;
    }
}
