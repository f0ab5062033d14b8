// Stand-in for the project: replaces the LoadToast library (not served by any registry).
// A small bar (progress + text) shown at the top of the activity's content.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadToast {

    private final Activity activity;
    private final LinearLayout view;
    private final TextView textView;
    private final ProgressBar progressBar;

    public LoadToast(Context context) {
        activity = (Activity) context;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        view.addView(progressBar, new LinearLayout.LayoutParams(4 * pad, 4 * pad));
        textView = new TextView(context);
        textView.setPadding(pad, 0, 0, 0);
        view.addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTranslationY(int pixels) {
        view.setTranslationY(pixels);
    }

    public LoadToast setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public void setProgressColor(int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (view.getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        view.bringToFront();
    }

    /**
     * This stub removes the bar at once, while the library first turns the spinner into a check
     * mark and then slides the toast away.
     */
    public void success() {
        hide();
    }

    /**
     * The bar is removed at once here, while the library first shows a cross.
     */
    public void error() {
        hide();
    }

    private void hide() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
