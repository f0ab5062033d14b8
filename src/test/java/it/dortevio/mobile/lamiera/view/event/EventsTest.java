/*
 * Checks that the home start downloads events into the content provider's event group, event and
 * document tables, and that the Eventi screen lists them by group. Eventi must skip downloading
 * when the stored time matches the server's or when offline, and must apply a newer server version
 * to the stored rows and the open screen. The tests also cover adding an event to the visit,
 * opening its document, and the program's order by start date. openEvents builds on eventsStored,
 * and leaveEvents moves to the program so Eventi can be chosen again. cell, count, rows and tap
 * are shared helpers that read the provider and the list rows.
 */
package it.dortevio.mobile.lamiera.view.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.document.DocumentDetailsFragment;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;
import it.dortevio.mobile.lamiera.view.program.ProgramFragment;

public class EventsTest extends AppTestCase {

    @Test
    public void eventsAreStreamedIntoTheProviderAndListedByGroup() throws IOException {
        HomeActivity activity = openEvents();
        // Each check links two tables: group G1 is named Convegni, event E3 belongs to G2, and
        // document D2 to E2.
        assertEquals("Convegni", cell(DBBaseColumns.EventResponse.CONTENT_URI, "descrizione", "G1"));
        assertEquals("G2", cell(DBBaseColumns.Event.CONTENT_URI, "er_id", "E3"));
        assertEquals("E2", cell(DBBaseColumns.Document.CONTENT_URI, "et_id", "D2"));
        // The stored update time must equal the server's cache timestamp for "eventi".
        assertEquals(serverTime("eventi"), pref("event_time_update"));
        // Group headings are interleaved with their events' titles, and every row has a title
        // view.
        assertEquals(List.of("Convegni", "The future of sheet metal", "Steel and sustainability", "Workshop", "Live CNC bending"),
                rows(current(activity), R.id.listView));

        // up to date: listed without a new download
        leaveEvents(activity);
        clickMenu(activity, "action_eventi");
        waitFor("the list", () -> current(activity) instanceof EventsFragment);
        // Across both visits to Eventi, the events file is downloaded only once.
        assertEquals(1, Collections.frequency(requests(), "GET /content/eventi.json"));
        assertFalse(CommonMethods.getBooleanFromDefaults(app(), "event_updating_start"));

        // offline the stored events are listed without asking the server
        leaveEvents(activity);
        // The total request count is taken before going offline, so an equal count afterwards
        // means no request of any kind was made.
        int asked = requests().size();
        setOnline(false);
        clickMenu(activity, "action_eventi");
        waitFor("the offline list", () -> current(activity) instanceof EventsFragment);
        assertEquals(5, rows(current(activity), R.id.listView).size());
        assertEquals(asked, requests().size());
    }

    @Test
    public void anUpdateFoundLaterUpdatesTheStoredEventAndItsDocument() throws IOException {
        HomeActivity activity = openEvents();
        leaveEvents(activity);
        // After this touch the next visit to Eventi is expected to find a newer version on the
        // server.
        stub("POST", "/admin/touch?key=eventi", null);
        // Italian is chosen so that the updated Italian names are the ones stored.
        CommonMethods.writeToDefaults(app(), "language", "it");
        clickMenu(activity, "action_eventi");
        waitFor("the updated event", () -> "Il futuro della lamiera (aggiornato)".equals(cell(DBBaseColumns.Event.CONTENT_URI, "nome", "E1"))
                && "Programma del convegno (aggiornato)".equals(cell(DBBaseColumns.Document.CONTENT_URI, "titolo", "D1")));
        waitFor("the update on the open screen", () -> current(activity) instanceof EventsFragment && current(activity).getView() != null
                && rows(current(activity), R.id.listView).contains("Il futuro della lamiera (aggiornato)"));
        waitFor("the update time", () -> serverTime("eventi").equals(pref("event_time_update")));
        assertFalse(CommonMethods.getBooleanFromDefaults(app(), "event_updating_start"));
        assertEquals("E1", cell(DBBaseColumns.Document.CONTENT_URI, "et_id", "D1"));
        // The update replaces event E1 rather than adding a second row for it.
        assertEquals(1, count(DBBaseColumns.Event.CONTENT_URI, "id = ?", "E1"));
    }

    @Test
    public void aNewDocumentOfAnEventWithAStoredDocumentIsStored() {
        // A document of E1 is already stored before the download, and that must not stop D1 from
        // being stored for E1 too.
        ContentValues earlier = new ContentValues();
        earlier.put("id", "D0");
        earlier.put("et_id", "E1");
        app().getContentResolver().insert(DBBaseColumns.Document.CONTENT_URI, earlier);
        eventsStored();
        assertEquals("E1", cell(DBBaseColumns.Document.CONTENT_URI, "et_id", "D1"));
    }

