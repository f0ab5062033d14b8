/*
 * Checks that GsonRequest hands the test server's replies to its listeners as parsed objects, as
 * lists or as a ParseError, and that DatabaseManager keeps its visit and meeting rules. send
 * blocks on waitFor until either listener fills a one-slot array, and login uses it to trade Basic
 * credentials for a token. syncRule plays one shared scenario for each visit item type and records
 * each table's getter in lists. The visit test then deletes all visits and checks that every
 * recorded table is empty.
 */
package it.dortevio.mobile.lamiera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.models.menu.MenuResponse;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.models.visit.Photo;
import it.dortevio.mobile.lamiera.models.visit.Ticket;
import it.dortevio.mobile.lamiera.models.visit.Visit;

public class DataRulesTest extends AppTestCase {

    /**
     * Builds model objects from JSON snippets and serializes them back, so fields are read by
     * their serialized names.
     */
    private final Gson gson = new Gson();
    /**
     * Filled by syncRule during one test, so deleteAllVisit can be checked against every table
     * that test wrote to.
     */
    private final List<Supplier<? extends List<?>>> lists = new ArrayList<>();

    /** Sends a GsonRequest through Volley and returns what reached a listener. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object send(int method, String path, Class<?> type, String body, String auth) {
        // Lambdas cannot assign a local variable, so the first delivered result, a response or an
        // error, goes into this single slot.
        Object[] out = new Object[1];
        Request request = new GsonRequest(method, CommonMethods.URL + path, type, r -> out[0] = r, e -> out[0] = e) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // With a null auth no Authorization header is sent at all.
                if (auth != null) {
                    headers.put("Authorization", auth);
                }
                return headers;
            }

            @Override
            public byte[] getBody() {
                // A null body sends no body; otherwise the text goes out as UTF-8 bytes.
                return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            }
        };
        Volley.newRequestQueue(app()).add(request);
        // Polls until a listener has written the slot, so the returned value is never null unless
        // waitFor gives up.
        waitFor(path, () -> out[0] != null);
        return out[0];
    }

    static String login() {
        JsonObject reply = (JsonObject) send(Request.Method.POST, "/private", JsonObject.class, null, "Basic "
                + Base64.getEncoder().encodeToString("mario.rossi@example.com:password1".getBytes(StandardCharsets.UTF_8)));
        // The reply's authctoken is later sent as "Token " plus this value.
        return reply.get("authctoken").getAsString();
    }

    @Test
    public void gsonRequestDeliversObjectsListsAndParseErrors() {
        MenuResponse menu = (MenuResponse) send(Request.Method.POST, "/json", MenuResponse.class,
                "{\"req\":{\"dom\":\"FVME\",\"app\":\"fieraVME\",\"srv\":\"MENU\",\"op\":\"getMenu\",\"header\":{}}}", null);
        Menu first = menu.getRes().getHeader().getBody().getMenus().get(0);
        assertEquals(Arrays.asList("Espositori", "action_espositori"), Arrays.asList(first.getLabel(), first.getCalltoaction()));

        // Visit.class is passed, yet the listener receives a List holding one Visit per
        // myVisitList entry, each with a distinct server id.
        List<?> visits = (List<?>) send(Request.Method.POST, "/private/visit/add", Visit.class,
                "{\"myVisitList\":[{\"appid\":\"a1\"},{\"appid\":\"a2\"}]}", "Token " + login());
        assertEquals(2, visits.size());
        Visit a1 = (Visit) visits.get(0), a2 = (Visit) visits.get(1);
        assertEquals(Arrays.asList("a1", "a2"), Arrays.asList(a1.getAppid(), a2.getAppid()));
        assertTrue(a1.getId() != null && a2.getId() != null && !a1.getId().equals(a2.getId()));

        // An image cannot be parsed as a MenuResponse, so the error listener fires and send
        // returns the ParseError.
        assertTrue(send(Request.Method.GET, "/img/icon.png", MenuResponse.class, null, null) instanceof ParseError);
    }

    /**
     * Reads a property through Gson's serialized form, so numbers come back as text (sync 1 gives
     * "1"). A property that Gson leaves out, such as a null bid, yields null.
     */
    private List<String> field(List<?> items, String name) {
        List<String> values = new ArrayList<>();
        for (Object item : items) {
            JsonElement value = gson.toJsonTree(item).getAsJsonObject().get(name);
            values.add(value == null ? null : value.getAsString());
        }
        return values;
    }

