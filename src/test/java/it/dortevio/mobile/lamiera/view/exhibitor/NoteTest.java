/*
 * Robolectric tests for the exhibitor note screen: each run builds NoteActivity for one fixed
 * exhibitor, types a note and presses save, then checks the local database and the stub server.
 * With a token in the defaults and the network up, the stored note has sync 1 and carries the
 * server's id. Without a token, or offline, notes stay local with sync 0 and no server id, and no
 * visit is posted.
 */
package it.dortevio.mobile.lamiera.view.exhibitor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.view.visit.VisitTest;

public class NoteTest extends AppTestCase {

    /** NoteActivity on exhibitor X1 with the text typed and saved. */
    private static NoteActivity save(String text) {
        // The exhibitor fields set here are what the stored note is checked against: id X1,
        // pavilion P1 and stand A01.
        Exibitor exibitor = new Exibitor();
        exibitor.setId("X1");
        exibitor.setDescrizione("Laser Tech Spa");
        exibitor.setCodicePadiglione("P1");
        exibitor.setCodiceStand("A01");
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class,
                new Intent(app(), NoteActivity.class).putExtra("exibitor", exibitor)).setup().get();
        ((EditText) activity.findViewById(R.id.editTextNote)).setText(text);
        activity.findViewById(R.id.buttonSave).performClick();
        // Gives the save time to run before the caller inspects the activity or the database.
        idle(50);
        return activity;
    }

    @Test
    public void onlineWithATokenTheNoteIsSentAndStoredWithTheServerId() throws IOException {
        String token = VisitTest.login();
        // The token is stored wrapped in double quotes, so abc is written as "abc"; the profile
        // test in AccountTest stores it the same way.
        CommonMethods.writeToDefaults(app(), "authctoken", "\"" + token + "\"");
        NoteActivity activity = save("Buon prezzo");
        // The note is written after the server replies, so the test polls until a row appears.
        waitFor("the stored note", () -> !DatabaseManager.getInstance().getAllNote().isEmpty());
        Note note = DatabaseManager.getInstance().getAllNote().get(0);
        // The pavilion field is derived from the exhibitor: pavilion P1 and stand A01 joined by a
        // hyphen give P1-A01.
        assertEquals(asList("X1", "Buon prezzo", "P1-A01"), asList(note.getExhibitorId(), note.getNote(), note.getExhibitorPavilion()));
        assertEquals(1, note.getSync());
        // The server's visit map is keyed by the app id, and the value it holds must match the
        // note's bid.
        assertEquals(VisitTest.serverVisits(token).get(note.getAppid()), note.getBid());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutATokenOrOfflineTheNoteIsStoredLocally() {
        // At this point no token has been written, and even an empty note is saved and closes the
        // screen.
        assertTrue(save("").isFinishing());
        // A token alone is not enough: with the network off, the second note stays local as well.
        CommonMethods.writeToDefaults(app(), "authctoken", "\"t\"");
        setOnline(false);
        save("Offline");
        List<Note> notes = DatabaseManager.getInstance().getAllNote();
        assertEquals(2, notes.size());
        assertEquals(asList("", "Offline"), asList(notes.get(0).getNote(), notes.get(1).getNote()));
        for (Note note : notes) {
            assertEquals(0, note.getSync());
            assertNull(note.getBid());
        }
        assertFalse(requested("POST /private/visit/add"));
    }
}
