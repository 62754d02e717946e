package com.PrilaTo.davidguettamp3popularsong;

/**
 * A screen on AndromoActivity for the base's tests; its parent class names are set by the test.
 */
public class TestScreen extends AndromoActivity {
    static String[] parentNames = new String[0];

    int swatchBackground;
    int swatchPrimary;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return "Test";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return parentNames;
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int background, int primary) {
        swatchBackground = background;
        swatchPrimary = primary;
    }
}
