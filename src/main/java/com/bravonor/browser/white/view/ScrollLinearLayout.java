/*
 * A vertical container that the user drags between a collapsed position (scrollY 0) and an
 * expanded one (scrollY equal to scrollLimit), settling with a 200 ms animation on release.
 * onInterceptTouchEvent takes vertical drags away from the children. onTouchEvent then follows the
 * finger with scrollBy and, on release, chooses expand or collapse from the fling speed and the
 * distance dragged. The locked flag, set once expanded, stops interception so the children receive
 * touches again; collapse clears it. When hosted in BrowserActivity, expanding registers a back
 * handler that collapses the layout, and an optional OnScrollListener hears each move's total drag
 * and the release outcome.
 */
package com.bravonor.browser.white.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.bravonor.browser.imageloader.AnimationUtil;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.white.BrowserActivity;
import com.nineoldandroids.animation.ValueAnimator;

public class ScrollLinearLayout extends LinearLayout {
    private VelocityTracker velocityTracker;
    /**
     * Minimum upward speed, in pixels per second, for a release to count as a fling.
     */
    protected int minVelocity = 300;
    private OnScrollListener scrollListener;
    /**
     * downY is where the gesture began and lastY is the previous move, so each move yields both a
     * per-event delta and a running total. scrollLimit stays 0 until setScrollLimit is called, and
     * until then expand has no distance to travel.
     */
    private float downX = 0, downY = 0, lastY = 0, touchSlop = 0, maxFlingVelocity = 0, scrollLimit = 0;

    private boolean locked = false;
    private boolean collapsed = true;

    public ScrollLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public ScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    protected void trackVelocity(MotionEvent event) {
        // The tracker is obtained lazily and released at gesture end. Every touch handler calls
        // this first, which guarantees the tracker exists when onTouchEvent reads it on ACTION_UP.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    protected void releaseVelocityTracker() {
        if (null != velocityTracker) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void expand() {
        // The start offset is captured once, so each frame interpolates linearly from it to
        // scrollLimit by the animated value.
        final float startY = getScrollY(), endY = scrollLimit;
        AnimationUtil.animate(this, 200, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (int) (startY + (endY - startY) * (Float) animation.getAnimatedValue()));
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Locking here keeps onInterceptTouchEvent from grabbing further drags while the
                // layout is expanded.
                locked = true;
                collapsed = false;
                if (getContext() instanceof BrowserActivity) {
                    ((BrowserActivity) getContext()).onFragmentShown();
                    ((BrowserActivity) getContext()).pushBackHandler(new BrowserActivity.BackPressHandler() {
                        @Override
                        public boolean handleBack() {
                            collapse();
                            return true;
                        }
                    });
                }
            }
        });
    }

    public void collapse() {
        final float startY = getScrollY(), endY = 0;
        AnimationUtil.animate(this, 200, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (int) (startY + (endY - startY) * (Float) animation.getAnimatedValue()));
            }
        }, new Runnable() {
            @Override
            public void run() {
                locked = false;
                collapsed = true;
                if (getContext() instanceof BrowserActivity) {
                    ((BrowserActivity) getContext()).onFragmentShown();
                }
            }
        });
    }

    public float getScrollLimit() {
        return scrollLimit;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX(), y = ev.getY();
        trackVelocity(ev);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE:
                float ax = Math.abs(x - downX), ay = Math.abs(y - downY);
                if (locked) return false;
                // Intercepts only when the finger has moved vertically past touch slop and more
                // vertically than horizontally. With slop 16, moving 30 down and 10 across returns
                // true, while 30 across and 20 down does not.
                if (ay > touchSlop) return ay > ax;
                break;
        }
        return !locked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        trackVelocity(event);
        float y = event.getY();
        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            float delta = y - lastY, total = y - downY;
            BrowserLog.warn("on scroll changed --- >> " + delta + " " + total + " " + getScrollY());
            // Clamping acts on the offset left by the previous move, so one move can overshoot a
            // bound briefly before the next one corrects it and sets locked.
            if (getScrollY() < scrollLimit && getScrollY() > 0) {

            } else if (getScrollY() > scrollLimit) {
                scrollTo(0, (int) scrollLimit);
                locked = true;
            } else if (getScrollY() < 0) {
                scrollTo(0, 0);
                locked = false;
            }
            // A finger moving up gives a negative delta, which scrolls the content up toward
            // scrollLimit.
            scrollBy(0, -(int) delta);
            if (null != scrollListener) scrollListener.onScroll((int) total);
            lastY = y;
        }
        if (!locked) {
            if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                VelocityTracker tracker = velocityTracker;
                tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) tracker.getYVelocity();
                float total = y - downY;
                BrowserLog.warn("on scroll changed --- >>>   " + locked + " " + velocity + " " + total);
                // A fling needs an upward (negative) velocity above minVelocity and a total drag
                // past slop.
                if (velocity < 0 && Math.abs(velocity) > minVelocity && Math.abs(total) > touchSlop) result = true;
                // Otherwise distance decides. With scrollLimit 400, releasing after dragging up
                // 250 exceeds 200 and expands, while dragging up 150 collapses.
                if (result || (total < 0 && Math.abs(total) > scrollLimit / 2)) expand();
                else collapse();
                if (null != scrollListener) scrollListener.onRelease((int) total, result);
                releaseVelocityTracker();
            }
            result = super.onTouchEvent(event);
        }
        return result;
    }

    public void setLock(boolean lock) {
        locked = lock;
    }

    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setScrollLimit(float y) {
        scrollLimit = y;
    }

    public interface OnScrollListener {
        void onScroll(int delta);

        void onRelease(int delta, boolean isFling);
    }

}
