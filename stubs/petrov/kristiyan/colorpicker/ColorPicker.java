// Stand-in for the kristiyanP ColorPicker dialog (not served): a grid of colour buttons; a tap reports the colour and closes it.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class ColorPicker {
    public interface OnFastChooseColorListener {
        void setOnFastChooseColorListener(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private OnFastChooseColorListener listener;
    private String title;
    private int defaultColor;
    private int[] colors = new int[0];
    private int columns = 5;
    private boolean round;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public void setOnFastChooseColorListener(OnFastChooseColorListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDefaultColorButton(int color) {
        defaultColor = color;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRoundColorButton(boolean round) {
        this.round = round;
    }

    public void show() {
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(columns);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(grid)
                .setOnCancelListener(d -> listener.onCancel()).create();
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.length; i++) {
            int position = i;
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shape.setColor(colors[i]);
            shape.setStroke(size / 12, colors[i] == defaultColor ? Color.DKGRAY : Color.LTGRAY);
            View button = new View(activity);
            button.setBackground(shape);
            button.setOnClickListener(v -> {
                dialog.dismiss();
                listener.setOnFastChooseColorListener(position, colors[position]);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = size;
            params.setMargins(size / 4, size / 4, size / 4, size / 4);
            grid.addView(button, params);
        }
        dialog.show();
    }
}
