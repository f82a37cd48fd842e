/*
 * Turns a view's attach, detach and visibility callbacks into resume() and pause() calls on the
 * subclass. The view resumes only when its window is visible and isShown() holds, which needs the
 * view and all its ancestors visible and attached. Calls can repeat: attaching and then a window
 * visibility change may each call resume, so subclasses must accept repeated resume or pause.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of the ad views. Calls resume() while the view is shown in a visible window and pause()
 * when it is hidden or detached.
 */
public abstract class BelvovikBaseView extends FrameLayout {
    protected String adZoneId;

    public BelvovikBaseView(Context context) {
        this(context, null);
    }

    public BelvovikBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelvovikBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdZoneId(String adZoneId) {
        this.adZoneId = adZoneId;
    }

    protected abstract void show();

    protected abstract void pause();

    protected abstract void resume();

    public void destroy() {
        // The base destroy only pauses.
        pause();
    }

    public abstract boolean isDestroyed();

    private void updateVisibility() {
        if (getWindowVisibility() == VISIBLE && isShown()) {
            resume();
        } else {
            pause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching pauses without checking visibility, since a detached view is never shown.
        pause();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateVisibility();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateVisibility();
    }
}
