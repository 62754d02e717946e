package com.PrilaTo.davidguettamp3popularsong;

/**
 * The styleable attribute sets of the app's own views.
 */
public class LayoutAttrs {
    public static class Styleable {
        /** flags, heightRatio, relativeTo, widthRatio: indices 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
