// Stand-in for the project: replaces the ResideMenu side-menu library (not served by any registry).
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final LinearLayout leftMenu;
    private final List<View> ignoredViews = new ArrayList<>();
    private float scaleValue = 0.5f;

    public ResideMenu(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
        ScrollView scrollView = new ScrollView(context);
        leftMenu = new LinearLayout(context);
        leftMenu.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(leftMenu);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** "#rrggbb" sets the colour; an image URL keeps the plain colour. */
    public void setBackground(String background) {
        if (background.startsWith("#")) {
            setBackgroundColor(Color.parseColor(background));
        }
    }

    public void attachToActivity(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScaleValue(float scaleValue) {
        // This stub stores the value but never reads it; ResideMenu uses it to scale the activity
        // view when the menu opens.
        this.scaleValue = scaleValue;
    }

    public void addIgnoredView(View v) {
        ignoredViews.add(v);
    }

    public void removeIgnoredView(View v) {
        ignoredViews.remove(v);
    }

    public void addMenuItem(ResideMenuItem item, int direction) {
        // Right-side items are dropped here, whereas ResideMenu builds a right menu too.
        if (direction == DIRECTION_LEFT) {
            leftMenu.addView(item);
        }
    }

    public void clearLeftMenu() {
        leftMenu.removeAllViews();
    }

    public void openMenu(int direction) {
        // This stub just shows a full-window overlay and ignores the direction; ResideMenu
        // animates the activity content aside.
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void closeMenu() {
        setVisibility(GONE);
    }
}
