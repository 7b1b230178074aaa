/*
 * Slides a floating action button down out of view with an accelerating animation, and back to its
 * laid-out position with a decelerating one.
 */
package com.valnovan.planner.slingshotplanner;

import android.support.design.widget.FloatingActionButton;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class FloatingUtils {

    public static void hide(FloatingActionButton floating_button) {
        // Calculate a scroll translation equal in size to the floating view bottom margin + floating view height
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) floating_button.getLayoutParams();
        int margin = lp.bottomMargin;
        // The offset is the height plus the bottom margin, so for example a 56 px button with a 16
        // px margin moves 72 px down; the cast needs a RelativeLayout parent.
        floating_button.animate().translationY(0 + floating_button.getHeight() + margin).setInterpolator(new AccelerateInterpolator(2)).start();
    }

    public static void show(FloatingActionButton floating_button) {
        // Translating back to 0 returns the button to its layout position, undoing hide.
        floating_button.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }
}
