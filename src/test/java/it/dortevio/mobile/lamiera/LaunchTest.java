/*
 * Drives the app's start-up and checks what each launch stores and requests. It calls onCreate
 * again on the running application, then polls shared preferences, the database, the cache
 * directory and the request log. Helpers read a preference, count one operation in the request
 * log, count beacon rows, wait for the log to stop growing, and store or find meetings through
 * DatabaseManager. Each test expects the state left by one launch to change what the next launch
 * does, so the order of the onCreate calls inside a test matters.
 */
package it.dortevio.mobile.lamiera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.beacon.Beacon;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;

public class LaunchTest extends AppTestCase {

    static String pref(String key) {
        return CommonMethods.getStringFromDefaults(app(), key);
    }

    static int count(String op) {
        // Reading the request log can throw IOException; wrapping it lets callers, including the
        // conditions polled by waitFor, skip declaring it.
        try {
            return Collections.frequency(requests(), op);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static int beaconRows() {
        // Opens the database named DATABASE_NAME2 with mode 0 and counts the rows of its beacon
        // table; try-with-resources closes the cursor.
        SQLiteDatabase db = app().openOrCreateDatabase(CommonMethods.DATABASE_NAME2, 0, null);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM beacon", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The size of the request log once it has stopped growing. */
    static int settled() throws IOException {
        int size;
        // Reads the log size, idles 500 ms and repeats until two reads agree: sizes 5 then 7 loop
        // again, 7 then 7 return 7, so late background requests are counted before a baseline is
        // taken.
        do {
            size = requests().size();
            idle(500);
        } while (size != requests().size());
        return size;
    }

    static boolean stored(String id) {
        for (Meeting m : DatabaseManager.getInstance().getAllMeeting()) {
            if (id.equals(m.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a meeting with status "0", an exhibitor code and a scanned code, stores it, and
     * returns the same object that was passed to addMeeting.
     */
    static Meeting meeting(String id, String code, String scanned) {
        Meeting m = new Meeting();
        m.setId(id);
        m.setStatus("0");
        m.setCodiceEspositoreExpoPage(code);
        m.setCodeBuyer(scanned);
        DatabaseManager.getInstance().addMeeting(m);
        return m;
    }

    @Test
    public void firstLaunchStoresSetupAndIdentityLaterLaunchesEnablePushAndStoreActions() throws IOException {
        // No onCreate has been called yet, so these waits poll for the results of the launch that
        // started before the test body.
        waitFor("the identity", () -> pref("identity") != null);
        waitFor("the configuration", () -> "ESP".equals(pref("matchMakingValidCode")));
        assertEquals("#1E5AA8", pref("colorCode"));
        assertEquals("VIS,OSP", pref("matchMakingNotValidCode"));
        Beacon b = new Beacon();
        b.setUuid("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
        b.setMajor("1");
        b.setMinor("2");
        waitFor("the beacons", () -> DatabaseManager.getInstance().getBeacon(b) != null);
        waitFor("map.json", () -> new File(StorageUtils.getCacheDirectory(app()), "map.json").exists());
        // After that one launch, push is not yet enabled and the device's action E2 is not stored.
        assertFalse(requested("BEACONS/enablePush"));
        assertNull(DatabaseManager.getInstance().getAction("E2"));

        // Second launch: the device's actions arrive, checked here through E2.
        app().onCreate();
        waitFor("the device's actions", () -> DatabaseManager.getInstance().getAction("E2") != null);
        // Third launch: only now is enablePush expected to be requested.
        app().onCreate();
        waitFor("push enabled", () -> requested("BEACONS/enablePush"));
        // One beacon list download per launch makes three in all, yet the table is expected to
        // hold 4 rows afterwards, so repeated downloads must not multiply rows.
        waitFor("three beacon lists", () -> count("BEACONS/getExhibitionsBeacon") == 3);
        idle(500);
        assertEquals(4, beaconRows());
        // The identity is fetched once across all three launches; the later launches find it
        // already stored.
        assertEquals(1, count("SETUP/getBOIdentity"));
    }

    @Test
    public void storedMeetingsAreSentDeletedOnStatusOneAndTheAgendaIsCached() throws IOException {
        // Meeting 101's scanned code equals its exhibitor code, 102's does not, and 999 is a third
        // case; the test expects all three to be sent, only 101 to be deleted, and 102 and 999 to
        // stay.
        CommonMethods.writeToDefaults(app(), "qr_code", "BUY1001");
        meeting("101", "ESP1001", "ESP1001");
        meeting("102", "ESP1002", "ESP1001");
        meeting("999", "ESP1003", "ESP1003");
        app().onCreate();
        waitFor("meeting 101 sent and deleted", () -> !stored("101"));
        waitFor("all sent", () -> count("MATCHMAKING/setAgenda") == 3);
        File agenda = new File(StorageUtils.getCacheDirectory(app()), "agenda.json");
        waitFor("agenda.json", agenda::exists);
        idle(500);
        assertTrue(stored("102"));
        assertTrue(stored("999"));
        String json = new String(Files.readAllBytes(agenda.toPath()));
        // The cached agenda holds the server's answer, checked for a code and a quoted id that the
        // test never stored.
        assertTrue(json, json.contains("ESP1005") && json.contains("\"201\""));

        // Baseline taken once the log is still; an offline relaunch with 101 stored again must add
        // no request and must keep 101.
        int before = settled();
        setOnline(false);
        meeting("101", "ESP1001", "ESP1001");
        app().onCreate();
        idle(1000);
        assertEquals(before, requests().size());
        assertTrue(stored("101"));
    }

    @Test
    public void languageFollowsTheDeviceOnFirstLaunchAndIsKeptLater() {
        // The default launch ran under the US locale and stored "en".
        assertEquals("en", pref("language"));
        try {
            // Clearing the stored language makes the next launch choose it again from the device
            // locale.
            CommonMethods.writeToDefaults(app(), "language", (String) null);
            Locale.setDefault(Locale.ITALY);
            app().onCreate();
            assertEquals("it", pref("language"));
            assertEquals("Accesso negato", app().getString(R.string.Acces_denied));
            // Once stored, the language survives a change of device locale on a later launch.
            Locale.setDefault(Locale.US);
            app().onCreate();
            assertEquals("it", pref("language"));
            assertEquals("Accesso negato", app().getString(R.string.Acces_denied));
        } finally {
            // Locale is process-wide, so it is put back for the tests that follow.
            Locale.setDefault(Locale.US);
        }
    }
}
