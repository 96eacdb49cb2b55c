// Stand-in for com.chauthai.swipereveallayout:swipe-reveal-layout's SwipeRevealLayout (not served
// to this build). As in the library, the first child is the view behind (the actions) and the
// second the main view on top; open() slides the main view aside to reveal the first child, a
// swipe towards the start opens it, a swipe back or close() covers it again.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    private boolean opened;
    private float downX;

    public SwipeRevealLayout(Context context) {
        super(context);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void open(boolean animation) {
        opened = true;
        slideMainView(animation);
    }

    public void close(boolean animation) {
        opened = false;
        slideMainView(animation);
    }

    public boolean isOpened() {
        return opened;
    }

    private void slideMainView(boolean animation) {
        if (getChildCount() < 2) {
            return;
        }
        View mainView = getChildAt(1);
        float translation = opened ? -getChildAt(0).getWidth() : 0f;
        if (animation) {
            mainView.animate().translationX(translation).start();
        } else {
            mainView.setTranslationX(translation);
        }
    }

    /**
     * Takes over a horizontal drag longer than the touch slop; the direction picks open or close.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float distance = event.getX() - downX;
                if (Math.abs(distance) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    if (distance < 0) {
                        open(true);
                    } else {
                        close(true);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