    @Test
    public void anEventIsAddedToMyVisitAndItsDocumentOpened() {
        HomeActivity activity = openEvents();
        tap(current(activity), R.id.listView, "The future of sheet metal");
        // The dialog's first item adds the event to the visit as unsynced (sync 0).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        List<Event> saved = DatabaseManager.getInstance().getAllEvent();
        assertEquals(1, saved.size());
        assertEquals("E1", saved.get(0).getId());
        assertEquals(0, saved.get(0).getSync());

        tap(current(activity), R.id.listView, "The future of sheet metal");
        // The dialog's second item opens the event's document.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the document", () -> current(activity) instanceof DocumentDetailsFragment);
        assertEquals(List.of("Programma del convegno", "Relatori e orari", "Size: 1 KB", "Pages: 1"),
                texts(current(activity).getView()).subList(0, 4));

        current(activity).getView().findViewById(R.id.buttonOpen).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The viewer intent points at the configured server URL plus the document's file path.
        assertEquals(System.getProperty("lamiera.url") + "/files/doc1.pdf", open.getDataString());

        current(activity).getView().findViewById(R.id.buttonAddVisit).performClick();
        List<Document> documents = DatabaseManager.getInstance().getAllDocument();
        assertEquals(1, documents.size());
        assertEquals("D1", documents.get(0).getId());
        assertEquals("E1", documents.get(0).getId_event());
    }

    @Test
    public void theProgramListsTheEventsByStartDate() {
        HomeActivity activity = eventsStored();
        ContentValues later = new ContentValues();
        later.put("data_inizio", "17/10/2026 09:00");
        // Moves E1's start after the other events, so it should come last in the program.
        app().getContentResolver().update(DBBaseColumns.Event.CONTENT_URI, later, "id = ?", new String[]{"E1"});
        clickMenu(activity, "action_programma");
        waitFor("the program", () -> current(activity) instanceof ProgramFragment);
        List<String> rows = rows(current(activity), R.id.listView);
        // Titles sit at the odd indexes, so headings and events alternate, and the heading before
        // E1 holds its new day.
        assertEquals(6, rows.size());
        assertEquals(List.of("Steel and sustainability", "Live CNC bending", "The future of sheet metal"),
                List.of(rows.get(1), rows.get(3), rows.get(5)));
        assertTrue(rows.get(4).contains("17"));
    }

    // the home start stores the events, then Eventi lists them
    public static HomeActivity openEvents() {
        // Eventi is opened only once the events are stored, so the screen lists them without
        // downloading.
        HomeActivity activity = eventsStored();
        clickMenu(activity, "action_eventi");
        waitFor("the events", () -> current(activity) instanceof EventsFragment);
        return activity;
    }

    // the home start downloads the events when none are stored, and stays on its first screen
    public static HomeActivity eventsStored() {
        HomeActivity activity = launchHome();
        // The "event.json" flag turns true once the download has been stored; until then the home
        // stays on the exhibitors screen.
        waitFor("the events stored", () -> CommonMethods.getBooleanFromDefaults(app(), "event.json"));
        assertTrue(current(activity) instanceof ExhibitorsFragment);
        return activity;
    }

    // Eventi does not reopen the events screen that is shown
    private static void leaveEvents(HomeActivity activity) {
        // The program screen is opened because choosing Eventi while its screen is shown does
        // nothing.
        clickMenu(activity, "action_programma");
        waitFor("the program", () -> current(activity) instanceof ProgramFragment);
    }

    public static String pref(String key) {
        return CommonMethods.getStringFromDefaults(app(), key);
    }

    public static String serverTime(String key) {
        try {
            // Walks res.header.body.fCacheContentTimestamp.createDate.time in the service reply.
            // The IOException is rethrown unchecked so waitFor lambdas can call this.
            return service("CACHE", "getCacheContentTimestamp", "{\"cache_content_key\":\"" + key + "\"}").getAsJsonObject()
                    .getAsJsonObject("res").getAsJsonObject("header").getAsJsonObject("body")
                    .getAsJsonObject("fCacheContentTimestamp").getAsJsonObject("createDate").get("time").getAsString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String cell(Uri uri, String column, String id) {
        // Returns the column of the row with this id, or null when there is none; the cursor is
        // closed either way.
        try (Cursor c = app().getContentResolver().query(uri, new String[]{column}, "id = ?", new String[]{id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static int count(Uri uri, String selection, String... args) {
        // A null projection returns all columns, but only the row count is used.
        try (Cursor c = app().getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    public static List<String> rows(Fragment fragment, int listId) {
        ListView list = fragment.getView().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row anew with getView, so rows off screen are read too.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewRowTitle)).getText().toString());
        }
        return rows;
    }

    public static void tap(Fragment fragment, int listId, String title) {
        ListView list = fragment.getView().findViewById(listId);
        int i = rows(fragment, listId).indexOf(title);
        assertTrue("no row " + title, i >= 0);
        // Passes the index as both position and id, then idles 100 ms so the click's fragment
        // change can run.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle(100);
    }
}
