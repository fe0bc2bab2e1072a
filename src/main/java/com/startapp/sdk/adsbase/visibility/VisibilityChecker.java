package com.startapp.sdk.adsbase.visibility;

import android.graphics.Rect;
import android.view.View;

/**
 * Tells whether enough of a view is on screen.
 */
public final class VisibilityChecker {

	/**
	 * @return False for a null view, one not shown or not attached to a window, or one with no
	 *         visible area; otherwise whether the visible part of its area is at least
	 *         visibilityPercent percent of the whole.
	 */
	public static boolean isVisible(View view, int visibilityPercent) {
		if (view == null || !view.isShown() || !view.isAttachedToWindow()) {
			return false;
		}
		Rect visibleRect = new Rect();
		if (!view.getGlobalVisibleRect(visibleRect)) {
			return false;
		}
		// The products use long, so large views cannot overflow int.
		long area = (long) view.getWidth() * view.getHeight();
		long visibleArea = (long) visibleRect.width() * visibleRect.height();
		// Cross-multiplied to avoid integer division. For a 100x100 view with 50x100 visible at 50
		// percent: 500000 >= 500000, so the result is true.
		return area > 0 && visibleArea * 100 >= area * visibilityPercent;
	}
}
