/*
 * Tests the services download: launching home fetches servizi.json, stores its server time under
 * service_time_update, and writes service.json plus one image per service to the cache directory.
 * The Information screen then lists those services with their images visible. The second test
 * counts entries in the stub server's request log. It shows the JSON is fetched again only when
 * the server copy is newer or no time is stored, and that an image already cached is not
 * downloaded a second time.
 */
package it.dortevio.mobile.lamiera.view.info;

import static it.dortevio.mobile.lamiera.view.event.EventsTest.pref;
import static it.dortevio.mobile.lamiera.view.event.EventsTest.rows;
import static it.dortevio.mobile.lamiera.view.event.EventsTest.serverTime;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.view.HomeActivity;

public class ServicesTest extends AppTestCase {

    /**
     * The request as it appears in the stub server's log, which logged counts.
     */
    private static final String SERVICES = "GET /content/servizi.json";

    @Test
    public void servicesAreFetchedTheirImagesCachedAndShown() throws IOException {
        HomeActivity activity = launchHome();
        // Waits for service.json and all three images to be on disk, so the second launch starts
        // from a full cache.
        waitForImages();
        assertEquals(serverTime("servizi"), pref("service_time_update"));
        clickMenu(activity, "action_informazioni");
        waitFor("the information", () -> current(activity) instanceof InformationFragment);
        assertEquals(List.of("Bar", "Ristorante", "Parcheggio"), rows(current(activity), R.id.listView));
        ListView list = current(activity).getView().findViewById(R.id.listView);
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, list.getAdapter().getView(i, null, list).findViewById(R.id.imageViewService).getVisibility());
        }
    }

    @Test
    public void serviceJsonIsFetchedOnlyWhenMissingOrOlder() throws IOException {
        launchHome();
        waitForImages();
        // up to date: not fetched
        int asked = logged("CACHE/getCacheContentTimestamp");
        launchHome();
        // Waits for at least two more timestamp checks after the relaunch; the idle then gives any
        // fetch they trigger time to show up before counting.
        waitFor("the cache checks", () -> logged("CACHE/getCacheContentTimestamp") >= asked + 2);
        idle(500);
        assertEquals(1, logged(SERVICES));
        // Touching the servizi key on the stub server makes its copy newer than the stored time.
        stub("POST", "/admin/touch?key=servizi", null);
        // newer on the server: fetched, the cached images kept
        launchHome();
        waitFor("the newer services", () -> serverTime("servizi").equals(pref("service_time_update")) && logged(SERVICES) == 2);
        // no stored time: fetched
        CommonMethods.writeToDefaults(app(), "service_time_update", (String) null);
        launchHome();
        waitFor("the services again", () -> logged(SERVICES) == 3);
        idle(500);
        assertEquals(3, logged(SERVICES));
        // Three JSON fetches but a single request for the first image: the images cached on the
        // first launch are reused.
        assertEquals(1, logged("GET /img/service1.png"));
    }

    /**
     * Waits until the JSON and the images for S1, S2 and S3 are in the cache directory.
     */
    private static void waitForImages() {
        File dir = StorageUtils.getCacheDirectory(app());
        waitFor("the service images", () -> new File(dir, "service.json").exists() && new File(dir, "service_S1.png").exists()
                && new File(dir, "service_S2.png").exists() && new File(dir, "service_S3.png").exists());
    }

    private static int logged(String request) {
        try {
            // Wraps the IOException in an unchecked one, so this can be called inside waitFor
            // lambdas.
            return Collections.frequency(requests(), request);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
