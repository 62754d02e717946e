/*
 * The constructor reads the flags, an ancestor id and two ratios from XML attributes once.
 * onMeasure may first shrink the available content area to a fraction of that ancestor's size,
 * then turns the drawable's intrinsic size into exact width and/or height specs for ImageView's
 * own measuring. With no drawable, no flags, or a non-positive intrinsic size it uses the incoming
 * specs unchanged.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// ImageView that derives one side from the other using the drawable's aspect ratio
public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final double heightRatio;
    private final int relativeToId;
    private final boolean widthFromHeight;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        boolean fromHeight = false;
        // flags is a bit field: 1 sets heightFromWidth, 2 sets widthFromHeight, and 3 sets
        // both.
        this.heightFromWidth = (obtainStyledAttributes.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
        if ((obtainStyledAttributes.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2) {
            fromHeight = true;
        }
        this.widthFromHeight = fromHeight;
        // -1 means no ancestor is named, which turns off the size cap in onMeasure.
        this.relativeToId = obtainStyledAttributes.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        // Both ratios default to 1.0; when both stay 1.0 the cap is skipped even if relativeTo is
        // set.
        this.widthRatio = obtainStyledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = obtainStyledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        obtainStyledAttributes.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is taken off so the math works on the content area, then added back into the
        // final specs.
        double horizontalPadding = getPaddingLeft() + getPaddingRight();
        double verticalPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (!(this.relativeToId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the size to a fraction of the ancestor with the given id
            ViewParent parent = getParent();
            // Walks up until a parent's id matches; if it reaches the top, parent ends null and no
            // cap applies.
            while (parent != null && ((View) parent).getId() != this.relativeToId) {
                parent = ((View) parent).getParent();
            }
            if (parent != null) {
                double maxWidth;
                double maxHeight;
                ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
                if (layoutParams != null) {
                    // A fixed layout width is used first, the measured width otherwise. Example:
                    // width 1000, widthRatio 0.5, padding 20 gives maxWidth 480.
                    if (layoutParams.width > 0) {
                        maxWidth = layoutParams.width;
                    } else {
                        maxWidth = ((View) parent).getMeasuredWidth();
                    }
                    maxWidth *= this.widthRatio;
                    maxWidth -= horizontalPadding;
                    if (layoutParams.height > 0) {
                        maxHeight = layoutParams.height * this.heightRatio;
                        maxHeight -= verticalPadding;
                    } else {
                        maxHeight = (((View) parent).getMeasuredHeight() * this.heightRatio) - verticalPadding;
                    }
                    // The cap only ever lowers the size, and only when it is positive.
                    if (maxWidth > 0.0d && availableWidth > maxWidth) {
                        availableWidth = maxWidth;
                    }
                    if (maxHeight > 0.0d && availableHeight > maxHeight) {
                        availableHeight = maxHeight;
                    }
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.heightFromWidth && this.widthFromHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Taking the smaller scale keeps the drawable inside both bounds. Example: 400x300
                // available, drawable 200x100: min(2, 3) = 2, so content is 400x200.
                double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // +0.5 rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5d) + (int) horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5d) + (int) verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.heightFromWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Example: availableWidth 300, drawable 200x100 gives height 150 plus padding,
                    // while the width spec passes through unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((availableWidth * intrinsicHeight) / intrinsicWidth + 0.5d) + (int) verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.widthFromHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // Mirror of the case above: availableHeight 150, drawable 200x100 gives width
                    // 300 plus padding, with the height spec unchanged.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((availableHeight * intrinsicWidth) / intrinsicHeight + 0.5d) + (int) horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
