/*
 * Exercises the app's content provider through the ContentResolver, table by table, together with
 * the DatabaseHelper and DatabaseCommon readers over the same tables. URIs are built by appending
 * a path to DBBaseColumns.BASE_CONTENT_URI. Rows carry an id and a descrizione. descrizioni
 * returns every descrizione stored for one id, so a duplicate row would show up as an extra list
 * entry. The tests pin the provider's contract: an insert returns a child URI, or null for a
 * duplicate; an update reports the rows it matched; only real changes notify observers; and
 * unknown or per-row paths throw.
 */
package it.dortevio.mobile.lamiera.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.manager.DatabaseCommon;
import it.dortevio.mobile.lamiera.models.category.Exibitor;

public class DBContentProviderTest extends AppTestCase {

    /**
     * The table paths put through the same insert, query, update and type round trip below.
     */
    private static final String[] TABLES = {"eventresponse", "event", "exibitor", "eventi", "categorie", "document", "marchi"};

    private static Uri uri(String path) {
        // appendEncodedPath takes the path as written, so "exibitor/5/marchi" becomes three
        // segments, not one escaped segment.
        return DBBaseColumns.BASE_CONTENT_URI.buildUpon().appendEncodedPath(path).build();
    }

    private static ContentValues row(String id, String descrizione) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("descrizione", descrizione);
        return values;
    }

    private static List<String> descrizioni(ContentResolver cr, Uri uri, String id) {
        List<String> list = new ArrayList<>();
        // The id is bound to the placeholder, and try-with-resources closes the cursor after the
        // rows are collected.
        try (Cursor c = cr.query(uri, null, "id=?", new String[]{id}, null)) {
            while (c.moveToNext()) {
                list.add(c.getString(c.getColumnIndex("descrizione")));
            }
        }
        return list;
    }

    @Test
    public void eachTableInsertsQueriesUpdatesAndRefusesDuplicates() {
        ContentResolver cr = app().getContentResolver();
        for (String table : TABLES) {
            Uri uri = uri(table);
            // A one-element array lets the anonymous observer increment a counter from the loop
            // body, which a plain local variable would not allow.
            int[] changes = {0};
            // This cursor is opened only to carry the observer; change notifications on the table
            // URI reach it until it is closed.
            Cursor watched = cr.query(uri, null, null, null, null);
            watched.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changes[0]++;
                }
            });
            ContentValues values = row("T1", "uno");
            // Only categorie is given the extra cx_id column here.
            if (table.equals("categorie")) {
                values.put("cx_id", "X1");
            }
            Uri inserted = cr.insert(uri, values);
            assertNotNull(table, inserted);
            // A new row's URI is expected to be the table URI followed by a slash and the row's
            // id.
            assertTrue(table + " " + inserted, inserted.toString().startsWith(uri + "/"));
            // The same values inserted again give null instead of throwing, and the next
            // assertion's one-element list shows that no second row was added.
            assertNull(table, cr.insert(uri, values));
            assertEquals(table, Arrays.asList("uno"), descrizioni(cr, uri, "T1"));
            assertEquals(table, 1, cr.update(uri, row("T1", "due"), "id=?", new String[]{"T1"}));
            // Updating an id that does not exist matches 0 rows and creates nothing.
            assertEquals(table, 0, cr.update(uri, row("T9", "tre"), "id=?", new String[]{"T9"}));
            assertEquals(table, Arrays.asList("due"), descrizioni(cr, uri, "T1"));
            // Expected count 2: the first insert and the update of T1; the refused duplicate and
            // the zero-row update must not notify.
            assertEquals(table + ": the insert and the update that changed a row", 2, changes[0]);
            watched.close();
            assertEquals("vnd.android.cursor.dir/vnd.it.dortevio.mobile.lamiera." + table, cr.getType(uri));
        }
    }

    @Test
    public void unknownAndPerRowUrisThrowInEachCall() {
        ContentResolver cr = app().getContentResolver();
        // Two unknown names plus two per-row forms of exibitor: query is expected to throw
        // IllegalArgumentException, while insert, update and getType throw
        // UnsupportedOperationException.
        for (String path : new String[]{"category", "service", "exibitor/5", "exibitor/5/marchi"}) {
            Uri uri = uri(path);
            assertThrows(path, IllegalArgumentException.class, () -> cr.query(uri, null, null, null, null));
            assertThrows(path, UnsupportedOperationException.class, () -> cr.insert(uri, row("T1", "x")));
            assertThrows(path, UnsupportedOperationException.class, () -> cr.update(uri, row("T1", "x"), null, null));
            assertThrows(path, UnsupportedOperationException.class, () -> cr.getType(uri));
        }
    }

    @Test
    public void databaseHelperClearsAndDeletesRows() {
        ContentResolver cr = app().getContentResolver();
        DatabaseHelper helper = new DatabaseHelper(app());
        // marchi starts empty in this test, so the counts below are exact.
        assertTrue(helper.isEmpty("marchi"));
        // parseId reads the last segment of the returned URI as the numeric row id that deleteById
        // expects.
        long first = ContentUris.parseId(cr.insert(uri("marchi"), row("M1", "a")));
        cr.insert(uri("marchi"), row("M2", "b"));
        cr.insert(uri("marchi"), row("M3", "c"));
        assertFalse(helper.isEmpty("marchi"));
        assertEquals(1, helper.deleteById("marchi", first));
        // Deleting the same id a second time finds nothing and returns 0.
        assertEquals(0, helper.deleteById("marchi", first));
        assertEquals(1, helper.delete("marchi", "id=?", new String[]{"M2"}));
        assertEquals(Arrays.asList("c"), descrizioni(cr, uri("marchi"), "M3"));
        // clearTable returns the number of rows it removed: only M3 is left, so 1.
        assertEquals(1, helper.clearTable("marchi"));
        assertTrue(helper.isEmpty("marchi"));
        cr.insert(uri("document"), row("D1", "a"));
        cr.insert(uri("document"), row("D2", "b"));
        // Two rows give 2; a second clear on the now empty table gives 0.
        assertEquals(2, helper.clearTable("document"));
        assertEquals(0, helper.clearTable("document"));
    }

    @Test
    public void getExibitorReadsAStoredRow() {
        String[] columns = {"id", "descrizione", "telefono", "email", "indirizzo", "citta", "stato", "codice", "sitoweb",
                "cap", "fax", "id_padre", "codice_stand", "codice_padiglione"};
        ContentValues values = new ContentValues();
        List<String> expected = new ArrayList<>();
        for (String column : columns) {
            // Each column gets its own name plus "!" and id gets T7, so telefono stores
            // "telefono!"; a getter wired to the wrong column shows up as a mismatch in the
            // compared lists.
            values.put(column, column.equals("id") ? "T7" : column + "!");
            expected.add(values.getAsString(column));
        }
        app().getContentResolver().insert(DBBaseColumns.Exibitor.CONTENT_URI, values);
        Exibitor e = DatabaseCommon.getExibitor(app(), "T7");
        assertEquals(expected, Arrays.asList(e.getId(), e.getDescrizione(), e.getTelefono(), e.getEmail(), e.getIndirizzo(),
                e.getCitta(), e.getStato(), e.getCodice(), e.getSitoweb(), e.getCap(), e.getFax(), e.getIdPadre(),
                e.getCodiceStand(), e.getCodicePadiglione()));
        // An id with no row gives null, not an empty Exibitor.
        assertNull(DatabaseCommon.getExibitor(app(), "T8"));
    }
}
