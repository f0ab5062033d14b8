/*
 * Covers the CommonMethods helpers one at a time: typed preference access, connectivity, exception
 * handling with a toast, image downscaling into the cache, timestamp formatting, the visit-removal
 * call, toolbar colouring and locale detection. Tests that change process-wide state, the default
 * time zone or the default locale, put it back in a finally block. The visit test creates its data
 * through the login and send helpers of DataRulesTest, then counts remove calls in the request
 * log.
 */
package it.dortevio.mobile.lamiera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.android.volley.Request;
import com.koushikdutta.async.http.filter.PrematureDataEndException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.models.visit.Visit;

public class CommonMethodsTest extends AppTestCase {

    @Test
    public void defaultsKeepEachTypeAndMissingKeysGiveTheirFallbacks() {
        Context c = app();
        CommonMethods.writeToDefaults(c, "s", "testo");
        CommonMethods.writeToDefaults(c, "i", 7);
        CommonMethods.writeToDefaults(c, "b", true);
        assertEquals("testo", CommonMethods.getStringFromDefaults(c, "s"));
        assertEquals(7, CommonMethods.getIntFromDefaults(c, "i"));
        assertTrue(CommonMethods.getBooleanFromDefaults(c, "b"));
        assertNull(CommonMethods.getStringFromDefaults(c, "none"));
        // A missing int gives -1, not 0; a missing string gives null and a missing boolean gives
        // false.
        assertEquals(-1, CommonMethods.getIntFromDefaults(c, "none"));
        assertFalse(CommonMethods.getBooleanFromDefaults(c, "none"));
        // With a null context the write is skipped and the read gives null without throwing, and
        // the stored value under "s" is unchanged.
        CommonMethods.writeToDefaults(null, "s", "altro");
        assertNull(CommonMethods.getStringFromDefaults(null, "s"));
        assertEquals("testo", CommonMethods.getStringFromDefaults(c, "s"));
    }

    @Test
    public void connectivityNeedsAConnectedNetwork() {
        assertTrue(CommonMethods.isConnectingToInternet(app()));
        setOnline(false);
        assertFalse(CommonMethods.isConnectingToInternet(app()));
        // Adds a wifi network reported as DISCONNECTED; its presence alone must not count as being
        // connected.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(ShadowNetwork.newInstance(5),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(CommonMethods.isConnectingToInternet(app()));
    }

    @Test
    public void checkExceptionPassesOnlyNoException() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Exception> errors = Arrays.asList(new UnknownHostException("h"), new TimeoutException("t"), new IOException("x"),
                new PrematureDataEndException("p"));
        // No exception passes, both with the application context and with an activity.
        assertTrue(CommonMethods.checkException(app(), null));
        assertTrue(CommonMethods.checkException(activity, null));
        for (Exception e : errors) {
            assertFalse(e.toString(), CommonMethods.checkException(app(), e));
            // With the application context or a null activity each failure returns false, and the
            // count checked after this loop shows no toast.
            assertFalse(e.toString(), CommonMethods.checkException((Activity) null, e));
        }
        assertEquals(0, ShadowToast.shownToastCount());
        for (Exception e : errors) {
            // With a real activity, the four failures together are expected to raise exactly one
            // toast, with the text checked below.
            assertFalse(e.toString(), CommonMethods.checkException(activity, e));
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Data download failed", ShadowToast.getTextOfLatestToast());
    }

