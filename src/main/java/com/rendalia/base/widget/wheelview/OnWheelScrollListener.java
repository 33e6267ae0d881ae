/*
 * Marks one drag: started on its first move, finished on release.
 */
package com.rendalia.base.widget.wheelview;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
