package it.dortevio.mobile.lamiera.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Shared names for DBContentProvider and its callers: content URIs, MIME types and column names.
 * The path strings are also the SQLite table names the provider uses, so renaming a path means
 * changing the provider's table literals too. For example, Event.CONTENT_TYPE is
 * vnd.android.cursor.dir/vnd.it.dortevio.mobile.lamiera.event, and CONTENT_ITEM_TYPE is the same
 * with item in place of dir.
 */
public class DBBaseColumns {
    /**
     * Content provider authority.
     */
    public static final String CONTENT_AUTHORITY = "it.dortevio.mobile.lamiera";

    /**
     * Base URI. (content://it.dortevio.mobile.lamiera)
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Path components of the provider resources.
     */
    public static final String PATH_EVENT = "event";
    public static final String PATH_DOCUMENT = "document";
    /**
     * Matched character for character. The spelling "exibitor" must stay identical here, in the
     * provider's matcher and in its table literal.
     */
    public static final String PATH_EXIBITOR = "exibitor";
    public static final String PATH_CATEGORY = "category";
    /**
     * PATH_CATEGORIE and PATH_CATEGORY differ by one letter and address different tables.
     */
    public static final String PATH_CATEGORIE = "categorie";
    public static final String PATH_EVENTI = "eventi";
    public static final String PATH_MARCHI = "marchi";

    private static final String PATH_SERVICE = "service";
    public static final String PATH_CATEGORY_RESPONSE = "categoryresponse";

