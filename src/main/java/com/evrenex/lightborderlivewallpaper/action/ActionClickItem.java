package com.evrenex.lightborderlivewallpaper.action;

/**
 * A click action handed to BaseActivity.actionItemClicked, which decides when it runs.
 */
public interface ActionClickItem {

    /**
     * In BaseActivity as shown, this runs at once on the calling thread.
     */
    void runClick();
}