    private static String image(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red fill lets the scaled image's colour be checked despite resampling.
        bitmap.eraseColor(Color.RED);
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void decodeFileScalesALargeImageIntoTheCache() throws IOException {
        // An 800x400 image bounded by 300x300 scales by 300/800 = 0.375, giving 300x150 with the
        // aspect kept, saved in the cache as the name plus ".png".
        String path = CommonMethods.decodeFile(app(), image("big.png", 800, 400), 300, 300, "avatar");
        assertEquals(new File(StorageUtils.getCacheDirectory(app()), "avatar.png").getAbsolutePath(), path);
        Bitmap scaled = BitmapFactory.decodeFile(path);
        assertEquals(Arrays.asList(300, 150), Arrays.asList(scaled.getWidth(), scaled.getHeight()));
        int pixel = scaled.getPixel(150, 75);
        // The centre pixel must still read as red, with tolerance for resampling.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60);

        String small = image("small.png", 200, 100);
        // A 200x100 image already fits the bounds, so the original path comes back and no cache
        // copy is written.
        assertEquals(small, CommonMethods.decodeFile(app(), small, 300, 300, "small"));
        assertFalse(new File(StorageUtils.getCacheDirectory(app()), "small.png").exists());
        // A file that does not exist also returns its input path unchanged.
        assertEquals("/none.png", CommonMethods.decodeFile(app(), "/none.png", 300, 300, "none"));
    }

    @Test
    public void timestampToDateReadsSeconds() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to UTC so the formatted string is fixed; the value is read as
        // seconds, not milliseconds.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("06/08/2017 21:39", CommonMethods.timestampToDate("1502055575", "dd/MM/yyyy HH:mm"));
            // An empty timestamp fails number parsing.
            assertThrows(NumberFormatException.class, () -> CommonMethods.timestampToDate("", "dd/MM/yyyy"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static int removes() throws IOException {
        // Counts entries in the request log; the send at the end of the test posts to the same
        // path, so the count is checked before that call.
        return Collections.frequency(requests(), "POST /private/visit/remove");
    }

    @Test
    public void removeVisitSendsTheIdOnlyWithATokenOnline() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String token = DataRulesTest.login();
        // Adds two visits under the login token so the server returns their ids.
        List<?> added = (List<?>) DataRulesTest.send(Request.Method.POST, "/private/visit/add", Visit.class,
                "{\"myVisitList\":[{\"appid\":\"a1\"},{\"appid\":\"a2\"}]}", "Token " + token);
        int id1 = ((Visit) added.get(0)).getId(), id2 = ((Visit) added.get(1)).getId();

        // No authctoken is stored yet, so no remove call is expected.
        CommonMethods.removeVisit(activity, id1);
        idle(300);
        assertEquals(0, removes());

        // The token is stored wrapped in double quotes, and the call is then expected to go out.
        CommonMethods.writeToDefaults(app(), "authctoken", "\"" + token + "\"");
        CommonMethods.removeVisit(activity, id1);
        waitFor("the remove call", () -> requested("POST /private/visit/remove"));
        // Offline, the second removal must not be sent, so the count stays at 1.
        setOnline(false);
        CommonMethods.removeVisit(activity, id2);
        idle(300);
        assertEquals(1, removes());
        // Posting an empty removal list returns the visits that remain: only id2, which shows that
        // the first removal reached the server and the second never did.
        List<?> left = (List<?>) DataRulesTest.send(Request.Method.POST, "/private/visit/remove", Visit.class,
                "{\"idlisttoremove\":[]}", "Token " + token);
        assertEquals(1, left.size());
        assertEquals(id2, (int) ((Visit) left.get(0)).getId());
    }

    @Test
    public void toolbarTakesTheConfiguredColoursAndLanguageFollowsTheLocale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Toolbar toolbar = new Toolbar(activity);
        TextView title = new TextView(activity);
        // With both colour keys null the toolbar falls back to a white background and black title
        // text.
        CommonMethods.writeToDefaults(activity, "header_background", (String) null);
        CommonMethods.writeToDefaults(activity, "header_text", (String) null);
        CommonMethods.toolbarBackground(activity, toolbar, title);
        assertEquals(Color.WHITE, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(Color.BLACK, title.getCurrentTextColor());
        CommonMethods.writeToDefaults(activity, "header_background", "#112233");
        CommonMethods.writeToDefaults(activity, "header_text", "#445566");
        CommonMethods.toolbarBackground(activity, toolbar, title);
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(Color.parseColor("#445566"), title.getCurrentTextColor());

        // isItalian follows the default Locale, which is saved here and restored afterwards.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ITALY);
            assertTrue(CommonMethods.isItalian(activity));
            Locale.setDefault(Locale.UK);
            assertFalse(CommonMethods.isItalian(activity));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
