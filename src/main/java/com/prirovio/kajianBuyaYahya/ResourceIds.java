package com.prirovio.kajianBuyaYahya;

/**
 * The styleable arrays the custom views read their XML attributes with. They are aapt's own
 * R.styleable arrays, so the attribute ids come in the ascending order obtainStyledAttributes needs.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class AspectRatioImageViewStyleable {
        /** 0 aspectFit flags, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }

    static final class SlidingPanelStyleable {
        /** 0 duration in ms. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
