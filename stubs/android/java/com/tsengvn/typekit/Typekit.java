// Stand-in for the project: replaces the Typekit font library (not served by any registry).
package com.tsengvn.typekit;

import android.content.Context;
import android.graphics.Typeface;

public class Typekit {

    private static final Typekit INSTANCE = new Typekit();

    // indexed by Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC), then custom1, custom2
    private final Typeface[] faces = new Typeface[6];

    public static Typekit getInstance() {
        return INSTANCE;
    }

    public static Typeface createFromAsset(Context context, String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    private Typekit add(int index, Typeface typeface) {
        faces[index] = typeface;
        return this;
    }

    public Typekit addNormal(Typeface typeface) {
        return add(Typeface.NORMAL, typeface);
    }

    public Typekit addBold(Typeface typeface) {
        return add(Typeface.BOLD, typeface);
    }

    public Typekit addItalic(Typeface typeface) {
        return add(Typeface.ITALIC, typeface);
    }

    public Typekit addBoldItalic(Typeface typeface) {
        return add(Typeface.BOLD_ITALIC, typeface);
    }

    /**
     * Unused in this stub, which picks faces by text style only; the library applies custom faces
     * to views whose layout asks for them.
     */
    public Typekit addCustom1(Typeface typeface) {
        return add(4, typeface);
    }

    public Typekit addCustom2(Typeface typeface) {
        return add(5, typeface);
    }

    Typeface get(int style) {
        return faces[style];
    }
}