    /**
     * Constants for the Event table of the Android content provider.
     */
    public static class Event implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EVENT).build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_EVENT;

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_EVENT;
        /**
         * Column names are the exact strings that SQL clauses and ContentValues keys must use.
         */
        public static final String ORGANIZZATO_DA = "organizzato_da";
        public static final String NOME_ALT = "nome_alt";
        public static final String NOME = "nome";
        public static final String ID_ESPOSITORE = "id_espositore";
        /**
         * This is the "id" column. It is separate from BaseColumns._ID ("_id"), which the class
         * inherits through the interface.
         */
        public static final String ID = "id";
        public static final String GIORNATA_INTERA = "giornata_intera";
        public static final String ER_ID = "er_id";
        public static final String DESCRIZIONE_TIPO_EVENTO = "descrizione_tipo_evento";
        public static final String DESCRIZIONE_ALT = "descrizione_alt";
        public static final String DESCRIZIONE = "descrizione";
        public static final String DATA_INIZIO = "data_inizio";
        public static final String DATA_FINE = "data_fine";
        public static final String CODICE_PADIGLIONE = "codice_padiglione";
        public static final String CODICE = "codice";
        public static final String UBICAZIONE = "ubicazione";
        public static final String UBICAZIONE_ALT = "ubicazione_alt";
    }

    /**
     * Constants for the Service table of the Android content provider.
     */
    public static class Service implements BaseColumns {
        public static final String ID = "id";
    }

    /**
     * Constants for the CategoryResponse table of the Android content provider.
     */
    public static class CategoryResponse implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY_RESPONSE).build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_CATEGORY_RESPONSE;

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_CATEGORY_RESPONSE;

        public static final String ID = "id";
        public static final String DESCRIZIONE = "descrizione";
        public static final String DESCRIZIONE_ALT = "descrizione_alt";
        public static final String NUMERO_FIGLI = "numero_figli";
        public static final String IMAGE = "image";
    }

    /**
     * Constants for the EventResponse table of the Android content provider.
     */
    public static class EventResponse implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("eventresponse").build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "eventresponse";

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "eventresponse";

        /**
         * The URI and MIME types of EventResponse use the literal "eventresponse", not a PATH
         * constant. It must equal the string the provider registers and uses as a table name.
         */
        public static final String ID = "id";
        public static final String DESCRIZIONE = "descrizione";
    }

    /**
     * Constants for the Document table of the Android content provider.
     */
    public static class Document implements BaseColumns {
        /**
         * "exhibitor" (with an h) is a column name. It is not PATH_EXIBITOR ("exibitor").
         */
        public static final String EXHIBITOR = "exhibitor";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DOCUMENT).build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_DOCUMENT;

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_DOCUMENT;

        public static final String ID = "id";
        public static final String TITOLO = "titolo";
        public static final String DESCRIZIONE = "descrizione";
        public static final String ET_ID = "et_id";
        public static final String NOME_FILE = "nome_file";
        public static final String DIMENSIONI = "dimensioni";
        public static final String NUMERO_PAGINE = "numero_pagine";
        public static final String DATE_TIME = "date_time";
        public static final String B_FLAG = "b_flag";
        public static final String EX_ID = "ex_id";


    }
    /**
     * Constants for the Marchi table of the Android content provider.
     */
    public static class Marchi implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("marchi").build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "marchi";

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "marchi";

        /**
         * The literal "marchi" used above must stay equal to PATH_MARCHI, which is what the
         * provider's matcher registers.
         */
        public static final String ID = "id";
        public static final String DESCRIZIONE = "descrizione";
        public static final String EX_ID = "ex_id";
    }
    /**
     * Constants for the Eventi table of the Android content provider.
     */
    public static class Eventi implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("eventi").build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "eventi";

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "eventi";

        /**
         * The literal "eventi" used above must stay equal to PATH_EVENTI, which is what the
         * provider's matcher registers.
         */
        public static final String ID = "id";
        public static final String DESCRIZIONE = "descrizione";
        public static final String EX_ID = "ex_id";
    }
    /**
     * Constants for the Categorie table of the Android content provider.
     */
    public static class Categorie implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("categorie").build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "categorie";

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + "categorie";

        /**
         * The literal "categorie" used above must stay equal to PATH_CATEGORIE, which is what the
         * provider's matcher registers.
         */
        public static final String ID = "id";
        public static final String DESCRIZIONE = "descrizione";
        public static final String DESCRIZIONE_ALT = "descrizione_alt";
        /**
         * The constant is EX_ID but the column is "cx_id". SQL and ContentValues only ever see the
         * value.
         */
        public static final String EX_ID = "cx_id";
    }

    /**
     * Constants for the Exibitor table of the Android content provider.
     */
    public static class Exibitor implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXIBITOR).build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_EXIBITOR;

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_EXIBITOR;

        /**
         * Content Provider Column Names.
         */
        public static final String ID                   = "id";
        /**
         * ID above is again the "id" column, not BaseColumns._ID.
         */
        public static final String DESCRIZIONE          = "descrizione";
        public static final String FLG_ASSOCIATO        = "flg_associato";
        public static final String IBAG_AVAILABLE       = "ibag_available";
        public static final String ID_PADRE             = "id_padre";
        public static final String STATO                = "stato";
        public static final String INDIRIZZO            = "indirizzo";
        public static final String CAP                  = "cap";
        public static final String CITTA                = "citta";
        public static final String TELEFONO             = "telefono";
        public static final String EMAIL                = "email";
        public static final String SITOWEB              = "sitoweb";
        /**
         * Same column name as Event.CODICE_PADIGLIONE.
         */
        public static final String CODICE_PADIGLIONE    = "codice_padiglione";
        public static final String CODICE_STAND         = "codice_stand";
        public static final String CODICE               = "codice";
        /**
         * CR_ID and CG_ID have the same names as the columns in Category.
         */
        public static final String CR_ID                = "cr_id";
        public static final String CG_ID                = "cg_id";
        public static final String FAX                  = "fax";

    }

    /**
     * Constants for the Category table of the Android content provider.
     */
    public static class Category implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY).build();

        /**
         * Mime type for a list of entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_CATEGORY;

        /**
         * Mime type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
                + CONTENT_AUTHORITY + "." + PATH_CATEGORY;

        /**
         * Column names shared with CategoryResponse: ID, DESCRIZIONE, DESCRIZIONE_ALT and
         * NUMERO_FIGLI.
         */
        public static final String ID = "id";
        public static final String DESCRIZIONE = "descrizione";
        public static final String DESCRIZIONE_ALT = "descrizione_alt";
        public static final String NUMERO_FIGLI = "numero_figli";
        public static final String CR_ID = "cr_id";
        public static final String CG_ID = "cg_id";
    }

}
