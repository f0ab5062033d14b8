/*
 * Tests the map download and the screens built on it. Home's start fetches mappa.json and saves it
 * as map.json in the cache, with its server time under map_time_update. Parsing that file writes
 * the master map URLs to the defaults and leads to the nine files listed in FILES. mapReady waits
 * for all of these and for the exhibitors before a test opens the map or interests menus. One test
 * overwrites gml_P1.json with hand-built polygons to see which stands the map accepts.
 */
package it.dortevio.mobile.lamiera.view.map;

import static it.dortevio.mobile.lamiera.view.event.EventsTest.pref;
import static it.dortevio.mobile.lamiera.view.event.EventsTest.rows;
import static it.dortevio.mobile.lamiera.view.event.EventsTest.serverTime;
import static it.dortevio.mobile.lamiera.view.event.EventsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.map.Padiglioni;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorDetailsFragment;

public class MapTest extends AppTestCase {

    /**
     * Three master files, then gml, gml_srv and map_info for each of pavilions P1 and P2: nine
     * files that mapReady waits for.
     */
    private static final String[] FILES = {"gml.json", "gml_srv.json", "info_json.json", "gml_P1.json", "gml_srv_P1.json",
            "map_info_P1.json", "gml_P2.json", "gml_srv_P2.json", "map_info_P2.json"};

    @Test
    public void theAppDownloadsTheMapAtItsStart() {
        waitForMap();
        assertEquals(serverTime("mappa"), pref("map_time_update"));
        assertTrue(requested("GET /content/mappa.json"));
    }

    @Test
    public void homeParsesTheMapAndTheMapShowsPavilionsStandsAndExhibitors() {
        HomeActivity activity = mapReady();
        // The stub server's base URL; each stored map URL is expected to be this base followed by
        // a fixed path.
        String url = System.getProperty("lamiera.url");
        assertEquals(url + "/img/master.png", pref("master_map_tiles"));
        assertEquals(url + "/map/gml.json", pref("master_map_gml"));
        assertEquals(url + "/map/gml_srv.json", pref("master_map_gml_service"));
        assertEquals(url + "/map/info.json", pref("master_map_info_json"));
        List<String> codes = new ArrayList<>();
        for (Padiglioni padiglione : activity.getPadiglioni()) {
            codes.add(padiglione.getCodice());
        }
        assertEquals(List.of("P1", "P2"), codes);

        clickMenu(activity, "action_mappa");
        waitFor("the map", () -> current(activity) instanceof MasterMapFragment2);
        assertEquals(List.of("Hall P1", "Hall P2"), rows(current(activity), R.id.listViewPadiglioni));
        // Tapping a hall fills the stand list for that pavilion.
        tap(current(activity), R.id.listViewPadiglioni, "Hall P1");
        assertEquals(List.of("Stand A01", "Stand A02", "Stand A03"), rows(current(activity), R.id.listViewStands));
        // Picking a stand that has an exhibitor opens its details.
        tap(current(activity), R.id.listViewStands, "Stand A02");
        waitFor("the exhibitor", () -> current(activity) instanceof ExhibitorDetailsFragment);
        assertTrue(texts(current(activity).getView()).contains("Piega Srl"));
    }

    @Test
    public void theMapListsOnlyCheckedStandsAndRefusesAStandWithoutExhibitor() throws IOException {
        waitForMap();
        // A closed four-point ring of 2D points, (0,0), (0,9), (9,9) and back to (0,0).
        String ring = "{\"srsDimension\":2,\"points\":[" + point(2, "0,0") + "," + point(2, "0,9") + "," + point(2, "9,9") + "," + point(2, "0,0") + "]}";
        // Four stands differ in one way each: Z9 is all 2D, Z8 declares a 3D polygon, Z7 has one
        // 3D point in its ring, and Z6 has no rings. Only Z9 is expected in the list.
        Files.writeString(new File(StorageUtils.getCacheDirectory(app()), "gml_P1.json").toPath(), "{\"stands\":["
                + "{\"codiceStand\":\"Z9\",\"polygon\":{\"srsDimension\":2,\"linearRings\":[" + ring + "]}},"
                + "{\"codiceStand\":\"Z8\",\"polygon\":{\"srsDimension\":3,\"linearRings\":[" + ring + "]}},"
                + "{\"codiceStand\":\"Z7\",\"polygon\":{\"srsDimension\":2,\"linearRings\":[" + ring.replace(point(2, "9,9"), point(3, "9,9,0")) + "]}},"
                + "{\"codiceStand\":\"Z6\",\"polygon\":{\"srsDimension\":2,\"linearRings\":[]}}]}");
        HomeActivity activity = mapReady();
        clickMenu(activity, "action_mappa");
        waitFor("the map", () -> current(activity) instanceof MasterMapFragment2);
        tap(current(activity), R.id.listViewPadiglioni, "Hall P1");
        assertEquals(List.of("Stand Z9"), rows(current(activity), R.id.listViewStands));
        tap(current(activity), R.id.listViewStands, "Stand Z9");
        // Z9 has no exhibitor, so tapping it leaves the map fragment in place instead of opening
        // details.
        assertTrue(current(activity) instanceof MasterMapFragment2);
    }

    @Test
    public void interestsShowTheMapsPointsOfInterest() {
        HomeActivity activity = mapReady();
        clickMenu(activity, "action_interessi");
        waitFor("the interests", () -> current(activity) instanceof InterestsFragment);
        // These rows come from the map's points of interest, so mapReady must have finished first.
        assertEquals(List.of("Info point", "Bar", "Ristorante"), rows(current(activity), R.id.listView));
    }

    private static void waitForMap() {
        // map.json exists once the mappa.json download has been saved to the cache.
        waitFor("map.json", () -> new File(StorageUtils.getCacheDirectory(app()), "map.json").exists());
    }

    // home as it starts, with map.json (parsed on its arrival), the map files and the exhibitors downloaded
    private static HomeActivity mapReady() {
        HomeActivity activity = launchHome();
        waitForMap();
        File dir = StorageUtils.getCacheDirectory(app());
        // Each lambda captures the loop's name, which is effectively final for each pass of the
        // enhanced for.
        for (String name : FILES) {
            waitFor(name, () -> new File(dir, name).exists());
        }
        // A stored exhibitor time marks the exhibitors as downloaded, which opening a stand's
        // exhibitor needs.
        waitFor("the exhibitors", () -> pref("exhibitor_time_update") != null);
        return activity;
    }

    /**
     * Builds one point, for example point(2, "0,9") gives {"srsDimension":2,"coordinates":[0,9]}.
     */
    private static String point(int dims, String coordinates) {
        return "{\"srsDimension\":" + dims + ",\"coordinates\":[" + coordinates + "]}";
    }
}
