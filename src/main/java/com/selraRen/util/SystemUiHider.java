/*
 * Changes an activity's system UI through an anchor view: setup requests a stable fullscreen
 * layout, and hide adds the hide flags chosen by the flags mask. With a null anchorView, hide
 * still sets the window's fullscreen flag but changes no view visibility.
 */
package com.selraRen.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the status bar (flag 0x2) and the navigation bar (flag 0x4) of an activity.
 */
public class SystemUiHider {

	private static final int FLAG_FULLSCREEN = 0x2;
	private static final int FLAG_HIDE_NAVIGATION = 0x4;

	private final Activity activity;
	private final View anchorView;
	private final int flags;

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		this.activity = activity;
		this.anchorView = anchorView;
		this.flags = flags;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	public void setup() {
		if (anchorView != null)
			anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	public void hide() {
		int visibility = 0;
		// For example, flags 0x6 sets both bits, so both the status bar and the navigation bar are
		// hidden.
		if ((flags & FLAG_FULLSCREEN) != 0) {
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if ((flags & FLAG_HIDE_NAVIGATION) != 0)
			visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		// The layout flags are sent again because setSystemUiVisibility replaces the whole value.
		if (anchorView != null)
			anchorView.setSystemUiVisibility(visibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
}
