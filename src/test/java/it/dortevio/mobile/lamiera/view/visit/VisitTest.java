/*
 * Tests the My visit screen and the background sync of visit items against a REST server whose
 * base URL comes from the lamiera.url system property. saveEveryKind seeds the database with one
 * item of each of six kinds, each keyed by an appid from a1 to a6. Each test then logs in over
 * HTTP and may store the token in the app's defaults before or after launching HomeActivity. It
 * then waits for the screen or the database to settle. serverVisits reads the account's server
 * items back, so local bid values can be matched against server ids by appid.
 */
package it.dortevio.mobile.lamiera.view.visit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.models.visit.Photo;
import it.dortevio.mobile.lamiera.models.visit.Ticket;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsTest;

/**
 * The unqualified helpers app, launchHome, clickMenu, current, waitFor, idle, requests and
 * requested come from AppTestCase or its ancestors.
 */
public class VisitTest extends AppTestCase {

    /** A REST call to the stub server with an Authorization header; returns the reply. */
    public static JsonElement rest(String path, String auth, String body) throws IOException {
        // Every call is a POST, including the reads done by login and serverVisits.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("lamiera.url") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", auth);
        connection.setDoOutput(true);
        // Closing the stream ends the request body before the reply is read; on an error status
        // getInputStream throws IOException, and the callers pass it on.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The token of the seeded account, as the login gets it. */
    public static String login() throws IOException {
        // The seeded account's credentials are sent as HTTP Basic; the returned authctoken is what
        // the other calls send as "Token <value>".
        String basic = Base64.getEncoder().encodeToString("mario.rossi@example.com:password1".getBytes(StandardCharsets.UTF_8));
        return rest("/private", "Basic " + basic, "").getAsJsonObject().get("authctoken").getAsString();
    }

    /** The account's visit items on the server: appid -> id. */
    public static Map<String, String> serverVisits(String token) throws IOException {
        Map<String, String> visits = new HashMap<>();
        // An empty idlisttoremove deletes nothing, and the reply is read as the array of the
        // account's items with appid and id; a repeated appid keeps the last id.
        for (JsonElement e : rest("/private/visit/remove", "Token " + token, "{\"idlisttoremove\":[]}").getAsJsonArray()) {
            visits.put(e.getAsJsonObject().get("appid").getAsString(), e.getAsJsonObject().get("id").getAsString());
        }
        return visits;
    }

    /** One not-synced item of each kind, for exhibitor X1 (photo and card as image files). */
    private static void saveEveryKind() throws IOException {
        // None of the six rows is given a server id here; the appids tie each row to its server
        // item in the assertions.
        DatabaseManager db = DatabaseManager.getInstance();
        Exibitor exibitor = new Exibitor();
        exibitor.setId("X1");
        exibitor.setDescrizione("Laser Tech Spa");
        exibitor.setAppid("a1");
        db.addExibitor(exibitor);
        Note note = new Note();
        note.setExhibitorId("X1");
        note.setExhibitorDescription("Laser Tech Spa");
        note.setNote("Buon prezzo");
        note.setAppid("a2");
        db.addNote(note);
        // The photo and the business card share one small JPEG in the cache dir, so their files
        // exist when the sync reads them.
        File image = new File(app().getCacheDir(), "img.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo();
        photo.setExhibitorId("X1");
        photo.setExhibitorDescription("Laser Tech Spa");
        photo.setPhoto(image.getPath());
        photo.setAppid("a3");
        db.addPhoto(photo);
        Ticket ticket = new Ticket();
        ticket.setExhibitor("X1");
        ticket.setExhibitorDescription("Laser Tech Spa");
        ticket.setTicket(image.getPath());
        ticket.setAppid("a4");
        db.addTicket(ticket);
        Document document = new Document();
        document.setId("D1");
        document.setTitolo("Programma del convegno");
        document.setAppid("a5");
        db.addDocument(document);
        Event event = new Event();
        event.setId("E1");
        event.setNome("Il futuro della lamiera");
        event.setAppid("a6");
        db.addEvent(event);
    }

    private static void remove(HomeActivity home, String title) {
        ListView list = (ListView) current(home).getView().findViewById(R.id.listView);
        // indexOf gives -1 for a title that is not listed, so callers must pass a title the screen
        // shows.
        int i = ExhibitorsTest.titles(current(home)).indexOf(title);
        // The click is expected to open a confirmation dialog; the idle calls let the UI thread
        // show it and then act on the positive button before the next lookup.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle(100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void myVisitShowsEveryKindAndRemovesItemsLocallyAndOnTheServer() throws IOException {
        saveEveryKind();
        String token = login();
        // Only the exhibitor a1 is registered on the server, and its returned id is copied onto
        // the local row, so it is the one item whose removal has something to delete remotely.
        String id = rest("/private/visit/add", "Token " + token, "{\"myVisitList\":[{\"appid\":\"a1\"}]}")
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        DatabaseManager.getInstance().updateExibitorByAppId("a1", id);

        HomeActivity home = launchHome();
        clickMenu(home, "action_visita");
        waitFor("my visit", () -> current(home) instanceof VisitFragment2);
        List<String> titles = ExhibitorsTest.titles(current(home));
        assertTrue(titles.toString(), titles.containsAll(asList("Exhibitor: Laser Tech Spa", "Note: Laser Tech Spa: Buon prezzo",
                "Photo: Laser Tech Spa", "Business card: Laser Tech Spa", "Document: Programma del convegno",
                "Event: Il futuro della lamiera")));
        // Six titles, one per kind, shows that rows with and without a server id are listed alike.
        assertEquals(6, titles.size());
        // The single add request is the test's own call above; the screen, launched with no token
        // in the defaults, sent none.
        assertEquals("no sync without a token", 1, Collections.frequency(requests(), "POST /private/visit/add"));

        // The token is stored only now, so the removals below can reach the server.
        CommonMethods.writeToDefaults(home, "authctoken", "\"" + token + "\"");
        remove(home, "Note: Laser Tech Spa: Buon prezzo");
        assertTrue(DatabaseManager.getInstance().getAllNote().isEmpty());
        // The note never got a server id, so removing it deletes the local row and sends no
        // removal request.
        assertFalse(requested("POST /private/visit/remove"));
        remove(home, "Exhibitor: Laser Tech Spa");
        assertTrue(DatabaseManager.getInstance().getAllExibitor().isEmpty());
        // Four of the six rows remain once the note and the exhibitor are gone.
        assertEquals(4, ExhibitorsTest.titles(current(home)).size());
        // The removal request runs in the background, hence the wait before checking that the
        // server holds no item for the account.
        waitFor("the removal on the server", () -> requested("POST /private/visit/remove"));
        assertTrue(serverVisits(token).isEmpty());
    }

    @Test
    public void homeStartSyncsEveryKindAndMarksItWithTheServerId() throws IOException {
        saveEveryKind();
        String token = login();
        // Here the token is stored before launch, so starting HomeActivity syncs every kind; the
        // wait ends when all six not-synced queries are empty.
        CommonMethods.writeToDefaults(app(), "authctoken", "\"" + token + "\"");
        launchHome();
        DatabaseManager db = DatabaseManager.getInstance();
        waitFor("every item synced", () -> db.getAllExibitorNotSync().isEmpty() && db.getAllNoteNotSync().isEmpty()
                && db.getAllPhotoNotSync().isEmpty() && db.getAllTicketNotSync().isEmpty()
                && db.getAllDocumentNotSync().isEmpty() && db.getAllEventNotSync().isEmpty());
        Map<String, String> server = serverVisits(token);
        // Each local bid must equal the server id filed under its appid; for example, the note a2
        // must carry the id the server lists for a2.
        assertEquals(6, server.size());
        assertEquals(server.get("a1"), db.getAllExibitor().get(0).getBid());
        assertEquals(server.get("a2"), db.getAllNote().get(0).getBid());
        assertEquals(server.get("a3"), db.getAllPhoto().get(0).getBid());
        assertEquals(server.get("a4"), db.getAllTicket().get(0).getBid());
        assertEquals(server.get("a5"), db.getAllDocument().get(0).getBid());
        assertEquals(server.get("a6"), db.getAllEvent().get(0).getBid());
        assertEquals(1, db.getAllEvent().get(0).getSync());
    }

    @Test
    public void aPhotoWhoseFileIsGoneWaitsAndTheOtherPhotoSyncs() throws IOException {
        saveEveryKind();
        Photo gone = new Photo();
        gone.setExhibitorId("X1");
        // gone.jpg is never written, so this photo points at a missing file.
        gone.setPhoto(new File(app().getCacheDir(), "gone.jpg").getPath());
        gone.setAppid("a7");
        DatabaseManager.getInstance().addPhoto(gone);
        CommonMethods.writeToDefaults(app(), "authctoken", "\"" + login() + "\"");
        launchHome();
        // Exactly one photo stays unsynced: a3 syncs despite the missing file, and the leftover is
        // checked to be a7, which is not marked as synced.
        waitFor("the other photo synced", () -> DatabaseManager.getInstance().getAllPhotoNotSync().size() == 1);
        assertEquals("a7", DatabaseManager.getInstance().getAllPhotoNotSync().get(0).getAppid());
    }
}
