package com.evrenex.lightborderlivewallpaper.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evrenex.lightborderlivewallpaper.action.ActionClickItem;

/**
 * Base of the app's screens: sets the layout given by contentXmlLayout and runs click actions.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contentXmlLayout must return a layout resource id. The view is set before any code a
        // subclass runs after super.onCreate.
        setContentView(contentXmlLayout());
    }

    public abstract int contentXmlLayout();

    /**
     * This runs the action immediately. A screen can override it to defer the action.
     */
    public void actionItemClicked(ActionClickItem actionClickItem) {
        actionClickItem.runClick();
    }
}
