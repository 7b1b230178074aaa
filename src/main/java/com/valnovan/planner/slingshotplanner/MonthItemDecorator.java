package com.valnovan.planner.slingshotplanner;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the cells of a grid evenly: each column gives up an equal share of the spacing on its
 * sides, and every row below the first is set apart by the spacing.
 */
public class MonthItemDecorator extends RecyclerView.ItemDecoration {
    private int spacing;
    private int columns;

    public MonthItemDecorator(int spacing, int columns) {
        this.spacing = spacing;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect out_rect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % columns;

        out_rect.left = column * spacing / columns;
        out_rect.right = spacing - (column + 1) * spacing / columns;
        out_rect.top = (position >= columns) ? spacing : 0;
    }
}
