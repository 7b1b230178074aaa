/*
 * Stand-in for the colour picker library petrov.kristiyan.colorpicker, which no registry here
 * serves. It has only the members the app calls: a dialog with a grid of the given colours, where
 * a tap reports the cell's position and colour to the fast-choose listener.
 */
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.GridLayout;

/**
 * Shows colours from an array resource in a dialog grid of 48dp squares, columns wide; a tap
 * passes the square's index and colour to the fast-choose listener, if one is set, and the dialog
 * stays open until dismissDialog.
 */
public class ColorPicker {

    public interface OnFastChooseColorListener {
        void setOnFastChooseColorListener(int position, int color);
    }

    private final Activity activity;
    private int[] colors = new int[0];
    private int columns = 5;
    private OnFastChooseColorListener listener;
    private AlertDialog dialog;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setColors(int array_resource) {
        TypedArray typed = activity.getResources().obtainTypedArray(array_resource);
        colors = new int[typed.length()];
        for (int i = 0; i < colors.length; i++)
            colors[i] = typed.getColor(i, 0);
        typed.recycle();
        return this;
    }

    public ColorPicker setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColorPicker setFastChooser(OnFastChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(columns);
        int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.length; i++) {
            final int position = i;
            View cell = new View(activity);
            cell.setBackgroundColor(colors[i]);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            cell.setLayoutParams(params);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.setOnFastChooseColorListener(position, colors[position]);
                }
            });
            grid.addView(cell);
        }
        dialog = new AlertDialog.Builder(activity).setView(grid).create();
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }
}
