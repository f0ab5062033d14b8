/*
 * Keeps one SQLiteOpenHelper per application context and builds the schema from TABLES, read as
 * triples of name, columns and unique key. Every listed column becomes TEXT, and each table also
 * gets an autoincrement _id. Any version change drops and recreates all tables, so their rows are
 * lost.
 */
package it.dortevio.mobile.lamiera.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import it.dortevio.mobile.lamiera.manager.CommonMethods;

/**
 * Helper of the content database behind DBContentProvider. Each table has "_id" (DatabaseHelper.deleteById)
 * and a unique key, so a duplicate insertOrThrow raises SQLiteConstraintException.
 */
public class SQLiteDatabase extends SQLiteOpenHelper {
    /**
     * Replaced whenever getInstance sees a different application context.
     */
    private static SQLiteDatabase instance;

    // table, columns, unique key
    private static final String[] TABLES = {
            "eventresponse", "id, descrizione", "id",
            "event", "id, codice, nome, nome_alt, descrizione, descrizione_alt, descrizione_tipo_evento, codice_padiglione, "
                    + "data_inizio, data_fine, giornata_intera, organizzato_da, ubicazione, ubicazione_alt, id_espositore, er_id", "id",
            "exibitor", "id, descrizione, telefono, email, indirizzo, citta, stato, codice, sitoweb, cap, fax, id_padre, "
                    + "codice_stand, codice_padiglione, flg_associato, ibag_available, cr_id, cg_id", "id",
            "eventi", "id, descrizione, ex_id", "id",
            "categorie", "id, descrizione, descrizione_alt, cx_id", "id, cx_id",
            "document", "id, titolo, descrizione, nome_file, dimensioni, numero_pagine, date_time, b_flag, et_id, ex_id, exhibitor", "id",
            "marchi", "id, descrizione, ex_id", "id"
    };

    private final Context context;

    private SQLiteDatabase(Context context) {
        super(context, CommonMethods.DATABASE_NAME, null, CommonMethods.DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized SQLiteDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The contexts are compared by identity, so only a different Application object creates a
        // new helper.
        if (instance == null || instance.context != app) {
            instance = new SQLiteDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(android.database.sqlite.SQLiteDatabase db) {
        // Steps by three through name, columns and key, so TABLES must hold a multiple of three
        // entries.
        for (int i = 0; i < TABLES.length; i += 3) {
            // For "eventresponse" this builds "CREATE TABLE eventresponse (_id INTEGER PRIMARY KEY
            // AUTOINCREMENT, id TEXT, descrizione TEXT, UNIQUE (id))": each comma becomes " TEXT,"
            // and the last column gets " TEXT" appended. "categorie" is unique on the pair id,
            // cx_id.
            db.execSQL("CREATE TABLE " + TABLES[i] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TABLES[i + 1].replace(",", " TEXT,") + " TEXT, UNIQUE (" + TABLES[i + 2] + "))");
        }
    }

    @Override
    public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = 0; i < TABLES.length; i += 3) {
            // Runs on any version change, upward or downward in number, and discards every stored
            // row before onCreate rebuilds the tables.
            db.execSQL("DROP TABLE IF EXISTS " + TABLES[i]);
        }
        onCreate(db);
    }
}
