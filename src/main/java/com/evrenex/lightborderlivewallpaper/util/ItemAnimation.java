package com.evrenex.lightborderlivewallpaper.util;

import android.animation.ObjectAnimator;
import android.view.View;

public class ItemAnimation {

    private static final int FADE_IN = 1;
    private static final long DURATION = 500;

    /**
     * Animates a view in. Type 1 fades it in to full opacity; a position of 0 or more delays the
     * start so that items of a list follow each other, and -1 starts at once.
     */
    public static void animate(View view, int position, int type) {
        if (type == FADE_IN) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.f, 1.f);
            animator.setStartDelay(position < 0 ? 0 : position * DURATION / 3);
            animator.setDuration(DURATION);
            animator.start();
        }
    }
}
