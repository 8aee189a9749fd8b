package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio. It can also cap the available size at a
 * ratio of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // determine the option selected and other view parameters
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // aspectFit is a bit mask. Bit 1 derives height from width, bit 2 derives width from
        // height, and both (value 3) fit the image inside both dimensions.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
        // NO_ID means no reference ancestor, and onMeasure then skips the ancestor search.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1. When both stay 1, the reference view is ignored even if an id
        // is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // current padding
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // current parent width and height
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // reference another ancestor view for specifying a maximum size
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View referenceView = (View) parent;
                if (referenceView.getId() == referenceViewId) {
                    // found the correct view
                    ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
                    if (lp != null) {
                        // An explicit layout size in pixels wins. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured size, which can still be
                        // 0.
                        double referenceWidth = lp.width > 0 ? lp.width : referenceView.getMeasuredWidth();
                        // Example: widthRatio 0.5, reference width 800 px, horizontal padding 20 →
                        // maximum content width 380.
                        double computedMaxWidth = widthRatio * referenceWidth - paddingH;
                        double computedMaxHeight;
                        if (lp.height > 0) {
                            computedMaxHeight = heightRatio * lp.height - paddingV;
                        } else {
                            computedMaxHeight = heightRatio * referenceView.getMeasuredHeight() - paddingV;
                        }

                        // try not to exceed computed maximum dimensions
                        if (computedMaxWidth > 0.0f && parentWidth > computedMaxWidth) {
                            parentWidth = computedMaxWidth;
                        }
                        if (computedMaxHeight > 0.0f && parentHeight > computedMaxHeight) {
                            parentHeight = computedMaxHeight;
                        }
                    }
                    break;
                }

                parent = referenceView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // see if image dimensions are availeble
            if (heightFromWidth && widthFromHeight) {
                double imageWidth = drawable.getIntrinsicWidth();
                double imageHeight = drawable.getIntrinsicHeight();

                if (imageWidth > 0.0f && imageHeight > 0.0f) {
                    // scale both dimensions by the computed scaling factor
                    // and set the dimensions
                    double scaleFactor = Math.min(Math.abs(parentWidth / imageWidth), Math.abs(parentHeight / imageHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int scaledWidth = (int) (scaleFactor * imageWidth + 0.5) + paddingH;
                    int scaledHeight = (int) (scaleFactor * imageHeight + 0.5) + paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else {
                    // no intrisic dimensions, so just use original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double imageWidth = drawable.getIntrinsicWidth();
                if (imageWidth > 0.0f) {
                    // compute the height based on current width (less
                    // padding) and the image's width/height ratio
                    double imageHeight = drawable.getIntrinsicHeight();
                    // Width keeps the parent's spec and height is forced EXACTLY. Example: 300 px
                    // width, image 600x400 → 300*400/600 = 200 plus vertical padding.
                    int scaledHeight = (int) (parentWidth * imageHeight / imageWidth + 0.5) + paddingV;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else {
                    // no intrisic dimensions, so just use original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double imageHeight = drawable.getIntrinsicHeight();
                if (imageHeight > 0.0f) {
                    // compute the width based on current height (less
                    // padding) and the image's width/height ratio
                    double imageWidth = drawable.getIntrinsicWidth();
                    // Height keeps the parent's spec and width is forced EXACTLY. Example: 200 px
                    // height, image 600x400 → 200*600/400 = 300 plus horizontal padding.
                    int scaledWidth = (int) (parentHeight * imageWidth / imageHeight + 0.5) + paddingH;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // no intrisic dimensions, so just use original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // no specific width or height requirements from given just
                // use original specs
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no image so just use the original specs
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
