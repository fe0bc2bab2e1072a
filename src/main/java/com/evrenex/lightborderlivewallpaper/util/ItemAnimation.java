package com.evrenex.lightborderlivewallpaper.util;

import android.animation.ObjectAnimator;
import android.view.View;

public class ItemAnimation {

    private static final int FADE_IN = 1;
    private static final long DURATION = 500;

    /**
     * Animates a view in. Type 1 fades it in to full opacity. The only caller passes position -1,
     * a view outside any list, so the position does not change the animation.
     */
    public static void animate(View view, int position, int type) {
        // Any other type leaves the view untouched.
        if (type == FADE_IN) {
            // Starts from fully transparent, so an already visible view blinks out first.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.f, 1.f);
            animator.setDuration(DURATION);
            animator.start();
        }
    }
}
