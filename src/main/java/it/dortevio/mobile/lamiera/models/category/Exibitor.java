/*
 * Models one exhibitor record made of contact, stand and sync strings, one int, and nested lists
 * of Marchi, Document and Category. Jackson binds it straight through its fields, and as a
 * Parcelable its write and read methods list the same 23 values in the same order. Nested lists
 * are parceled through each element type's CREATOR, so the parcel layouts of those three classes
 * become part of this one.
 */
package it.dortevio.mobile.lamiera.models.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import it.dortevio.mobile.lamiera.models.document.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson binds through the fields and skips getters and setters, so the lazy list getters play no
 * part in JSON, and keys with no matching field are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Exibitor implements Parcelable {

    private String id;
    private String descrizione;
    private String telefono;
    private String email;
    private String indirizzo;
    private String citta;
    private String stato;
    private String codice;
    private String sitoweb;
    private String cap;
    private String fax;
    private String idPadre;
    private String codiceStand;
    private String codicePadiglione;
    private String flg_associato;
    private String ibag_available;
    /**
     * The three lists can be null after JSON or Parcel input; each getter below replaces null with
     * a stored empty list.
     */
    private List<Marchi> marchi;
    private List<Document> documenti;
    private List<Category> categorie;
    private String appid;
    private String dateTime;
    /**
     * sync is the only primitive field: it defaults to 0 when JSON omits it and is parceled with
     * writeInt and readInt rather than as a string.
     */
    private int sync;
    private String bid;

    public Exibitor() {
    }

    /**
     * Must read values in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so swapping telefono and email here would store each value in the other field, and an
     * extra read would shift every later value.
     */
    protected Exibitor(Parcel in) {
        id = in.readString();
        descrizione = in.readString();
        telefono = in.readString();
        email = in.readString();
        indirizzo = in.readString();
        citta = in.readString();
        stato = in.readString();
        codice = in.readString();
        sitoweb = in.readString();
        cap = in.readString();
        fax = in.readString();
        idPadre = in.readString();
        codiceStand = in.readString();
        codicePadiglione = in.readString();
        flg_associato = in.readString();
        ibag_available = in.readString();
        // Each typed list is rebuilt with its element class's CREATOR; a list that was null when
        // written is read back as null.
        marchi = in.createTypedArrayList(Marchi.CREATOR);
        documenti = in.createTypedArrayList(Document.CREATOR);
        categorie = in.createTypedArrayList(Category.CREATOR);
        appid = in.readString();
        dateTime = in.readString();
        sync = in.readInt();
        bid = in.readString();
    }

    public static final Creator<Exibitor> CREATOR = new Creator<Exibitor>() {
        @Override
        public Exibitor createFromParcel(Parcel in) {
            return new Exibitor(in);
        }

        @Override
        public Exibitor[] newArray(int size) {
            return new Exibitor[size];
        }
    };

    /**
     * Returns 0 because the parcel holds only strings, ints and typed lists, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(descrizione);
        dest.writeString(telefono);
        dest.writeString(email);
        dest.writeString(indirizzo);
        dest.writeString(citta);
        dest.writeString(stato);
        dest.writeString(codice);
        dest.writeString(sitoweb);
        dest.writeString(cap);
        dest.writeString(fax);
        dest.writeString(idPadre);
        dest.writeString(codiceStand);
        dest.writeString(codicePadiglione);
        dest.writeString(flg_associato);
        dest.writeString(ibag_available);
        // Writes the raw fields rather than calling the getters, so a list that was never
        // requested is written as null instead of as an empty list.
        dest.writeTypedList(marchi);
        dest.writeTypedList(documenti);
        dest.writeTypedList(categorie);
        dest.writeString(appid);
        dest.writeString(dateTime);
        dest.writeInt(sync);
        dest.writeString(bid);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getSitoweb() {
        return sitoweb;
    }

    public void setSitoweb(String sitoweb) {
        this.sitoweb = sitoweb;
    }

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getIdPadre() {
        return idPadre;
    }

    public void setIdPadre(String idPadre) {
        this.idPadre = idPadre;
    }

    public String getCodiceStand() {
        return codiceStand;
    }

    public void setCodiceStand(String codiceStand) {
        this.codiceStand = codiceStand;
    }

    public String getCodicePadiglione() {
        return codicePadiglione;
    }

    public void setCodicePadiglione(String codicePadiglione) {
        this.codicePadiglione = codicePadiglione;
    }

    public String getFlg_associato() {
        return flg_associato;
    }

    public void setFlg_associato(String flg_associato) {
        this.flg_associato = flg_associato;
    }

    public String getIbag_available() {
        return ibag_available;
    }

    public void setIbag_available(String ibag_available) {
        this.ibag_available = ibag_available;
    }

    /**
     * Creates and stores an empty list on the first call when the field is null, so callers can
     * add brands and see them kept; there is no setter for this list.
     */
    public List<Marchi> getMarchi() {
        if (marchi == null) {
            marchi = new ArrayList<>();
        }
        return marchi;
    }

    /**
     * Follows the same lazy rule as getMarchi; setDocumenti can put null back, after which the
     * next call creates a fresh empty list.
     */
    public List<Document> getDocumenti() {
        if (documenti == null) {
            documenti = new ArrayList<>();
        }
        return documenti;
    }

    public void setDocumenti(List<Document> documenti) {
        this.documenti = documenti;
    }

    /**
     * Lazy like the other list getters; with no setter, the list is filled by JSON or Parcel input
     * or by adding to the list returned here.
     */
    public List<Category> getCategorie() {
        if (categorie == null) {
            categorie = new ArrayList<>();
        }
        return categorie;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Stored as given with no format check, so any string, including null, is accepted.
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }
}
