/*
 * Tests matchmaking: badge scans that identify a buyer, agenda counters online and offline,
 * confirming a meeting by scanning the exhibitor's code, and extra appointments with a note. The
 * helpers drive whatever fragment is current, feed codes straight into the scanner view, and
 * answer the latest AlertDialog. They read back the stub server's agenda for BUY1001 through a
 * service call, and the local meeting tables through DatabaseManager. setOnline switches paths
 * that store meetings locally and push them once the screen resumes.
 */
package it.dortevio.mobile.lamiera.view.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorDetailsFragment;
import it.dortevio.mobile.lamiera.view.exhibitor.NoteExtraAgendaActivity;

public class MatchmakingTest extends AppTestCase {

    /**
     * The refusal shown for a code that belongs to neither a buyer nor an exhibitor. Both the
     * badge scan and the meeting confirmation compare against it.
     */
    private static final String REFUSED = "This ticket isn't associated to a Buyer or Exhibitor. Ask your service personnel in the Buyer Lounge.";

    private static String pref(String key) {
        return CommonMethods.getStringFromDefaults(app(), key);
    }

    /** Home with the configuration's code lists stored and a buyer code, when given. */
    private static HomeActivity home(String qrCode) {
        // A null code writes null, so the run starts with no buyer.
        CommonMethods.writeToDefaults(app(), "qr_code", qrCode);
        HomeActivity activity = launchHome();
        // matchMakingValidCode is only set once the configuration's code lists have been stored.
        waitFor("the configuration", () -> pref("matchMakingValidCode") != null);
        return activity;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view in the current fragment, idles, then returns the fragment shown afterwards, so
     * the caller sees where the click navigated.
     */
    private static Fragment click(HomeActivity activity, int id) {
        current(activity).getView().findViewById(id).performClick();
        idle(100);
        return current(activity);
    }

    private static void scan(HomeActivity activity, String code) {
        // The scan is only fed once the scanner is both current and resumed.
        waitFor("the scanner", () -> current(activity) instanceof QRCodeScannerFragment && current(activity).isResumed());
        ((QRCodeScannerFragment) current(activity)).mScannerView.handleScan(code);
        idle(100);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting it is showing keeps an older, already dismissed dialog from passing for the
        // expected one.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
    }

    /** From AppointmentFragment: the to-confirm row, then the meeting with this id. */
    private static Fragment openMeeting(HomeActivity activity, String id) {
        // The to-confirm row is only shown once there are meetings to count.
        waitFor("the to-confirm row", () -> current(activity).getView().findViewById(R.id.linearLayout4).getVisibility() == View.VISIBLE);
        Fragment list = click(activity, R.id.linearLayout4);
        ListView listView = list.getView().findViewById(R.id.listView);
        // Walks the adapter, skips items that are not a Meeting, and clicks the one with this id,
        // using its position as the row id. If nothing matches, the assertion below fails.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            if (item instanceof Meeting && id.equals(((Meeting) item).getId())) {
                listView.performItemClick(null, i, i);
                idle(100);
            }
        }
        assertTrue(current(activity) instanceof AppointmentDetailsFragment);
        return current(activity);
    }

    /** The stub server's agenda of BUY1001. */
    private static JsonObject agenda() {
        try {
            // Asks the stub server for the agenda directly and unwraps res, then header, then
            // response.
            return service("MATCHMAKING", "getAgenda", "{\"CodBuyer\":\"BUY1001\"}").getAsJsonObject()
                    .getAsJsonObject("res").getAsJsonObject("header").getAsJsonObject("response");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the agenda again on each call, so it reflects the server after the latest push; null
     * when the id is absent.
     */
    private static String status(String id) {
        for (JsonElement e : agenda().getAsJsonArray("meetings")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject().get("status").getAsString();
            }
        }
        return null;
    }

    /**
     * Returns the server's extra appointment with this note, or null. The tests use the null
     * result to show that an offline note never reached the server.
     */
    private static JsonObject extra(String note) {
        for (JsonElement e : agenda().getAsJsonArray("extra")) {
            if (note.equals(e.getAsJsonObject().get("note").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The local counterpart of extra: it searches the stored extra meetings by note.
     */
    private static Meeting stored(String note) {
        for (Meeting meeting : DatabaseManager.getInstance().getAllMeetingExtra()) {
            if (note.equals(meeting.getNote())) {
                return meeting;
            }
        }
        return null;
    }

    @Test
    public void badgeScanIdentifiesAKnownBuyerAndRefusesAnUnknownCode() {
        HomeActivity activity = home(null);
        // the scanner also works without the colour default
        CommonMethods.writeToDefaults(app(), "exhibitor_background", (String) null);
        clickMenu(activity, "action_matchmaking");
        assertTrue(current(activity) instanceof MatchMakingFragment);

        click(activity, R.id.buttonScan);
        scan(activity, "VIS9001");
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(REFUSED, shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(100);
        // A refused code leaves neither a stored code nor user info, and the screen does not move.
        assertNull(pref("qr_code"));
        assertNull(DatabaseManager.getInstance().getInfouser());
        assertTrue(current(activity) instanceof MatchMakingFragment);

        click(activity, R.id.buttonScan);
        scan(activity, "BUY1001");
        waitFor("the buyer", () -> current(activity) instanceof UserIdentificationFragment);
        assertTrue(texts(current(activity).getView()).containsAll(Arrays.asList("Luca Bianchi", "Bianchi Carpenterie Srl", "BUY1001")));
        assertEquals("BUY1001", pref("qr_code"));
        assertEquals("Luca", DatabaseManager.getInstance().getInfouser().getFirstName());
    }

    @Test
    public void appointmentsCountTheAgendaOnlineAndOfflineAndOpenListAndDetails() throws IOException {
        // Meeting 999 is stored locally before the app starts. The server does not know it, and
        // the check below shows it stays stored after the push.
        Meeting local = new Meeting();
        local.setId("999");
        local.setStatus("0");
        local.setExtra(0);
        local.setCodeBuyer("ESP1001");
        DatabaseManager.getInstance().addMeeting(local);
        HomeActivity activity = home("BUY1001");
        clickMenu(activity, "action_matchmaking");
        Fragment fragment = current(activity);
        // T4 reaching 3 signals that the agenda has been counted; the other five counters are then
        // each 1.
        waitFor("the agenda", () -> "3".equals(text(fragment, R.id.textViewT4)));
        assertEquals(Arrays.asList("1", "1", "1", "1", "1"), Arrays.asList(text(fragment, R.id.textViewT1), text(fragment, R.id.textViewT2),
                text(fragment, R.id.textViewT3), text(fragment, R.id.textViewNoShowTotal), text(fragment, R.id.textViewExtraT2)));
        waitFor("the stored meeting pushed", () -> requested("MATCHMAKING/setAgenda"));
        idle(300);
        assertEquals("an unknown meeting (-1) stays stored", "999", DatabaseManager.getInstance().getAllMeeting().get(0).getId());

        Fragment details = openMeeting(activity, "101");
        assertEquals("Laser Tech Spa", text(details, R.id.textViewCompany));
        assertEquals(app().getString(R.string.mm_status_0), text(details, R.id.textViewStatus));

        setOnline(false);
        // Baseline getAgenda count. An unchanged count at the end shows the offline counters come
        // from the cached agenda.
        int agendas = Collections.frequency(requests(), "MATCHMAKING/getAgenda");
        clickMenu(activity, "action_matchmaking");
        Fragment offline = current(activity);
        waitFor("the cached agenda", () -> "3".equals(text(offline, R.id.textViewT4)));
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(text(offline, R.id.textViewT2), text(offline, R.id.textViewT3),
                text(offline, R.id.textViewExtraT2)));
        assertEquals(agendas, Collections.frequency(requests(), "MATCHMAKING/getAgenda"));
    }

    @Test
    public void offlineWithoutACachedAgendaTheLoaderEnds() {
        HomeActivity activity = home(null);
        // The buyer code is written only after the configuration is loaded, and the network is
        // then cut, so there is no cached agenda to show.
        CommonMethods.writeToDefaults(app(), "qr_code", "BUY1001");
        setOnline(false);
        clickMenu(activity, "action_matchmaking");
        assertTrue(current(activity) instanceof AppointmentFragment);
        // No Loading text anywhere in the content view means the loader was closed.
        assertFalse(texts(activity.findViewById(android.R.id.content)).contains(app().getString(R.string.Loading)));
    }

    @Test
    public void confirmingAMeetingChecksTheScannedExhibitorCode() {
        HomeActivity activity = home("BUY1001");
        clickMenu(activity, "action_matchmaking");
        openMeeting(activity, "101");
        click(activity, R.id.buttonConfirm);
        // ESP1001 is accepted for meeting 101: after the yes, the details show it as confirmed and
        // the server reports status 1.
        scan(activity, "ESP1001");
        assertEquals("Confirm the appointment as performed?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the confirmed meeting", () -> current(activity) instanceof AppointmentDetailsFragment
                && current(activity).getView().findViewById(R.id.textViewConfirmed).getVisibility() == View.VISIBLE);
        assertEquals("1", status("101"));

        clickMenu(activity, "action_matchmaking");
        openMeeting(activity, "102");
        click(activity, R.id.buttonConfirm);
        // ESP1005 is not the expected code: the meeting is still sent, kept locally with status 2,
        // and the server also holds 2.
        scan(activity, "ESP1005");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("stored as not verified", () -> current(activity) instanceof AppointmentFragment);
        // getMeeting looks meetings up by id, so a Meeting with only its id set is enough.
        Meeting kept = new Meeting();
        kept.setId("102");
        assertEquals("2", DatabaseManager.getInstance().getMeeting(kept).getStatus());
        assertEquals("2", status("102"));

        openMeeting(activity, "106");
        click(activity, R.id.buttonConfirm);
        // A code of neither kind is refused outright: the details stay open and the server keeps
        // status 0.
        scan(activity, "VIS9001");
        assertEquals(REFUSED, shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(300);
        assertTrue(current(activity) instanceof AppointmentDetailsFragment);
        assertEquals("0", status("106"));

        setOnline(false);
        // Offline, the confirmation of 106 is stored locally next to 102, so the to-confirm
        // counter shows 2.
        click(activity, R.id.buttonConfirm);
        scan(activity, "ESP1003");
        answer(DialogInterface.BUTTON_POSITIVE);
        kept.setId("106");
        waitFor("the appointments", () -> current(activity) instanceof AppointmentFragment);
        assertEquals("stored for later, with 102", "2", text(current(activity), R.id.textViewT1));
        // the screen pushes the stored meetings when it resumes; a confirmed one is deleted
        waitFor("106 pushed", () -> "1".equals(status("106")) && DatabaseManager.getInstance().getMeeting(kept) == null);
    }

    @Test
    public void extraAppointmentsAreSentWithTheNoteOrStoredOffline() {
        HomeActivity activity = home("BUY1001");
        waitFor("the exhibitors", () -> activity.getExhibitor("X1") != null);
        // Opens the details of exhibitor X1 by hand, passing it under the exibitor key the detail
        // screen reads.
        ExhibitorDetailsFragment details = new ExhibitorDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("exibitor", activity.getExhibitor("X1"));
        details.setArguments(bundle);
        activity.setContentFragment(details, true);
        idle(100);
        click(activity, R.id.buttonExtra);
        scan(activity, "ESP1001");
        // After the scan, the note is typed into the latest dialog and saved.
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.editTextNote)).setText("Preventivo taglio");
        note.findViewById(R.id.buttonSave).performClick();
        waitFor("back on the exhibitor", () -> current(activity) == details);
        JsonObject sent = extra("Preventivo taglio");
        // The scanned code is sent both as the buyer code and as the exhibitor code.
        assertEquals("ESP1001", sent.get("codeBuyer").getAsString());
        assertEquals("ESP1001", sent.get("codiceEspositoreExpoPage").getAsString());

        // The second path builds the extra note screen directly for exhibitor X2, with the scanned
        // code passed as an extra instead of scanning.
        Intent intent = new Intent(app(), NoteExtraAgendaActivity.class).putExtra("exibitor", activity.getExhibitor("X2")).putExtra("scanned_code", "ESP1002");
        NoteExtraAgendaActivity screen = Robolectric.buildActivity(NoteExtraAgendaActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.editTextNote)).setText("Campioni piega");
        screen.findViewById(R.id.buttonSave).performClick();
        waitFor("the note sent", () -> extra("Campioni piega") != null);
        idle(300);
        assertTrue(screen.isFinishing());

        setOnline(false);
        screen = Robolectric.buildActivity(NoteExtraAgendaActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.editTextNote)).setText("Da richiamare");
        screen.findViewById(R.id.buttonSave).performClick();
        // Offline, the meeting is stored at once, with both codes from the scan and the company
        // from exhibitor X2.
        Meeting local = stored("Da richiamare");
        assertEquals("ESP1002", local.getCodeBuyer());
        assertEquals("ESP1002", local.getCodiceEspositoreExpoPage());
        assertEquals("Piega Srl", local.getCompany());
        idle(300);
        assertNull(extra("Da richiamare"));

        clickMenu(activity, "action_matchmaking");
        waitFor("the local extra row", () -> current(activity) instanceof AppointmentFragment
                && current(activity).getView().findViewById(R.id.linearLayoutExtra1).getVisibility() == View.VISIBLE);
        ListView list = click(activity, R.id.linearLayoutExtra1).getView().findViewById(R.id.listView);
        // Opens the second row of the extra list; a meeting stored only locally shows an empty
        // status.
        list.performItemClick(null, 1, 1);
        idle(100);
        assertEquals("a local extra has no status", "", text(current(activity), R.id.textViewStatus));
    }
}
