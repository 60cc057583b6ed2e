/*
 * Sizes an image view so it keeps its drawable's aspect ratio. The constructor reads flag bits
 * that choose whether width, height or both drive the fit, plus an optional ancestor id with width
 * and height ratios. onMeasure first caps the available space to a fraction of that ancestor's
 * size, then derives the missing dimension from the drawable's intrinsic size and passes exact
 * specs to ImageView. With no drawable, no intrinsic size or no fit flag, it measures with the
 * specs as given.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Index 0 holds a bit set: bit value 1 selects fitting the width and 2 the height, so 3
        // sets both.
        this.fitWidth = (a.getInt(0, 0) & 1) == 1;
        this.fitHeight = (a.getInt(0, 0) & 2) == 2;

        // -1 means no ancestor and turns off the size cap in onMeasure; both ratios default to
        // 1.0.
        this.parentViewId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1.0F);
        this.heightRatio = a.getFloat(1, 1.0F);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingLR = getPaddingLeft() + getPaddingRight();
        int paddingTB = getPaddingTop() + getPaddingBottom();
        // This is the space left for the drawable itself; padding is added back when the final
        // specs are built.
        double layoutWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLR;
        double layoutHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTB;

        // Limit the available size to a fraction of the size of the ancestor view with the configured id
        if (this.parentViewId != -1) {
            // The cap is skipped when both ratios are 1.0, even if an ancestor id is set.
            if (this.widthRatio != 1.0D || this.heightRatio != 1.0D) {
                for(ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
                    View parentView = (View)parent;
                    if (parentView.getId() == this.parentViewId) {
                        ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                        if (lp != null) {
                            double size;
                            int value;
                            // A positive fixed layout width is used first; for match_parent or
                            // wrap_content (negative) or 0, the ancestor's last measured width is
                            // used instead, which can still be 0 before its first pass.
                            if (lp.width > 0) {
                                value = lp.width;
                            } else {
                                value = parentView.getMeasuredWidth();
                            }

                            size = (double)value * this.widthRatio - (double)paddingLR;
                            double size1;
                            if (lp.height > 0) {
                                size1 = (double)lp.height * this.heightRatio - (double)paddingTB;
                            } else {
                                size1 = (double)parentView.getMeasuredHeight() * this.heightRatio - (double)paddingTB;
                            }

                            // A non-positive cap is ignored, and the cap can only shrink the
                            // space. Example: ancestor width 400, widthRatio 0.5 and paddingLR 20
                            // give 180, so a layoutWidth of 300 becomes 180.
                            if (size > 0.0D && layoutWidth > size) {
                                layoutWidth = size;
                            }

                            if (size1 > 0.0D && layoutHeight > size1) {
                                layoutHeight = size1;
                            }
                        }
                        // Only the nearest ancestor with the id is used, even when its layout
                        // params are null.
                        break;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            double w;
            double h;
            if (this.fitWidth && this.fitHeight) {
                w = (double)d.getIntrinsicWidth();
                h = (double)d.getIntrinsicHeight();
                if (w > 0.0D && h > 0.0D) {
                    // Scaling by the smaller ratio fits the drawable inside both bounds. Example:
                    // space 300x100 and drawable 200x100 give min(1.5, 1.0) = 1.0, so the result
                    // is 200x100 plus padding.
                    double ratio = Math.min(Math.abs(layoutWidth / w), Math.abs(layoutHeight / h));
                    // Adding 0.5 before the int cast rounds these non-negative sizes to the
                    // nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * ratio + 0.5D) + paddingLR, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h * ratio + 0.5D) + paddingTB, MeasureSpec.EXACTLY));
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (this.fitWidth) {
                w = (double)d.getIntrinsicWidth();
                if (w > 0.0D) {
                    // The width spec passes through unchanged and only the height is forced.
                    // Example: layoutWidth 300 and drawable 200x100 give h = 300*100/200 = 150.
                    h = layoutWidth * (double)d.getIntrinsicHeight() / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5D) + paddingTB, MeasureSpec.EXACTLY));
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (this.fitHeight) {
                h = (double)d.getIntrinsicHeight();
                if (h > 0.0D) {
                    // This mirrors the width case: the height spec stays and the width is derived
                    // from layoutHeight.
                    w = layoutHeight * (double)d.getIntrinsicWidth() / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5D) + paddingLR, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
