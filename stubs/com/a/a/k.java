/*
 * Stand-in for the value animator of a shrunk animation library (not served under this name):
 * it hands on to android.animation.ValueAnimator, animating a float from 0 to 1.
 */
package com.a.a;

import android.animation.ValueAnimator;

public class k {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public k(long duration, final b listener) {
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.a(k.this);
            }
        });
    }

    public ValueAnimator a() {
        return animator;
    }

    /** The animated value, a Float. */
    public Object h() {
        return animator.getAnimatedValue();
    }

    public interface b {
        void a(k animation);
    }
}
