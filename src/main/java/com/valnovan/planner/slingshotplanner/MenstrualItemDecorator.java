package com.valnovan.planner.slingshotplanner;

/**
 * The menstrual calendar's grid is spaced the same way as the month grid.
 */
public class MenstrualItemDecorator extends MonthItemDecorator {

    public MenstrualItemDecorator(int spacing, int columns) {
        super(spacing, columns);
    }
}
