/*
 * Starts and stops frame animations shown in an ImageView.
 */
package com.telmerex.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public final class AnimationUtil {

	private AnimationUtil() {

	}

	public static void startAnimation(final ImageView view,
			final AnimationDrawable ad) {	
		if (view != null && ad != null) {
			view.setImageDrawable(ad);
			// Starting waits for the view's next pre-draw. The listener removes itself so it runs
			// once, and returning false skips that one drawing pass.
			view.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							ad.start();
							view.getViewTreeObserver()
									.removeOnPreDrawListener(this);
							return false;
						}
					});
		}
	}

	public static void stopAnimation(ImageView view) {
		if (view != null) {
			final Drawable drawable = view.getDrawable();
			// Any other drawable, or an animation that is not running, is left as is.
			if (drawable instanceof AnimationDrawable) {
				AnimationDrawable ad = (AnimationDrawable) drawable;
				if (ad.isRunning()) {
					ad.stop();
				}
			}
		}
	}
}
