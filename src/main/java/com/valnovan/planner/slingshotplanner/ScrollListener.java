/*
 * Hides a floating action button once the user has scrolled down more than 25 pixels, and shows it
 * again after more than 25 pixels of upward scrolling. Only movement toward the next toggle is
 * accumulated, and the count resets at each toggle. The button is also brought to the front so
 * list items do not cover it.
 */
package com.valnovan.planner.slingshotplanner;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;

public class ScrollListener extends RecyclerView.OnScrollListener
{
    private int distance_scrolled = 0;
    private static final int SCROLL_THRESHOLD = 25;
    private boolean button_visible = true; // Is button visible?
    private FloatingActionButton floating_button = null;

    public ScrollListener(FloatingActionButton fb)
    {
        floating_button = fb;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        super.onScrollStateChanged(recyclerView, newState);
        // Each change of scroll state raises the button above the list's children.
        floating_button.bringToFront();
    }

    @Override
    public void onScrolled(RecyclerView recycle_view, int dx, int dy)
    {
        super.onScrolled(recycle_view, dx, dy);
        // Hide the button after scrolling down past the threshold, show it again after scrolling up past it.
        if (SCROLL_THRESHOLD < distance_scrolled && button_visible)
        {
            FloatingUtils.hide(floating_button);
            button_visible = false;
            distance_scrolled = 0;
        }
        else if (-SCROLL_THRESHOLD > distance_scrolled && !button_visible)
        {
            FloatingUtils.show(floating_button);
            button_visible = true;
            distance_scrolled = 0;
            floating_button.bringToFront();
        }
        // Accumulation happens after the threshold check, so the toggle fires on the callback
        // after the threshold is crossed. For example, with the button visible, dy of 10, 10 and
        // 10 reaches 30. The fourth callback then hides the button and resets the count to 0.
        // Scrolling in the opposite direction is ignored and does not reduce the count.
        if ((dy > 0 && button_visible) || (dy < 0 && !button_visible))
            distance_scrolled += dy;
    }
}
