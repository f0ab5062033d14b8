/*
 * Looks up one exhibitor row by id through the app's ContentResolver and copies its columns into a
 * new Exibitor, returning null when no row matches.
 */
package it.dortevio.mobile.lamiera.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.models.category.Exibitor;

public class DatabaseCommon {

    public static Exibitor getExibitor(Context context, String _id) {

        Exibitor exibitor = null;

        ContentResolver cr = context.getContentResolver();

        // Matches on the "id" column with a bound argument, so _id is never spliced into the SQL
        // text.
        Cursor cursor_exibitor = cr.query(DBBaseColumns.Exibitor.CONTENT_URI, null, "id=?", new String[]{_id}, null);

        if (cursor_exibitor != null && cursor_exibitor.getCount() > 0) {
            String id, descrizione, telefono, email, indirizzo, citta, stato, fax, sitoweb, cap, codice, id_padre, codice_stand, codice_padiglione;
            // Each row builds a fresh Exibitor and overwrites the previous one, so if several rows
            // share the id the last row wins.
            while (cursor_exibitor.moveToNext()) {

                id = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("id"));
                descrizione = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("descrizione"));
                telefono = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("telefono"));
                email = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("email"));
                indirizzo = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("indirizzo"));
                citta = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("citta"));
                stato = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("stato"));
                codice = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("codice"));
                sitoweb = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("sitoweb"));
                cap = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("cap"));
                fax = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("fax"));
                id_padre = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("id_padre"));
                codice_stand = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("codice_stand"));
                codice_padiglione = cursor_exibitor.getString(cursor_exibitor.getColumnIndex("codice_padiglione"));

                exibitor = new Exibitor();
                exibitor.setId(id);
                exibitor.setDescrizione(descrizione);
                exibitor.setTelefono(telefono);
                exibitor.setEmail(email);
                exibitor.setIndirizzo(indirizzo);
                exibitor.setCitta(citta);
                exibitor.setStato(stato);
                exibitor.setCodice(codice);
                exibitor.setSitoweb(sitoweb);
                exibitor.setCap(cap);
                exibitor.setFax(fax);
                exibitor.setIdPadre(id_padre);
                exibitor.setCodiceStand(codice_stand);
                exibitor.setCodicePadiglione(codice_padiglione);

            }
        }

        //close cursor

        if (cursor_exibitor != null && !cursor_exibitor.isClosed()) {
            // Closed on every path, whether or not rows were found; a null cursor skips this.
            cursor_exibitor.close();
        }

        // Null when the query returned no cursor or zero rows.
        return exibitor;
    }
}
