// Stand-in for the project: replaces ResideMenuItem of the (modified) ResideMenu library, which takes the app's Menu.
package com.special.ResideMenu;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import it.dortevio.mobile.lamiera.models.menu.Menu;

public class ResideMenuItem extends LinearLayout {

    public ResideMenuItem(Context context, String icon, String title, int textColor, Menu menu) {
        this(context, icon, 0, title, textColor, menu);
    }

    public ResideMenuItem(Context context, String icon, int resCode, String title, int textColor, Menu menu) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float dp = context.getResources().getDisplayMetrics().density;
        setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        ImageView imageView = new ImageView(context);
        addView(imageView, new LayoutParams((int) (32 * dp), (int) (32 * dp)));
        // small codes such as 1, 2, 3 are not resource ids
        if (resCode >= 0x7f000000) {
            imageView.setImageResource(resCode);
        } else if (icon != null && !icon.isEmpty()) {
            Ion.with(imageView).load(icon);
        }
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(textColor);
        textView.setPadding((int) (12 * dp), 0, 0, 0);
        addView(textView);
        setTag(menu);
    }
}
