// Stand-in for the project: replaces TypekitContextWrapper of the Typekit font library (not served by any registry).
// Its LayoutInflater sets the registered typeface on every inflated TextView, by the view's text style.
// Factories (AppCompat's) stay untouched: the typeface is applied after inflation.
package com.tsengvn.typekit;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

public class TypekitContextWrapper extends ContextWrapper {

    private LayoutInflater inflater;

    private TypekitContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new TypekitContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new TypekitInflater(LayoutInflater.from(getBaseContext()), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    private static class TypekitInflater extends LayoutInflater {

        TypekitInflater(LayoutInflater original, Context newContext) {
            super(original, newContext);
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            return new TypekitInflater(this, newContext);
        }

        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            // same lookup as the platform inflater for unqualified tags
            for (String prefix : new String[] {"android.widget.", "android.webkit.", "android.app."}) {
                try {
                    View view = createView(name, prefix, attrs);
                    if (view != null) {
                        return view;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next prefix
                }
            }
            return super.onCreateView(name, attrs);
        }

        @Override
        public View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot) {
            int before = root != null && attachToRoot ? root.getChildCount() : 0;
            View result = super.inflate(parser, root, attachToRoot);
            if (result == root && root != null) {
                for (int i = before; i < root.getChildCount(); i++) {
                    apply(root.getChildAt(i));
                }
            } else {
                apply(result);
            }
            return result;
        }

        private static void apply(View view) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                Typeface current = textView.getTypeface();
                Typeface typeface = Typekit.getInstance().get(current == null ? Typeface.NORMAL : current.getStyle());
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    apply(group.getChildAt(i));
                }
            }
        }
    }
}
