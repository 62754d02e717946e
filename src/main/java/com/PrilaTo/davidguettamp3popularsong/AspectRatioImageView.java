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
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, LayoutAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        boolean fromHeight = false;
        // Attribute 0 is a bit field: 1 sets heightFromWidth, 2 sets widthFromHeight, and 3 sets
        // both.
        this.heightFromWidth = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
        if ((obtainStyledAttributes.getInt(0, 0) & 2) == 2) {
            fromHeight = true;
        }
        this.widthFromHeight = fromHeight;
        // -1 means no ancestor to size against.
        this.relativeToId = obtainStyledAttributes.getResourceId(2, -1);
        this.widthRatio = (double) obtainStyledAttributes.getFloat(3, 1.0f);
        this.heightRatio = (double) obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        double horizontalPadding = (double) (getPaddingLeft() + getPaddingRight());
        double verticalPadding = (double) (getPaddingTop() + getPaddingBottom());
        double availableWidth = ((double) MeasureSpec.getSize(widthMeasureSpec)) - horizontalPadding;
        double availableHeight = ((double) MeasureSpec.getSize(heightMeasureSpec)) - verticalPadding;
        // The ancestor limit applies only when an id is set and at least one ratio is not 1.0.
        if (!(this.relativeToId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the size to a fraction of the ancestor with the given id
            Object parent = getParent();
            // Walks up to the nearest ancestor with that id; if none matches, parent ends as null
            // and no limit applies.
            while (((View) parent) != null && ((View) parent).getId() != this.relativeToId) {
                parent = ((View) parent).getParent();
            }
            if (parent != null) {
                double maxWidth;
                double maxHeight;
                ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
                if (layoutParams != null) {
                    // A fixed layout size wins over the measured size. Example: ancestor width
                    // 400, widthRatio 0.5 and padding 20 give a cap of 180.
                    if (layoutParams.width > 0) {
                        maxWidth = (double) layoutParams.width;
                    } else {
                        maxWidth = (double) ((View) parent).getMeasuredWidth();
                    }
                    maxWidth *= this.widthRatio;
                    Double.isNaN(horizontalPadding);
                    maxWidth -= horizontalPadding;
                    if (layoutParams.height > 0) {
                        maxHeight = ((double) layoutParams.height) * this.heightRatio;
                        Double.isNaN(verticalPadding);
                        maxHeight -= verticalPadding;
                    } else {
                        maxHeight = (((double) ((View) parent).getMeasuredHeight()) * this.heightRatio) - verticalPadding;
                    }
                    // The cap only shrinks the space; a cap of zero or less, as with an unmeasured
                    // ancestor, is ignored.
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
            // With both flags, the drawable is fitted inside the available box. Example: a 200x100
            // drawable in 300x300 gives scale min(1.5, 3) = 1.5, so 300x150 plus padding.
            if (this.heightFromWidth && this.widthFromHeight) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report zero or less, so default measuring is
                // used.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // 1073741824 is MeasureSpec.EXACTLY, and +0.5 rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5d) + (int) horizontalPadding, 1073741824), MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5d) + (int) verticalPadding, 1073741824));
            } else if (this.heightFromWidth) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                    // Only the height is forced, and the width spec passes through unchanged.
                    // Example: width 300 with a 200x100 drawable gives height 150 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((availableWidth * intrinsicHeight) / intrinsicWidth + 0.5d) + (int) verticalPadding, 1073741824));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.widthFromHeight) {
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                    // Mirror of the case above: only the width is forced.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((availableHeight * intrinsicWidth) / intrinsicHeight + 0.5d) + (int) horizontalPadding, 1073741824), heightMeasureSpec);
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