    /**
     * Inserts a1 and a2 unsynced and a3 synced with bid 5. Updating a1 with 77 changes one row,
     * while the unknown a9 changes none. Afterwards a1 is synced with bid 77, and only a2 stays
     * unsynced.
     */
    private <T> void syncRule(Class<T> type, Function<T, Long> add, Supplier<List<T>> notSync,
                              BiFunction<String, String, Integer> update, Supplier<List<T>> all) {
        add.apply(gson.fromJson("{\"appid\":\"a1\",\"sync\":0}", type));
        add.apply(gson.fromJson("{\"appid\":\"a2\",\"sync\":0}", type));
        add.apply(gson.fromJson("{\"appid\":\"a3\",\"sync\":1,\"bid\":\"5\"}", type));
        assertEquals(type.getName(), Arrays.asList("a1", "a2"), field(notSync.get(), "appid"));
        assertEquals(1, (int) update.apply("a1", "77"));
        assertEquals(0, (int) update.apply("a9", "78"));
        assertEquals(type.getName(), Arrays.asList("a2"), field(notSync.get(), "appid"));
        assertEquals(type.getName(), Arrays.asList("77", null, "5"), field(all.get(), "bid"));
        assertEquals(type.getName(), Arrays.asList("1", "0", "1"), field(all.get(), "sync"));
        lists.add(all);
    }

    @Test
    public void visitItemsStayNotSyncedUntilUpdatedByAppidAndAllAreDeleted() {
        DatabaseManager db = DatabaseManager.getInstance();
        // Each call passes one type's add, not-synced, update-by-appid and list methods from the
        // same DatabaseManager.
        syncRule(Exibitor.class, db::addExibitor, db::getAllExibitorNotSync, db::updateExibitorByAppId, db::getAllExibitor);
        syncRule(Photo.class, db::addPhoto, db::getAllPhotoNotSync, db::updatePhotoByAppId, db::getAllPhoto);
        syncRule(Ticket.class, db::addTicket, db::getAllTicketNotSync, db::updateTicketByAppId, db::getAllTicket);
        syncRule(Event.class, db::addEvent, db::getAllEventNotSync, db::updateEventByAppId, db::getAllEvent);
        syncRule(Document.class, db::addDocument, db::getAllDocumentNotSync, db::updateDocumentByAppId, db::getAllDocument);
        syncRule(Note.class, db::addNote, db::getAllNoteNotSync, db::updateNoteByAppId, db::getAllNote);
        db.deleteAllVisit();
        for (Supplier<? extends List<?>> all : lists) {
            assertTrue(all.get().isEmpty());
        }
    }

    private static Meeting meeting(String id, int extra, String code, String time) {
        Meeting meeting = new Meeting();
        meeting.setId(id);
        meeting.setExtra(extra);
        meeting.setCodiceEspositoreExpoPage(code);
        meeting.setTime(time);
        return meeting;
    }

    private List<String> codes(List<Meeting> meetings) {
        return field(meetings, "codiceEspositoreExpoPage");
    }

    @Test
    public void meetingsSplitIntoLocalAndExtraAndAreFoundByIdOrCodeAndTime() {
        DatabaseManager db = DatabaseManager.getInstance();
        Meeting local = meeting("101", 0, "ESP1001", "09:00");
        // The same meeting is added again below, yet only three are stored, so a repeated id adds
        // no second row.
        db.addMeeting(local);
        db.addMeeting(meeting("201", 1, "ESP1002", "10:00"));
        db.addMeeting(meeting(null, 0, "ESP1003", "11:00"));
        db.addMeeting(local);
        // Meetings with extra 0 come back in this order, and the null-id meeting is listed first.
        assertEquals(Arrays.asList("ESP1003", "ESP1001"), codes(db.getAllMeetingNotExtra()));
        assertEquals(Arrays.asList("ESP1002"), codes(db.getAllMeetingExtra()));
        assertEquals(3, db.getAllMeeting().size());

        // With an id set, lookup uses the id alone: wrong code and time still match, while id 999
        // with a matching code and time does not.
        assertNotNull(db.getMeeting(meeting("101", 0, "X", "X")));
        assertNull(db.getMeeting(meeting("999", 0, "ESP1001", "09:00")));
        // Without an id, the code and the time must both match.
        assertNotNull(db.getMeeting(meeting(null, 0, "ESP1003", "11:00")));
        assertNull(db.getMeeting(meeting(null, 0, "ESP1003", "12:00")));

        // deleteMeeting returns the rows removed: 1 the first time, 0 once the meeting is gone.
        assertEquals(1, db.deleteMeeting(local));
        assertEquals(0, db.deleteMeeting(local));
        assertEquals(Arrays.asList("ESP1003"), codes(db.getAllMeetingNotExtra()));
    }
}
