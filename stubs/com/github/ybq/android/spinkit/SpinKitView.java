package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for Android-SpinKit's SpinKitView, which no registry reachable here serves: a plain
 * indeterminate progress view, inflated from the layout.
 */
public class SpinKitView extends ProgressBar {

    /**
     * Ignores SpinKit's style and colour attributes, which SpinKitView reads.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
