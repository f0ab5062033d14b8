/*
 * Counts started activities through the lifecycle callbacks to tell listeners when the app enters
 * and leaves the foreground. foreground turns true on the first resume while it is false, and
 * false when a stop brings the started count to zero. Each change notifies every listener once, in
 * the order they were added.
 */
package it.dortevio.mobile.lamiera.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners when the app comes to the foreground (an activity resumes) and when it goes
 * to the background (no activity is started any more).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * One instance per Application; init with a different application replaces it.
     */
    private static Foreground instance;

    private final Application application;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean foreground;
    private int started;

    private Foreground(Application application) {
        this.application = application;
    }

    public static Foreground init(Application application) {
        // Registering only when a new instance is made keeps one application from counting each
        // activity twice.
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public Foreground addListener(Listener listener) {
        // Nothing stops duplicates, so a listener added twice is notified twice.
        listeners.add(listener);
        return this;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume while already in the foreground, such as switching between two activities,
        // notifies no one.
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // With A and B started (count 2), stopping A leaves 1 and sends nothing; stopping B
        // reaches 0 and sends onBecameBackground.
        if (--started == 0 && foreground) {
            foreground = false;
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
