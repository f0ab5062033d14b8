/*
 * Runs the stub server and one Robolectric test, passing the server URL and an optional menu
 * action to the test through system properties. JUnitCore creates StartApp itself, so system
 * properties are how main's values reach start(). The test builds HomeActivity and advances the
 * main looper in real time until the side menu and a first screen appear. If an action was given,
 * it clicks the matching side-menu item, then prints the action bar title, the menu entries and
 * the visible texts of the current screen before drawing the decor view to a PNG. The looper and
 * view-walking helpers serve both the waiting and the printing.
 */
package it.dortevio.mobile.lamiera.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenuItem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import stubserver.StubServer;

/**
 * The start: runs the stub server on loopback and the app under Robolectric (its host here), as a
 * user would open it: App, then HomeActivity. It prints what the screen shows and writes a PNG
 * screenshot under target/. An optional argument is a side-menu calltoaction to open first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        // The second argument is the port, and 0 is passed when it is absent; a non-numeric value
        // throws NumberFormatException before anything starts.
        StubServer server = StubServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.setProperty("lamiera.url", server.url());
        // An empty string means "open no menu item"; start() tests it with isEmpty.
        System.setProperty("start.action", args.length > 0 ? args[0] : "");
        System.out.println("Stub server: " + server.url());
        // JUnitCore catches the test's exceptions and reports them as failures, so main always
        // goes on to stop the server and exit.
        List<Failure> failures = JUnitCore.runClasses(StartApp.class).getFailures();
        for (Failure failure : failures) {
            System.out.println(failure.getTrace());
        }
        // The server is stopped before exiting, and the exit code is 0 only when the failure list
        // is empty.
        server.stop();
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume before loaded() begins
        // pumping the looper.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        loaded(activity);
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            System.out.println("Opening " + action);
            // Every item whose tag's calltoaction equals the action is clicked, so two matching
            // items are both clicked and no match clicks nothing; each item's tag is cast to Menu.
            for (ResideMenuItem item : menuItems(activity.getWindow().getDecorView(), new ArrayList<ResideMenuItem>())) {
                if (action.equals(((Menu) item.getTag()).getCalltoaction())) {
                    item.performClick();
                }
            }
            // Five seconds of looper time let the screen opened by the click load before anything
            // is printed.
            run(5000);
        }
        ActionBar actionBar = activity.getSupportActionBar();
        // bar is null when there is no support action bar or it has no custom view, and then an
        // empty title is printed.
        View bar = actionBar == null ? null : actionBar.getCustomView();
        System.out.println("Action bar: " + (bar == null ? "" : ((TextView) bar.findViewById(R.id.textViewTitle)).getText()));
        System.out.println("Side menu:");
        for (ResideMenuItem item : menuItems(activity.getWindow().getDecorView(), new ArrayList<ResideMenuItem>())) {
            Menu menu = (Menu) item.getTag();
            System.out.println("  " + menu.getLabel() + " / " + menu.getLabelAlt() + " [" + menu.getCalltoaction() + "]");
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("Screen: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        if (fragment != null && fragment.getView() != null) {
            printTexts(fragment.getView(), "  ");
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out at this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // a first frame starts the drawables' fade-in, which has run its course by the second
        root.draw(new Canvas(bitmap));
        run(1000);
        root.draw(new Canvas(bitmap));
        // With action "news" this gives target/screenshot-news.png; the target directory must
        // already exist or FileOutputStream throws.
        File file = new File("target", "screenshot" + (action.isEmpty() ? "" : "-" + action) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    // runs the main looper until the side menu and a first screen are there, then a little longer
    private static void loaded(HomeActivity activity) throws InterruptedException {
        // The 30-second cap ends the wait even if the screen or menu never appears, and the test
        // then reports whatever is showing.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) == null
                || menuItems(activity.getWindow().getDecorView(), new ArrayList<ResideMenuItem>()).isEmpty())) {
            run(100);
        }
        // The extra three seconds let work queued after the first screen, such as image loads,
        // settle before printing.
        run(3000);
    }

    /**
     * Each pass idles 50 ms of looper time and sleeps 50 ms, so run(1000) makes about 20 passes
     * and keeps the looper clock near the wall clock.
     */
    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // the clock moves with real time, so delayed work and animations (image fades) run
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Walks the tree depth-first and adds items in drawing order without descending into a
     * ResideMenuItem; it fills and returns the same list it was given.
     */
    private static List<ResideMenuItem> menuItems(View view, List<ResideMenuItem> found) {
        if (view instanceof ResideMenuItem) {
            found.add((ResideMenuItem) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                menuItems(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * A view that is not VISIBLE (INVISIBLE or GONE) hides its whole subtree. A TextView with
     * empty text prints nothing. The indent never grows, so the output is a flat list.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
