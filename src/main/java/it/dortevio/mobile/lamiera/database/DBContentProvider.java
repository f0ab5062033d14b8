package it.dortevio.mobile.lamiera.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class DBContentProvider extends ContentProvider {
    private static final String TAG = DBContentProvider.class.getName();
    private static final int EVENT_RESPONSE = 1;
    private static final int EVENT = 2;
    /**
     * The leading zero makes 03 through 06 octal literals; below 8 they equal the decimal values 3
     * to 6, so every match code stays distinct.
     */
    private static final int EXIBITOR = 03;
    private static final int EVENTI = 04;
    private static final int CATEGORIE = 05;
    private static final int DOCUMENT = 06;
    private static final int MARCHI = 17;


    /**
     * Codes for item URIs of the form path/#; the matcher registers them, but none has a case in
     * query, getType, insert or update, so such URIs reach each default branch and throw.
     */
    private static final int EXIBITORS_SINGLE = 9;
    private static final int EVENTI_SINGLE = 13;
    private static final int MARCHI_SINGLE = 19;

    /**
     * Codes for lists nested under one exhibitor, such as exibitor/7/eventi; like the item codes,
     * they have no case in the data methods and throw there.
     */
    private static final int EVENTI_LIST = 14;
    private static final int CATEGORIE_LIST = 15;
    private static final int DOCUMENT_LIST = 16;
    private static final int MARCHI_LIST = 18;

    /**
     * This is the package's own SQLiteDatabase type, not android.database.sqlite.SQLiteDatabase;
     * query, insert and update ask it for the platform database on each call.
     */
    SQLiteDatabase sqliteDatabase; //TODO sistemare istanza

    /**
     * Built once when the class loads and shared by every provider call; the codes it registers
     * are compile-time constants, so they already hold their values when buildUriMatcher runs.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EXIBITOR, EXIBITOR);                 // TODO vnd.android.cursor.dir/vnd.it.dortevio.mobile.lamiera.exibitor
        // The # wildcard matches one numeric segment, so exibitor/7 yields EXIBITORS_SINGLE, while
        // exibitor/abc matches nothing and gives UriMatcher.NO_MATCH (-1).
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EXIBITOR + "/#", EXIBITORS_SINGLE);  // TODO vnd.android.cursor.item/vnd.it.dortevio.mobile.lamiera.exibitor

        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_MARCHI, MARCHI);
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_MARCHI + "/#", MARCHI_SINGLE);
        // The number sits in the middle segment here, as in exibitor/7/marchi, so this pattern
        // cannot collide with marchi/# above.
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EXIBITOR + "/#/" + DBBaseColumns.PATH_MARCHI, MARCHI_LIST);


        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EVENTI, EVENTI);
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EVENTI + "/#", EVENTI_SINGLE);
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EXIBITOR + "/#/" + DBBaseColumns.PATH_EVENTI, EVENTI_LIST);

        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_CATEGORIE, CATEGORIE);
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EXIBITOR + "/#/" + DBBaseColumns.PATH_CATEGORIE, CATEGORIE_LIST);

        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_DOCUMENT, DOCUMENT);
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EXIBITOR + "/#/" + DBBaseColumns.PATH_DOCUMENT, DOCUMENT_LIST);

        // This literal path has no PATH_ constant, yet it must equal the eventresponse table name
        // that query, insert and update use.
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, "eventresponse", EVENT_RESPONSE);
        matcher.addURI(DBBaseColumns.CONTENT_AUTHORITY, DBBaseColumns.PATH_EVENT, EVENT);
        return matcher;
    }


    @Override
    public boolean onCreate() {
        //TODO mettere a posto il distruttore
        // Must be set here: query, insert and update dereference this field without a null check.
        // Returning true reports a successful start.
        sqliteDatabase = SQLiteDatabase.getInstance(getContext());
        return true;
    }



    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // sua istanza
        android.database.sqlite.SQLiteDatabase sqLiteDatabase = sqliteDatabase.getWritableDatabase();
        // A Java assert runs only when assertions are enabled, so in a normal run this line checks
        // nothing.
        assert sqLiteDatabase != null;

        // An unregistered URI gives -1, which lands in the default branch.
        int match = sUriMatcher.match(uri);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch(match) {
            case EVENT_RESPONSE:
                // SQLiteQueryBuilder puts this name into the FROM clause; each literal here must
                // match the table the database actually has.
                builder.setTables("eventresponse");
                break;
            case EVENT:
                builder.setTables("event");
                break;
            case EXIBITOR:
                builder.setTables("exibitor");
                break;
            case EVENTI:
                builder.setTables("eventi");
                break;
            case CATEGORIE:
                builder.setTables("categorie");
                break;
            case DOCUMENT:
                builder.setTables("document");
                break;
            case MARCHI:
                builder.setTables("marchi");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // groupBy and having are passed as null. A null projection selects every column, and a
        // null selection returns every row.
        Cursor queryCursor = builder.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);
        // Binds the cursor to the request URI, so a later notifyChange on that same URI from
        // insert or update marks the cursor as changed.
        queryCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return queryCursor;
    }


    @Override
    public String getType(Uri uri) {
        // Example result for the marchi path:
        // vnd.android.cursor.dir/vnd.it.dortevio.mobile.lamiera.marchi.
        String metaTag = "vnd.android.cursor.";
        String entity;

        int match = sUriMatcher.match(uri);
        switch (match) {
            case EVENT_RESPONSE:        { entity="eventresponse";     break; }
            case EVENT:                 { entity="event";             break; }
            case EXIBITOR:              { entity="exibitor";          break; }
            case EVENTI:                { entity="eventi";            break; }
            case CATEGORIE:             { entity="categorie";         break; }
            case DOCUMENT:              { entity="document";          break; }
            case MARCHI:                { entity="marchi";            break; }
            // Every code without a case throws here, including the item and nested-list codes,
            // while query throws IllegalArgumentException for the same URIs.
            default: throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // All matched URIs are reported as directory types
        return metaTag + "dir/" + "vnd." + DBBaseColumns.CONTENT_AUTHORITY + "." + entity;
    }





    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // sua istanza
        android.database.sqlite.SQLiteDatabase sqLiteDatabase = sqliteDatabase.getWritableDatabase();
        assert sqLiteDatabase != null;

        long idRow;
        // Stays null when the insert hits a constraint, and that null is what the caller gets
        // back.
        Uri uriReturn = null;
        int match = sUriMatcher.match(uri);

        switch (match) {
            case EVENT_RESPONSE:
                try {
                    // insertOrThrow raises SQLiteConstraintException on a constraint violation,
                    // which the catch below handles; other SQLException types are not caught and
                    // reach the caller.
                    idRow = sqLiteDatabase.insertOrThrow("eventresponse",
                            null,
                            contentValues);
                    uriReturn = Uri.parse(DBBaseColumns.EventResponse.CONTENT_URI + "/" + idRow);
                } catch (SQLiteConstraintException sqLiteConstraintException) {
                    Log.d(TAG, "caught the EVENT_RESPONSE contraint.");
                }
                break;
            case EVENT:
                try {
                idRow = sqLiteDatabase.insertOrThrow("event",
                        null,
                        contentValues);
                uriReturn = Uri.parse(DBBaseColumns.Event.CONTENT_URI + "/" + idRow);
                } catch (SQLiteConstraintException sqLiteConstraintException) {
                    Log.d(TAG, "caught the EVENT contraint.");
                }
            break;
            case EXIBITOR: {
                try {
                idRow = sqLiteDatabase.insertOrThrow("exibitor", null, contentValues);
                uriReturn = Uri.parse(DBBaseColumns.Exibitor.CONTENT_URI + "/" + idRow);
                } catch (SQLiteConstraintException sqLiteConstraintException) {
                    Log.d(TAG, "caught the EXIBITOR contraint.");
                }
                break;}
            case EVENTI: {
                try {
                    idRow = sqLiteDatabase.insertOrThrow("eventi", null, contentValues);
                    uriReturn = Uri.parse(DBBaseColumns.Eventi.CONTENT_URI + "/" + idRow);
                } catch (SQLiteConstraintException sqLiteConstraintException) {
                    Log.d(TAG, "caught the EVENTI contraint.");
                }
                break;}
            case CATEGORIE: {
                try {
                    idRow = sqLiteDatabase.insertOrThrow("categorie", null, contentValues);
                    uriReturn = Uri.parse(DBBaseColumns.Categorie.CONTENT_URI + "/" + idRow);
                } catch (SQLiteConstraintException sqLiteConstraintException) {
                    Log.d(TAG, "caught the CATEGORIE contraint.");
                }
                break;}
            case DOCUMENT: {
                try {
                    idRow = sqLiteDatabase.insertOrThrow("document", null, contentValues);
                    uriReturn = Uri.parse(DBBaseColumns.Document.CONTENT_URI + "/" + idRow);
                } catch (SQLiteConstraintException sqLiteConstraintException) {
                    Log.d(TAG, "caught the DOCUMENT contraint.");
                }
                break;}
            case MARCHI: {
                try {
                    idRow = sqLiteDatabase.insertOrThrow("marchi", null, contentValues);
                    uriReturn = Uri.parse(DBBaseColumns.Marchi.CONTENT_URI + "/" + idRow);
                } catch (SQLiteConstraintException sqLiteConstraintException) {
                    Log.d(TAG, "caught the MARCHI contraint.");
                }
                break;}

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The notification goes to the table URI that was passed in, not to the returned item URI,
        // so cursors queried on the table URI are the ones that reload.
        if (uriReturn != null) {
            // the cursors queried on this URI reload
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return uriReturn;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    /**
     * selection and selectionArgs are the WHERE clause and its arguments. A null clause updates
     * every row of the table. Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // sua istanza
        android.database.sqlite.SQLiteDatabase sqLiteDatabase = sqliteDatabase.getWritableDatabase();
        assert sqLiteDatabase != null;

        int status;
        int match = sUriMatcher.match(uri);

        switch (match) {
            case EVENT_RESPONSE:{ status = sqLiteDatabase.update("eventresponse", contentValues, selection, selectionArgs); break; }
            case EVENT:{ status = sqLiteDatabase.update("event", contentValues, selection, selectionArgs); break; }
            case EXIBITOR:{ status = sqLiteDatabase.update("exibitor", contentValues, selection, selectionArgs); break; }
            case EVENTI:{ status = sqLiteDatabase.update("eventi", contentValues, selection, selectionArgs); break; }
            case CATEGORIE:{ status = sqLiteDatabase.update("categorie", contentValues, selection, selectionArgs); break; }
            case DOCUMENT:{ status = sqLiteDatabase.update("document", contentValues, selection, selectionArgs); break; }
            case MARCHI:{ status = sqLiteDatabase.update("marchi", contentValues, selection, selectionArgs); break; }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Zero changed rows, for example from a WHERE that matches nothing, sends no notification.
        if (status > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return status;
    }
}
