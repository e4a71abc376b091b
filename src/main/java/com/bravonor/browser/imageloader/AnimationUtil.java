/*
 * Two animation helpers: a 300 ms alpha fade through the view's ViewPropertyAnimator, and a 0-to-1
 * ValueAnimator from the nineoldandroids library whose frames go to a caller's listener; both run
 * an optional callback at the end.
 */
package com.bravonor.browser.imageloader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;

public class AnimationUtil {

    /**
     * Fades the view in (show) or out, then runs end if given.
     */
    public static void animateView(View view, boolean show, final Runnable end) {
        // The start alpha is forced so the fade always covers the full range, even if the view was
        // half faded; fading out leaves the view at alpha 0 without changing its visibility.
        view.setAlpha(show ? 0f : 1f);
        view.animate().alpha(show ? 1f : 0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null) end.run();
            }
        });
    }

    /**
     * Runs listener on every frame for ms milliseconds while the value goes from 0 to 1, then
     * runs end.
     */
    public static void animate(View view, long ms, ValueAnimator.AnimatorUpdateListener listener, final Runnable end) {
        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f).setDuration(ms);
        animation.addUpdateListener(listener);
        animation.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator a) {
                if (end != null) end.run();
            }
        });
        animation.start();
    }
}
