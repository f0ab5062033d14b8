/*
 * Checks the exhibitor screens against the test server. The first start fetches categories and
 * exhibitors and caches them, and later starts download again only after the server's content
 * changes. The tests also cover category drill-down, the details screen's visit, note, photo and
 * ticket actions, brand colours from the server configuration, and the extra appointment offered
 * when a QR code is stored. rows and titles read list rows through the adapter, and tap walks a
 * path of titles.
 */
package it.dortevio.mobile.lamiera.view.exhibitor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseCommon;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.matchmaking.QRCodeScannerFragment;

public class ExhibitorsTest extends AppTestCase {

    /** The rows of the screen's list, as its adapter builds them: the texts of each row. */
    public static List<List<String>> rows(Fragment fragment) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        List<List<String>> rows = new ArrayList<>();
        // When the adapter is not yet set, the list counts as empty rather than failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    public static List<String> titles(Fragment fragment) {
        List<String> titles = new ArrayList<>();
        for (List<String> row : rows(fragment)) {
            // The first text in a row is taken as its title.
            titles.add(row.get(0));
        }
        return titles;
    }

    static void tap(HomeActivity home, String... titles) {
        for (String title : titles) {
            // The list is looked up again on each step, because every tap may replace the shown
            // fragment.
            ListView list = (ListView) current(home).getView().findViewById(R.id.listView);
            int i = titles(current(home)).indexOf(title);
            if (i < 0) {
                fail("no row " + title + " in " + titles(current(home)));
            }
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            idle(100);
        }
    }

    static HomeActivity homeWithCategories() {
        HomeActivity home = launchHome();
        // Waits for the four top categories and for the exhibitor update time, which is set only
        // once the exhibitors are stored.
        waitFor("the categories", () -> current(home) instanceof ExhibitorsFragment && titles(current(home)).size() == 4);
        waitFor("the exhibitors", () -> CommonMethods.getStringFromDefaults(home, "exhibitor_time_update") != null);
        return home;
    }

    /** A configuration value as the server gives it. */
    private static String configured(String key) throws IOException {
        // Searches the configurations array for the key and fails the test if it is missing.
        for (JsonElement e : service("SETUP", "getConfiguration", "{}").getAsJsonObject().getAsJsonObject("res")
                .getAsJsonObject("header").getAsJsonObject("body").getAsJsonArray("configurations")) {
            if (e.getAsJsonObject().get("key").getAsString().equals(key)) {
                return e.getAsJsonObject().get("value").getAsString();
            }
        }
        throw new AssertionError("no configuration " + key);
    }

    private static List<String> column(Cursor cursor) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        // Sorting makes the comparison independent of the order the provider returns rows in.
        Collections.sort(values);
        return values;
    }

    @Test
    public void firstStartFetchesCategoriesAndExhibitorsAndListsThem() throws IOException {
        HomeActivity home = homeWithCategories();
        // The first start asks for the cache timestamps, then downloads both content files.
        assertTrue(requests().containsAll(asList("CACHE/getCacheContentTimestamp", "GET /content/categorie.json",
                "GET /content/espositori.json")));
        assertEquals(asList("Machines", "Materials", "Services", "Software"), titles(current(home)));
        tap(home, "Materials");
        assertEquals(asList("Aluminium", "Stainless steel"), titles(current(home)));
        tap(home, "Aluminium");
        // Each row shows the exhibitor's name and then its hall and stand.
        assertEquals(asList(asList("Inox Italia Spa", "Hall P1, stand A03"), asList("Alu Forniture Srl", "Hall P2, stand B01")),
                rows(current(home)));
        tap(home, "Alu Forniture Srl");
        assertTrue(current(home) instanceof ExhibitorDetailsFragment);
        assertTrue(texts(current(home).getView()).contains("Alu Forniture Srl"));

        // Exhibitors can also be looked up by id, and by stand as with B02.
        assertEquals("Inox Italia Spa", DatabaseCommon.getExibitor(home, "X3").getDescrizione());
        assertEquals("A01", home.getExhibitor("X1").getCodiceStand());
        assertEquals("X5", home.getExhibitorByStand("B02").getId());
        assertEquals(5, home.getExhibitors().size());
        assertEquals(asList("M1", "M2"), column(home.getContentResolver().query(DBBaseColumns.Marchi.CONTENT_URI,
                new String[]{"id"}, "ex_id = ?", new String[]{"X1"}, null)));
        assertEquals(asList("D11"), column(home.getContentResolver().query(DBBaseColumns.Document.CONTENT_URI,
                new String[]{"id"}, "ex_id = ?", new String[]{"X1"}, null)));
    }

    @Test
    public void italianLabelsInTheServersOrder() {
        CommonMethods.writeToDefaults(app(), "language", "it");
        HomeActivity home = homeWithCategories();
        // In Italian the top level comes in the server's order, with Software before Servizi, not
        // in alphabetical order.
        assertEquals(asList("Macchine", "Materiali", "Software", "Servizi"), titles(current(home)));
        tap(home, "Materiali");
        assertEquals(asList("Acciaio inox", "Alluminio"), titles(current(home)));
    }

    @Test
    public void laterStartsKeepTheCachedContentUntilTheServersIsNewer() throws IOException {
        homeWithCategories();
        // A second start with unchanged server content downloads neither file again.
        String time = CommonMethods.getStringFromDefaults(homeWithCategories(), "exhibitor_time_update");
        assertEquals(1, Collections.frequency(requests(), "GET /content/categorie.json"));
        assertEquals(1, Collections.frequency(requests(), "GET /content/espositori.json"));
        // After the touch, a new start downloads the exhibitors again and stores a new update
        // time. The exhibitor count and X1's brands stay the same, so the download replaces the
        // rows rather than duplicating them.
        stub("POST", "/admin/touch?key=espositori", null);
        HomeActivity home = launchHome();
        waitFor("the new exhibitors", () -> !time.equals(CommonMethods.getStringFromDefaults(home, "exhibitor_time_update")));
        assertEquals(2, Collections.frequency(requests(), "GET /content/espositori.json"));
        assertEquals(5, home.getExhibitors().size());
        assertEquals(asList("M1", "M2"), column(home.getContentResolver().query(DBBaseColumns.Marchi.CONTENT_URI,
                new String[]{"id"}, "ex_id = ?", new String[]{"X1"}, null)));
    }

    @Test
    public void detailsShowTheExhibitorAndStoreVisitItems() {
        HomeActivity home = homeWithCategories();
        tap(home, "Software", "CAD/CAM", "Laser Tech Spa");
        View view = current(home).getView();
        assertTrue(texts(view).containsAll(asList("Laser Tech Spa", "Hall P1, stand A01", "+39 02 1234501",
                "info@lasertech.example.com", "www.lasertech.example.com")));
        // With no QR code stored, the extra appointment button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.buttonExtra).getVisibility());

        view.findViewById(R.id.buttonAddVisit).performClick();
        Exibitor saved = DatabaseManager.getInstance().getAllExibitor().get(0);
        assertEquals("X1", saved.getId());
        assertEquals(0, saved.getSync());

        ShadowActivity shadow = shadowOf(home);
        view.findViewById(R.id.buttonNote).performClick();
        Intent note = shadow.getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("X1", ((Exibitor) note.getParcelableExtra("exibitor")).getId());

        // Photo and ticket each start the camera, and an OK result with no data still stores an
        // item linked to exhibitor X1.
        for (int button : new int[]{R.id.buttonPhoto, R.id.buttonTicket}) {
            view.findViewById(button).performClick();
            ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        }
        assertEquals("X1", DatabaseManager.getInstance().getAllPhoto().get(0).getExhibitorId());
        assertEquals("X1", DatabaseManager.getInstance().getAllTicket().get(0).getExhibitor());
    }

    @Test
    public void brandsInTheConfiguredColoursAndAnExtraAppointmentWithAQrCode() throws IOException {
        CommonMethods.writeToDefaults(app(), "qr_code", "BUY1001");
        HomeActivity home = homeWithCategories();
        // The configured colours are read only after the configuration has arrived.
        waitFor("the configuration", () -> CommonMethods.getStringFromDefaults(home, "exhibitor_text") != null);
        tap(home, "Machines", "Laser cutting", "Laser Tech Spa");
        current(home).getView().findViewById(R.id.buttonBrands).performClick();
        idle(100);
        assertTrue(current(home) instanceof MarchiFragment);
        assertEquals(asList(asList("LaserCut"), asList("FiberPro")), rows(current(home)));
        ListView list = (ListView) current(home).getView().findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        // The brand row's background and text take the server's exhibitor_background and
        // exhibitor_text colours.
        assertEquals(Color.parseColor(configured("exhibitor_background")), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Color.parseColor(configured("exhibitor_text")), ((TextView) row.findViewById(R.id.tvMarchi)).getCurrentTextColor());

        // Back returns from the brands to the details screen, where the stored QR code makes the
        // extra button visible.
        home.onBackPressed();
        idle(100);
        View extra = current(home).getView().findViewById(R.id.buttonExtra);
        assertFalse(extra.getVisibility() == View.GONE);
        extra.performClick();
        idle(100);
        QRCodeScannerFragment scanner = (QRCodeScannerFragment) current(home);
        // The scanner is opened with process 3 and carries the exhibitor it was opened from.
        assertEquals(3, scanner.getArguments().getInt("process"));
        assertEquals("X1", ((Exibitor) scanner.getArguments().getParcelable("exibitor")).getId());
    }
}
