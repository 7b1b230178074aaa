package com.valnovan.planner.slingshotplanner;

import android.content.Context;

public class LayoutUtils {

    // Converts density-independent pixels to whole screen pixels for the context's display.
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
