/*
 * Stores app objects as Gson JSON in a second SQLite database, one table per kind, with chosen
 * fields also copied into TEXT columns so rows can be filtered. TABLES drives both the schema and
 * which fields insert copies out. query rebuilds objects from JSON and puts the column values for
 * sync and bid back in. init must run before getInstance returns anything but null, and each
 * public method is synchronized on the instance. "My visit" rows are keyed by appid and marked
 * uploaded by update once the server's id is known.
 */
package it.dortevio.mobile.lamiera.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import it.dortevio.mobile.lamiera.models.beacon.Action;
import it.dortevio.mobile.lamiera.models.beacon.Beacon;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.category.MatchMakingNote;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.models.matchmaking.user.Infouser;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.models.visit.Photo;
import it.dortevio.mobile.lamiera.models.visit.Ticket;

/**
 * Local store (meetings, beacons, actions, buyer, notes, "my visit"). Each row keeps the item as Gson
 * JSON plus the fields it is looked up by, in columns named like the fields.
 */
public class DatabaseManager {
    /**
     * Null until init runs; replaced by each later init.
     */
    private static DatabaseManager instance;

    /**
     * These tables share the appid, sync and bid columns, and deleteAllVisit clears exactly these.
     */
    private static final String[] VISIT = {"exibitor", "photo", "ticket", "event", "document", "note"};
    /**
     * Insertion order fixes the order of table creation. Each value lists the fields copied into
     * columns, whose names must match the keys in Gson's JSON.
     */
    private static final Map<String, String[]> TABLES = new LinkedHashMap<>();

    static {
        // getAllMeetingNotExtra and getAllMeetingExtra compare the extra column with the strings
        // "0" and "1".
        TABLES.put("meeting", new String[]{"id", "codiceEspositoreExpoPage", "time", "extra"});
        TABLES.put("actions", new String[]{"idEvento"});
        TABLES.put("beacon", new String[]{"uuid", "major", "minor"});
        // Only the JSON is stored; getInfouser returns the oldest row.
        TABLES.put("infouser", new String[0]);
        TABLES.put("matchmakingnote", new String[]{"company"});
        for (String table : VISIT) {
            // onCreate makes appid UNIQUE, so inserting an item whose appid is already stored
            // replaces that row. A null appid is never equal in SQL, so items without one each add
            // a row.
            TABLES.put(table, new String[]{"appid", "sync", "bid"});
        }
    }

    /**
     * Args are id, exhibitor code and time, with nulls as "". A meeting with id "7" matches rows
     * whose id is "7". A meeting with a null id matches rows whose id is null only when code and
     * time also match. For example, a meeting with code "A12", time "10:00" and no id matches
     * stored meetings with no id, code "A12" and time "10:00".
     */
    private static final String MEETING = "IFNULL(id,'')=? AND (id IS NOT NULL OR (IFNULL(codiceEspositoreExpoPage,'')=? AND IFNULL(time,'')=?))";

    private final Gson gson = new Gson();
    private final SQLiteOpenHelper helper;

