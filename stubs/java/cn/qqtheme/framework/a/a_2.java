// Stand-in for the single-item picker of the WheelPicker library (cn.qqtheme.framework, not
// served by any registry), under the names the app's code calls: a dialog at the bottom of the
// screen with a cancel and a confirm button over a WheelView of the items (each shown by its
// toString()). Confirming tells the a_3 listener the chosen index and item.
//   a(T) preselects an item, a(String) preselects the item shown with that text, a(a_3) sets the
//   listener, a(WheelView.a_2) the divider; b(int) text size (sp); c(int) colour of the selected
//   text, d(int) colour of the other texts; e(int) colour of the line under the buttons;
//   j() shows the picker; n() is the cancel button, o() the confirm button.
package cn.qqtheme.framework.a;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qqtheme.framework.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class a_2<T> {

    /** Told the picked index and item when the picker is confirmed. */
    public abstract static class a_3<T> {
        public abstract void a(int index, T item);
    }

    private final Activity activity;
    private final List<T> items;
    private final WheelView wheel;
    private final TextView cancelButton;
    private final TextView submitButton;
    private final View topLine;
    private a_3<T> listener;
    private Dialog dialog;
    private int selectedColor = Color.BLACK;
    private int otherColor = Color.GRAY;

    public a_2(Activity activity, List<T> items) {
        this.activity = activity;
        this.items = items == null ? new ArrayList<T>() : items;
        List<String> texts = new ArrayList<>();
        for (T item : this.items) {
            texts.add(String.valueOf(item));
        }
        wheel = new WheelView(activity);
        wheel.setItems(texts);
        wheel.setUseWeight(true);
        wheel.setCycleDisable(true);
        wheel.setVisibleItemCount(5);
        cancelButton = button("取消");
        submitButton = button("确定");
        topLine = new View(activity);
        topLine.setBackgroundColor(Color.LTGRAY);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                int index = wheel.getSelectedIndex();
                if (listener != null && index >= 0 && index < a_2.this.items.size()) {
                    listener.a(index, a_2.this.items.get(index));
                }
            }
        });
    }

    private TextView button(String text) {
        TextView b = new TextView(activity);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(Color.BLACK);
        b.setGravity(Gravity.CENTER);
        int pad = dp(12);
        b.setPadding(pad, pad, pad, pad);
        return b;
    }

    private int dp(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public void a(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            wheel.setSelectedIndex(index);
        }
    }

    public void a(String shownText) {
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i)).equals(shownText)) {
                wheel.setSelectedIndex(i);
                return;
            }
        }
    }

    public void a(a_3<T> listener) {
        this.listener = listener;
    }

    public void a(WheelView.a_2 divider) {
        wheel.setDividerConfig(divider);
    }

    public void b(int textSizeSp) {
        wheel.setTextSize(textSizeSp);
    }

    public void c(int color) {
        selectedColor = color;
        wheel.setTextColor(selectedColor, otherColor);
    }

    public void d(int color) {
        otherColor = color;
        wheel.setTextColor(selectedColor, otherColor);
    }

    public void e(int color) {
        topLine.setBackgroundColor(color);
    }

    public View n() {
        return cancelButton;
    }

    public TextView o() {
        return submitButton;
    }

    public void j() {
        if (dialog == null) {
            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.addView(cancelButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            bar.addView(submitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2)));
            root.addView(wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
