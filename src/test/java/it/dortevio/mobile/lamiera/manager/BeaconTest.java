/*
 * Simulates beacon sightings by broadcasting the found-beacon intent of BeaconService, then checks
 * the server calls, app broadcasts, dialogs, notifications, preferences and screens that follow.
 * For a nonzero distance the app is expected to ask the server and rebroadcast each answer under a
 * custom action. While the "foreground" flag is true it should offer the event's document or the
 * exhibitor's page in a dialog. While it is false it should post a notification and keep the
 * finding in preferences until Home resumes. Offers need the event or exhibitor already stored,
 * which loadContent waits for.
 */
package it.dortevio.mobile.lamiera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.m039.beacon.keeper.service.BeaconService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.document.DocumentDetailsFragment;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorDetailsFragment;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;

public class BeaconTest extends AppTestCase {

    private static void sight(int minor, int distance) {
        // Every sighting uses the same uuid and major, so only minor and distance vary; the short
        // idle lets the receivers run.
        app().sendBroadcast(new Intent(BeaconService.ACTION_FOUND_BEACON).putExtra("uuid", "b9407f30-f5f8-466e-aff9-25556b57fe6d")
                .putExtra("major", 1).putExtra("minor", minor).putExtra("distance", distance));
        idle(50);
    }