    private DatabaseManager(Context context) {
        // A separate database file from the content database, but with the same DATABASE_VERSION,
        // so raising the version upgrades both.
        helper = new SQLiteOpenHelper(context, CommonMethods.DATABASE_NAME2, null, CommonMethods.DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, String[]> table : TABLES.entrySet()) {
                    // For "beacon" this yields "CREATE TABLE beacon (_id INTEGER PRIMARY KEY
                    // AUTOINCREMENT, json TEXT, uuid TEXT, major TEXT, minor TEXT)".
                    StringBuilder sql = new StringBuilder("CREATE TABLE " + table.getKey() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT");
                    for (String column : table.getValue()) {
                        sql.append(", ").append(column).append(" TEXT").append(column.equals("appid") ? " UNIQUE" : "");
                    }
                    db.execSQL(sql.append(")").toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Every version change drops all tables and recreates them empty.
                for (String table : TABLES.keySet()) {
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                }
                onCreate(db);
            }
        };
    }

    public static synchronized void init(Context context) {
        // Holds the application context, and each call builds a new manager and helper.
        instance = new DatabaseManager(context.getApplicationContext());
    }

    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Turning null into "" lets the IFNULL(column,'')=? lookups match rows whose column is null as
     * well as those holding "".
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private long insert(String table, Object item) {
        // The item must serialize to a JSON object; a null item gives JsonNull, and
        // getAsJsonObject throws.
        JsonObject json = gson.toJsonTree(item).getAsJsonObject();
        ContentValues values = new ContentValues();
        values.put("json", json.toString());
        for (String column : TABLES.get(table)) {
            // Gson leaves null fields out by default, so they become NULL columns. Numbers and
            // booleans are stored as text, for example major 12 becomes "12".
            values.put(column, json.has(column) ? json.get(column).getAsString() : null);
        }
        // Returns the new row id, or -1 on failure. Only tables with a UNIQUE appid can conflict.
        // A replaced row gets a new _id, so it moves to the end of the _id order.
        return helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private <T> List<T> query(String table, Class<T> type, String where, String... args) {
        List<T> list = new ArrayList<>();
        // Ordering by _id gives insertion order, so first() returns the oldest matching row.
        Cursor cursor = helper.getReadableDatabase().query(table, null, where, args, null, null, "_id");
        // Only the visit tables have bid; elsewhere the index is -1 and the JSON is used as
        // stored.
        int bidColumn = cursor.getColumnIndex("bid");
        while (cursor.moveToNext()) {
            JsonObject json = gson.fromJson(cursor.getString(cursor.getColumnIndex("json")), JsonObject.class);
            if (bidColumn >= 0) {
                // update changes only the sync and bid columns, not the JSON, so their values are
                // copied in from the row. A NULL sync reads as 0.
                json.addProperty("sync", cursor.getInt(cursor.getColumnIndex("sync")));
                json.addProperty("bid", cursor.getString(bidColumn));
            }
            list.add(gson.fromJson(json, type));
        }
        cursor.close();
        return list;
    }

    private <T> T first(String table, Class<T> type, String where, String... args) {
        // Loads every matching row and returns the first; null when none matches.
        List<T> list = query(table, type, where, args);
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> List<T> notSync(String table, Class<T> type) {
        // Rows whose sync is NULL or "0", which covers items inserted without a sync field. They
        // drop out once update sets sync to "1".
        return query(table, type, "IFNULL(sync,'0')=?", "0");
    }

    private int delete(String table, String appid) {
        // Returns the number of rows deleted. A null appid becomes "", which matches only rows
        // stored with an empty appid and never NULL ones.
        return helper.getWritableDatabase().delete(table, "appid=?", new String[]{orEmpty(appid)});
    }

    private int update(String table, String appid, String id) {
        ContentValues values = new ContentValues();
        values.put("sync", "1");
        values.put("bid", id);
        // Marks the row synced and stores the server id; returns 0 when no row has that appid.
        return helper.getWritableDatabase().update(table, values, "appid=?", new String[]{orEmpty(appid)});
    }

    private static String[] meetingArgs(Meeting meeting) {
        return new String[]{orEmpty(meeting.getId()), orEmpty(meeting.getCodiceEspositoreExpoPage()), orEmpty(meeting.getTime())};
    }

    // Meetings

    public synchronized List<Meeting> getAllMeeting() {
        // A null where clause returns all meetings in insertion order.
        return query("meeting", Meeting.class, null);
    }

    public synchronized List<Meeting> getAllMeetingNotExtra() {
        return query("meeting", Meeting.class, "extra=?", "0");
    }

    public synchronized List<Meeting> getAllMeetingExtra() {
        return query("meeting", Meeting.class, "extra=?", "1");
    }

    public synchronized int addMeeting(Meeting meeting) {
        // The meeting table has no unique column, so matching rows are deleted first to keep one
        // copy. The result is 1 when the insert gives a row id and 0 when it returns -1.
        deleteMeeting(meeting);
        return insert("meeting", meeting) > 0 ? 1 : 0;
    }

    public synchronized int deleteMeeting(Meeting meeting) {
        // Returns how many rows the MEETING clause removed, possibly more than one.
        return helper.getWritableDatabase().delete("meeting", MEETING, meetingArgs(meeting));
    }

    public synchronized Meeting getMeeting(Meeting meeting) {
        return first("meeting", Meeting.class, MEETING, meetingArgs(meeting));
    }

    // Beacons, actions, buyer, matchmaking notes

    public synchronized Action getAction(String idEvento) {
        return first("actions", Action.class, "IFNULL(idEvento,'')=?", orEmpty(idEvento));
    }

    public synchronized void addAction(Action action) {
        insert("actions", action);
    }

    public synchronized Beacon getBeacon(Beacon beacon) {
        // Matches on all three of uuid, major and minor, with null and "" treated alike.
        return first("beacon", Beacon.class, "IFNULL(uuid,'')=? AND IFNULL(major,'')=? AND IFNULL(minor,'')=?",
                orEmpty(beacon.getUuid()), orEmpty(beacon.getMajor()), orEmpty(beacon.getMinor()));
    }

    public synchronized void addBeacon(Beacon beacon) {
        // No column is unique here, so each call adds a row; getBeacon then returns the oldest
        // match.
        insert("beacon", beacon);
    }

    public synchronized Infouser getInfouser() {
        return first("infouser", Infouser.class, null);
    }

    public synchronized void addInfoUser(Infouser infouser) {
        // Each call adds a row while getInfouser keeps returning the oldest one.
        insert("infouser", infouser);
    }

    public synchronized MatchMakingNote getMatchMakingNote(String company) {
        return first("matchmakingnote", MatchMakingNote.class, "IFNULL(company,'')=?", orEmpty(company));
    }

    public synchronized void addMatchMakingNote(MatchMakingNote note) {
        // Each call adds a row; getMatchMakingNote returns the oldest note for the company.
        insert("matchmakingnote", note);
    }

    // My visit

    public synchronized void deleteAllVisit() {
        // Deletes the rows but keeps the tables, so AUTOINCREMENT ids keep rising.
        for (String table : VISIT) {
            helper.getWritableDatabase().delete(table, null, null);
        }
    }

    /**
     * Same pattern for each visit kind: add returns the row id or -1, getAll lists rows in order,
     * NotSync lists unsynced rows, delete and update work by appid.
     */
    public synchronized long addExibitor(Exibitor item) { return insert("exibitor", item); }
    public synchronized List<Exibitor> getAllExibitor() { return query("exibitor", Exibitor.class, null); }
    public synchronized List<Exibitor> getAllExibitorNotSync() { return notSync("exibitor", Exibitor.class); }
    public synchronized int deleteExibitor(String appid) { return delete("exibitor", appid); }
    public synchronized int updateExibitorByAppId(String appid, String id) { return update("exibitor", appid, id); }

    public synchronized long addPhoto(Photo item) { return insert("photo", item); }
    public synchronized List<Photo> getAllPhoto() { return query("photo", Photo.class, null); }
    public synchronized List<Photo> getAllPhotoNotSync() { return notSync("photo", Photo.class); }
    public synchronized int deletePhoto(String appid) { return delete("photo", appid); }
    public synchronized int updatePhotoByAppId(String appid, String id) { return update("photo", appid, id); }

    public synchronized long addTicket(Ticket item) { return insert("ticket", item); }
    public synchronized List<Ticket> getAllTicket() { return query("ticket", Ticket.class, null); }
    public synchronized List<Ticket> getAllTicketNotSync() { return notSync("ticket", Ticket.class); }
    public synchronized int deleteTicket(String appid) { return delete("ticket", appid); }
    public synchronized int updateTicketByAppId(String appid, String id) { return update("ticket", appid, id); }

    public synchronized long addEvent(Event item) { return insert("event", item); }
    public synchronized List<Event> getAllEvent() { return query("event", Event.class, null); }
    public synchronized List<Event> getAllEventNotSync() { return notSync("event", Event.class); }
    public synchronized int deleteEvent(String appid) { return delete("event", appid); }
    public synchronized int updateEventByAppId(String appid, String id) { return update("event", appid, id); }

    public synchronized long addDocument(Document item) { return insert("document", item); }
    public synchronized List<Document> getAllDocument() { return query("document", Document.class, null); }
    public synchronized List<Document> getAllDocumentNotSync() { return notSync("document", Document.class); }
    public synchronized int deleteDocument(String appid) { return delete("document", appid); }
    public synchronized int updateDocumentByAppId(String appid, String id) { return update("document", appid, id); }

    public synchronized long addNote(Note item) { return insert("note", item); }
    public synchronized List<Note> getAllNote() { return query("note", Note.class, null); }
    public synchronized List<Note> getAllNoteNotSync() { return notSync("note", Note.class); }
    public synchronized int deleteNote(String appid) { return delete("note", appid); }
    public synchronized int updateNoteByAppId(String appid, String id) { return update("note", appid, id); }
}
