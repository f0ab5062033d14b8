/*
 * Models one document record: strings such as titolo, descrizione, nomeFile, dimensioni and
 * numeroPagine, the exhibitor and id_event strings, and appid, sync and bid. Jackson binds it
 * through its fields, and as a Parcelable its write and read methods list the same 13 values in
 * the same order. Exibitor embeds a list of these and parcels each one through CREATOR, so this
 * layout is also part of the exhibitor parcel.
 */
package it.dortevio.mobile.lamiera.models.document;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson reads and writes fields directly and ignores getters and setters, so the public bflag
 * and the private fields are treated alike, and unknown keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Document implements Parcelable {

    private String id;
    private String titolo;
    private String descrizione;
    private String nomeFile;
    /**
     * dimensioni and numeroPagine are kept as strings, so no number parsing or range check happens
     * here.
     */
    private String dimensioni;
    private String numeroPagine;
    private String dateTime;
    private String exhibitor;
    private String id_event;
    /**
     * bflag is the one public field and has no getter or setter; it is still bound by Jackson and
     * parceled like the other fields.
     */
    public String bflag;
    private String appid;
    /**
     * sync is an int written with writeInt; it stays 0 when JSON omits it.
     */
    private int sync;
    private String bid;

    public Document() {
    }

    /**
     * Reads the 13 values in writeToParcel's order, with sync as the one int between appid and
     * bid; any mismatch shifts every value that follows it.
     */
    protected Document(Parcel in) {
        id = in.readString();
        titolo = in.readString();
        descrizione = in.readString();
        nomeFile = in.readString();
        dimensioni = in.readString();
        numeroPagine = in.readString();
        dateTime = in.readString();
        exhibitor = in.readString();
        id_event = in.readString();
        bflag = in.readString();
        appid = in.readString();
        sync = in.readInt();
        bid = in.readString();
    }

    /**
     * Exibitor's Parcel constructor uses this through createTypedArrayList to rebuild each element
     * of its documenti list.
     */
    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    /**
     * Returns 0 since nothing in the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(titolo);
        dest.writeString(descrizione);
        dest.writeString(nomeFile);
        dest.writeString(dimensioni);
        dest.writeString(numeroPagine);
        dest.writeString(dateTime);
        dest.writeString(exhibitor);
        dest.writeString(id_event);
        dest.writeString(bflag);
        dest.writeString(appid);
        dest.writeInt(sync);
        dest.writeString(bid);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getNomeFile() {
        return nomeFile;
    }

    public void setNomeFile(String nomeFile) {
        this.nomeFile = nomeFile;
    }

    public String getDimensioni() {
        return dimensioni;
    }

    public void setDimensioni(String dimensioni) {
        this.dimensioni = dimensioni;
    }

    public String getNumeroPagine() {
        return numeroPagine;
    }

    public void setNumeroPagine(String numeroPagine) {
        this.numeroPagine = numeroPagine;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getExhibitor() {
        return exhibitor;
    }

    public void setExhibitor(String exhibitor) {
        this.exhibitor = exhibitor;
    }

    public String getId_event() {
        return id_event;
    }

    public void setId_event(String id_event) {
        this.id_event = id_event;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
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