    private static List<Intent> actions() {
        List<Intent> list = new ArrayList<>();
        // Robolectric records every broadcast sent in the test, so this also returns earlier
        // actions, and callers compare against a count taken beforehand.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT".equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private static String value(Uri uri, String id, String column) {
        try (Cursor cursor = app().getContentResolver().query(uri, null, "id = ?", new String[]{id}, null)) {
            // Gives null when the cursor is null or no row has that id.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }

    private static String pref(String key) {
        return CommonMethods.getStringFromDefaults(app(), key);
    }

    /** Home as it starts: the events and the exhibitors are stored without opening their screens. */
    private static void loadContent(HomeActivity activity) {
        waitFor("events and exhibitors stored", () -> CommonMethods.getBooleanFromDefaults(app(), "event.json")
                && value(DBBaseColumns.Exibitor.CONTENT_URI, "X1", "id") != null);
        assertTrue(current(activity) instanceof ExhibitorsFragment);
    }

    private static AlertDialog dialogAfter(int shown) {
        // The count of shown dialogs includes earlier ones, so the caller passes the count it took
        // before the sighting.
        waitFor("a dialog", () -> ShadowDialog.getShownDialogs().size() > shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void sightingWithDistanceAsksTheServerAndBroadcastsEachAction() throws IOException {
        CommonMethods.writeToDefaults(app(), "identity", "device-1");
        // A distance of 0 must not reach the server.
        sight(1, 0);
        idle(300);
        assertFalse(requested("BEACONS/detectBeacon"));

        sight(1, 3);
        sight(3, 2);
        waitFor("two actions", () -> actions().size() == 2);
        assertEquals(2, Collections.frequency(requests(), "BEACONS/detectBeacon"));
        // The two actions can arrive in either order, so the event action is picked by its
        // id_evento extra and the other is taken as the exhibitor action.
        Intent event = actions().get(0).hasExtra("id_evento") ? actions().get(0) : actions().get(1);
        Intent exhibitor = actions().get(event == actions().get(0) ? 1 : 0);
        assertEquals("E1", event.getStringExtra("id_evento"));
        assertNull(event.getStringExtra("id_espositore"));
        assertEquals("X2", exhibitor.getStringExtra("id_espositore"));
        assertEquals("Ritira la tua borsa allo stand A02", exhibitor.getStringExtra("viewbag"));
    }

    @Test
    public void inTheForegroundAnEventOffersItsDocumentOnceAndAnExhibitorItsPage() {
        HomeActivity activity = launchHome();
        loadContent(activity);
        // Baseline of the dialogs already shown, so that only new ones are counted.
        int shown = ShadowDialog.getShownDialogs().size();

        sight(1, 2);
        AlertDialog dialog = dialogAfter(shown);
        assertTrue(message(dialog).contains("Tavola rotonda sulle nuove tecnologie di taglio."));
        // A repeated sighting while the dialog is still open must not stack a second dialog.
        sight(1, 2);
        idle(500);
        assertEquals("one dialog while it shows", shown + 1, ShadowDialog.getShownDialogs().size());
        // Accepting opens the document and sets D1's b_flag to "1", which then suppresses any
        // later offer of that document.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(current(activity) instanceof DocumentDetailsFragment);
        assertEquals("1", value(DBBaseColumns.Document.CONTENT_URI, "D1", "b_flag"));
        sight(1, 2);
        idle(500);
        assertEquals("a document seen is not offered again", shown + 1, ShadowDialog.getShownDialogs().size());

        sight(2, 2);
        dialog = dialogAfter(shown + 1);
        assertTrue(message(dialog).contains("Laser Tech Spa"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(current(activity) instanceof ExhibitorDetailsFragment);
    }

    @Test
    public void inTheBackgroundANotificationOpensHomeAndOnResumeOffersWhatWasSeen() {
        // Built directly, rather than through launchHome, so the controller can pause, resume and
        // destroy Home later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        waitFor("the first screen", () -> current(activity) != null && !menuItems(activity).isEmpty());
        loadContent(activity);
        // With this flag false, sightings post notifications instead of dialogs.
        CommonMethods.writeToDefaults(app(), "foreground", false);
        NotificationManager manager = app().getSystemService(NotificationManager.class);

        sight(1, 2);
        waitFor("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Tavola rotonda"));
        // The notification's pending intent is expected to target HomeActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // The event's document id waits in preferences until Home resumes.
        assertEquals("E1", pref("events_document_id"));
        sight(3, 2);
        waitFor("the exhibitor kept", () -> "X2".equals(pref("new_exibitor_found")));
        assertEquals("Ritira la tua borsa allo stand A02", pref("new_exibitor_found_viewbag"));
        // One notification for the event and one for the exhibitor.
        assertEquals("the event's and the exhibitor's", 2, shadowOf(manager).size());
        int shown = ShadowDialog.getShownDialogs().size();

        CommonMethods.writeToDefaults(app(), "foreground", true);
        // Resuming with the flag true replays what was kept: the document opens, the exhibitor is
        // offered, and both preference keys are cleared.
        controller.pause().resume();
        idle(200);
        assertTrue(current(activity) instanceof DocumentDetailsFragment);
        assertEquals("1", value(DBBaseColumns.Document.CONTENT_URI, "D1", "b_flag"));
        AlertDialog dialog = dialogAfter(shown);
        assertTrue(message(dialog).startsWith("Piega Srl"));
        assertNull(pref("events_document_id"));
        assertNull(pref("new_exibitor_found"));

        // home closed: its receiver is gone with it
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        manager.cancelAll();
        controller.pause().stop().destroy();
        // Baseline of actions: a sighting after Home is destroyed is still sent and rebroadcast,
        // but the test expects no notification from it.
        int sent = actions().size();
        sight(1, 2);
        waitFor("the action", () -> actions().size() > sent);
        idle(300);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void anEventOrExhibitorNotStoredYetIsNotOffered() {
        setOnline(false); // home opened offline: nothing stored
        Robolectric.buildActivity(HomeActivity.class).setup();
        int shown = ShadowDialog.getShownDialogs().size();
        sight(1, 2);
        sight(2, 2);
        // Both sightings still produce actions even though nothing is stored.
        waitFor("two actions", () -> actions().size() == 2);
        idle(300);
        // Switched to background, and two more sightings must add no dialog, no notification and
        // no kept exhibitor either.
        CommonMethods.writeToDefaults(app(), "foreground", false);
        sight(1, 2);
        sight(2, 2);
        waitFor("four actions", () -> actions().size() == 4);
        idle(300);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
        assertNull(pref("new_exibitor_found"));
    }
}
