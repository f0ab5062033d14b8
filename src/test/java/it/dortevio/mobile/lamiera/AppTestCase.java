/*
 * Shared base for Robolectric tests that drive the real app against a stub HTTP server, whose base
 * URL is read from the "lamiera.url" system property. launchHome opens HomeActivity, waitFor and
 * idle pump the main looper, clickMenu taps side-menu entries, and texts and collect read what is
 * on screen. requests and service inspect the stub's state. Waiting means pumping the main looper
 * in short rounds, because Volley delivers replies there.
 */
package it.dortevio.mobile.lamiera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.special.ResideMenu.ResideMenuItem;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.view.HomeActivity;

/**
 * Base of the tests: the app as Robolectric starts it (App, then the activities) against the stub
 * server that StubServerListener started; the server's state is seeded again after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void resetStubServer() throws IOException {
        // Runs after every test, whether it passed or failed. A null body sends the POST with no
        // output stream.
        stub("POST", "/admin/reset", null);
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Deadline of 20000 ms. Each idle(20) round pumps the looper for about 20 ms, so the
        // condition is checked roughly that often.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends both the loop and the test.
                fail("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** Runs the main looper for the given time. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while pumps the looper at least once, even for 0 ms. The 10 ms sleeps give
        // background threads, such as network replies, time to post work to the looper.
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** A request to the stub server; returns the reply body. */
    protected static String stub(String method, String path, String body) throws IOException {
        // The path is appended directly to the base URL, so it must start with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("lamiera.url") + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes of 400 and above the error stream is read, so error replies return their body
        // instead of throwing. A null stream gives an empty string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            // InputStream.transferTo requires Java 9 or later.
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The requests the stub server handled since the last reset ("SRV/op" or "METHOD /path"). */
    protected static List<String> requests() throws IOException {
        List<String> list = new ArrayList<>();
        // The reply must be a JSON array of strings. getAsString fails on any other kind of
        // element.
        for (JsonElement e : JsonParser.parseString(stub("GET", "/admin/requests", null)).getAsJsonArray()) {
            list.add(e.getAsString());
        }
        return list;
    }

    protected static boolean requested(String request) {
        try {
            // The checked IOException is wrapped so this method can serve as a waitFor condition,
            // since BooleanSupplier cannot throw checked exceptions.
            return requests().contains(request);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A JSON reply of the stub server's /json service srv/op with the given header. */
    protected static JsonElement service(String srv, String op, String header) throws IOException {
        // header is inserted as raw JSON and must be a valid JSON value such as an object. srv and
        // op are inserted inside quotes without escaping.
        return JsonParser.parseString(stub("POST", "/json",
                "{\"req\":{\"dom\":\"FVME\",\"app\":\"fieraVME\",\"srv\":\"" + srv + "\",\"op\":\"" + op + "\",\"header\":" + header + "}}"));
    }

    protected static void setOnline(boolean online) {
        // Only the offline case changes anything. Passing true leaves the current connectivity
        // state as it is.
        if (!online) {
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        }
    }

    /** HomeActivity as a user opens it, once its menu and first screen have loaded. */
    protected static HomeActivity launchHome() {
        // setup takes the activity through create, start and resume. The wait then covers the menu
        // and the first fragment, which load asynchronously.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the first screen", () -> current(activity) != null && !menuItems(activity).isEmpty());
        return activity;
    }

    protected static Fragment current(HomeActivity activity) {
        // Returns null until a fragment has been placed in content_frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static List<ResideMenuItem> menuItems(HomeActivity activity) {
        List<ResideMenuItem> items = new ArrayList<>();
        // Searches from the decor view, so menu items anywhere in the window are found.
        collect(activity.getWindow().getDecorView(), ResideMenuItem.class, items);
        return items;
    }

    /** Taps the side-menu entry with this calltoaction. */
    protected static void clickMenu(HomeActivity activity, String calltoaction) {
        for (ResideMenuItem item : menuItems(activity)) {
            // Every menu item's tag must be a Menu, otherwise the cast throws ClassCastException.
            // The first matching entry is clicked.
            if (calltoaction.equals(((Menu) item.getTag()).getCalltoaction())) {
                item.performClick();
                // Pumps the looper for 100 ms so the work posted by the tap runs before the method
                // returns.
                idle(100);
                return;
            }
        }
        fail("no menu entry " + calltoaction);
    }

    /** The texts shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView textView : views) {
            // A TextView is included when it is shown or when its own visibility is VISIBLE. Texts
            // inside a hidden or detached parent still count if they are VISIBLE themselves.
            if (textView.isShown() || textView.getVisibility() == View.VISIBLE) {
                texts.add(textView.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Depth-first walk that visits a parent before its children, in child order. texts returns its
     * strings in this order.
     */
    protected static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
