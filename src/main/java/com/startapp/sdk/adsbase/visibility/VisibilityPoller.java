package com.startapp.sdk.adsbase.visibility;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Use this to poll the observed view to see if it is visible.
 */
public final class VisibilityPoller {

	private final int visibilityPercent;
	private final WeakReference<View> viewRef;
	private final Handler handler;

	/** Event listener for polling updates. */
	public interface UpdateListener {

		/**
		 * Notify listener about the observed view's visibility.
		 *
		 * @param visible True if visible, false otherwise.
		 * @return True to continue polling, false to stop.
		 */
		boolean onUpdate(boolean visible);
	}

	public VisibilityPoller(View view, int visibilityPercent, UpdateListener listener) {
		// Polls run on the main thread, so the listener is called there.
		this.handler = new Handler(Looper.getMainLooper());

		// hold a weak reference to avoid memory leak
		viewRef = new WeakReference<>(view);
		this.visibilityPercent = visibilityPercent;

		// poll the view's visibility
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After the view is collected this yields null, and the null is passed on to the
				// checker.
				View view = viewRef.get();
				boolean visible = VisibilityChecker.isVisible(view, visibilityPercent);
				if (listener.onUpdate(visible)) {
					// Each tick schedules the next one only while the listener returns true, so
					// polling runs every 100 ms until the listener declines or stop() is called.
					handler.postDelayed(this, 100);
				}
			}
		}, 100);
	}

	/** Stop polling the view's visibility */
	public void stop() {
		// A null token removes every pending callback on this handler, which here is only the poll
		// runnable.
		handler.removeCallbacksAndMessages(null);
	}
}
