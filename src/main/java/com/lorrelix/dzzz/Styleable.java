package com.lorrelix.dzzz;

/**
 * Attribute arrays of the app's custom views, as aapt declares them in R.styleable.
 */
public final class Styleable {
    public static final int[] MyToggleButton = R.styleable.MyToggleButton;
}
