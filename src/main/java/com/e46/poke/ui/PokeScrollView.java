/*
 * ScrollView that hides the soft keyboard whenever it sees a touch. It uses the activity given
 * through setCurrentActivity to find the focused view's window token, then returns the normal
 * interception result so scrolling behaves as in ScrollView.
 */
package com.e46.poke.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

public class PokeScrollView extends ScrollView {
    Activity currentActivity;

    public PokeScrollView(Context context) {
        super(context);
    }

    public PokeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PokeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before the first touch, because onInterceptTouchEvent uses currentActivity
     * without a null check.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    // This helps hiding the keyboard when the user scrolls.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs for every touch event the view intercepts, taps included, not just scroll gestures.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token to pass, so hiding is skipped.
        if (currentActivity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(currentActivity.getCurrentFocus().getWindowToken(), 0);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
