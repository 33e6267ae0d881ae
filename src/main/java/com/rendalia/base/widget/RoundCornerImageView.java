/*
 * Draws an image clipped to a rectangle with rounded corners, each corner with its own radius. The
 * radii are fixed once in the constructor from XML attributes, defaulting to 4dp. The sums of the
 * largest radii along the width and along the height are kept for a fit check. onLayout records
 * the view size, and onDraw rebuilds the clip path from it on every frame, drawing unclipped when
 * the view is too small for its corners.
 */
package com.rendalia.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.rendalia.base.base.R;
import com.rendalia.base.util.DensityUtil;
import com.rendalia.base.util.Logger;

public class RoundCornerImageView extends AppCompatImageView {

  private String tag = "RoundCornerImageView";
  private int defaultRadius = 0;
  private int radius;
  private int leftTopRadius = -1;
  private int rightTopRadius = -1;
  private int rightBottomRadius = -1;
  private int leftBottomRadius = -1;
  private int viewWidth;
  private int viewHeight;
  private int horizontalRadiusSum = 0;
  private int verticalRadiusSum = 0;
  private Path clipPath = null;

  public RoundCornerImageView(Context context) {
    this(context, null);
  }

  public RoundCornerImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(context, attrs);
  }

  private void initAttributes(Context context, AttributeSet attrs) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // Below API 18 canvas.clipPath is not supported with hardware acceleration, so the view is
      // drawn in software there.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    // 4dp in pixels, for example 8 at density 2.
    defaultRadius = DensityUtil.dp2px(context, 4);
    if (null != attrs) {
      try {
        TypedArray typedArray = context
            .obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);
        // Each corner also defaults to the 4dp value, so an unset corner cannot be told from one
        // set to exactly 4dp.
        radius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_radius,
            defaultRadius);
        leftTopRadius = typedArray
            .getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_top_radius,
                defaultRadius);
        rightTopRadius = typedArray
            .getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_top_radius,
                defaultRadius);
        rightBottomRadius = typedArray
            .getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_bottom_radius,
                defaultRadius);
        leftBottomRadius = typedArray
            .getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_bottom_radius,
                defaultRadius);
        Logger.logError("radius --> " + radius);
        typedArray.recycle();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      radius = defaultRadius;
    }
    // A corner equal to the default or still -1 takes radius. With an 8px default, radius 20px and
    // left_top 6px, leftTopRadius stays 6, while an unset left_top becomes 20.
    if (defaultRadius == leftTopRadius || -1 == leftTopRadius) {
      leftTopRadius = radius;
    }
    if (defaultRadius == rightTopRadius || -1 == rightTopRadius) {
      rightTopRadius = radius;
    }
    if (defaultRadius == rightBottomRadius || -1 == rightBottomRadius) {
      rightBottomRadius = radius;
    }
    if (defaultRadius == leftBottomRadius || -1 == leftBottomRadius) {
      leftBottomRadius = radius;
    }
    // For corners left-top 10, left-bottom 6, right-top 4 and right-bottom 8, the horizontal sum
    // is 10 + 8 = 18 and the vertical sum is max(10, 4) + max(6, 8) = 18.
    horizontalRadiusSum =
        Math.max(leftTopRadius, leftBottomRadius) + Math.max(rightTopRadius, rightBottomRadius);
    verticalRadiusSum =
        Math.max(leftTopRadius, rightTopRadius) + Math.max(leftBottomRadius, rightBottomRadius);
    // Created once and reset on each draw, so onDraw allocates no path.
    clipPath = new Path();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Cached for onDraw. Before the first layout both are 0, and the strict height test then
    // fails, so nothing is clipped.
    viewWidth = getWidth();
    viewHeight = getHeight();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.save();
    // Width may equal its sum but height must exceed its sum. With both sums at 18, an 18×18 view
    // draws unclipped and an 18×19 view is clipped.
    if (viewWidth >= horizontalRadiusSum && viewHeight > verticalRadiusSum) {
      clipPath.reset();
      // The path runs clockwise from the end of the top-left corner. Each quadTo uses the
      // rectangle's corner as its control point, giving a quadratic curve rather than a circular
      // arc.
      clipPath.moveTo(leftTopRadius, 0);
      clipPath.lineTo(viewWidth - rightTopRadius, 0);
      clipPath.quadTo(viewWidth, 0, viewWidth, rightTopRadius);
      clipPath.lineTo(viewWidth, viewHeight - rightBottomRadius);
      clipPath.quadTo(viewWidth, viewHeight, viewWidth - rightBottomRadius, viewHeight);
      clipPath.lineTo(leftBottomRadius, viewHeight);
      clipPath.quadTo(0, viewHeight, 0, viewHeight - leftBottomRadius);
      clipPath.lineTo(0, leftTopRadius);
      clipPath.quadTo(0, 0, leftTopRadius, 0);
      canvas.clipPath(clipPath);
    }
    // The image is drawn inside the clip, and restore removes the clip afterwards.
    super.onDraw(canvas);
    canvas.restore();
  }
}
