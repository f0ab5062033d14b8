/*
 * Models one event record: nome, descrizione and ubicazione each paired with an Alt variant, a
 * descrizioneTipoEvento and a codicePadiglione, date strings, a giornataIntera flag, an exhibitor
 * id, attached documents and sync fields. Jackson binds it through its fields only and, unlike
 * Document and Exibitor, it is not Parcelable. EventResponse carries a list of these.
 */
package it.dortevio.mobile.lamiera.models.event;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import it.dortevio.mobile.lamiera.models.document.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * With getters ignored by Jackson, getDateTime and the lazy getDocumenti neither add nor change
 * JSON keys; unknown keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Event {

    private String id;
    private String codice;
    private String nome;
    private String nomeAlt;
    private String descrizione;
    private String descrizioneAlt;
    private String descrizioneTipoEvento;
    private String codicePadiglione;
    /**
     * dataInizio, dataFine and dataOra are plain strings; no format is parsed or checked here, so
     * comparing them as dates is left to callers.
     */
    private String dataInizio;
    private String dataFine;
    /**
     * Primitive, so it is false when the JSON omits it rather than null.
     */
    private boolean giornataIntera;
    private String organizzatoDa;
    private String ubicazione;
    private String ubicazioneAlt;
    private String idEspositore;
    /**
     * Can be null after JSON input that lacks or nulls it; getDocumenti turns null into a stored
     * empty list.
     */
    private List<Document> documenti;
    private String appid;
    private String dataOra;
    /**
     * Defaults to 0 when absent from JSON, like sync in Document and Exibitor.
     */
    private int sync;
    private String bid;

    public Event() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNomeAlt() {
        return nomeAlt;
    }

    public void setNomeAlt(String nomeAlt) {
        this.nomeAlt = nomeAlt;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getDescrizioneAlt() {
        return descrizioneAlt;
    }

    public void setDescrizioneAlt(String descrizioneAlt) {
        this.descrizioneAlt = descrizioneAlt;
    }

    public String getDescrizioneTipoEvento() {
        return descrizioneTipoEvento;
    }

    public void setDescrizioneTipoEvento(String descrizioneTipoEvento) {
        this.descrizioneTipoEvento = descrizioneTipoEvento;
    }

    public String getCodicePadiglione() {
        return codicePadiglione;
    }

    public void setCodicePadiglione(String codicePadiglione) {
        this.codicePadiglione = codicePadiglione;
    }

    public String getDataInizio() {
        return dataInizio;
    }

    public void setDataInizio(String dataInizio) {
        this.dataInizio = dataInizio;
    }

    public String getDataFine() {
        return dataFine;
    }

    public void setDataFine(String dataFine) {
        this.dataFine = dataFine;
    }

    /**
     * Named getX rather than isX; because Jackson ignores getters here, the name has no effect on
     * the JSON key.
     */
    public boolean getGiornataIntera() {
        return giornataIntera;
    }

    public void setGiornataIntera(boolean giornataIntera) {
        this.giornataIntera = giornataIntera;
    }

    public String getOrganizzatoDa() {
        return organizzatoDa;
    }

    public void setOrganizzatoDa(String organizzatoDa) {
        this.organizzatoDa = organizzatoDa;
    }

    public String getUbicazione() {
        return ubicazione;
    }

    public void setUbicazione(String ubicazione) {
        this.ubicazione = ubicazione;
    }

    public String getUbicazioneAlt() {
        return ubicazioneAlt;
    }

    public void setUbicazioneAlt(String ubicazioneAlt) {
        this.ubicazioneAlt = ubicazioneAlt;
    }

    public String getIdEspositore() {
        return idEspositore;
    }

    public void setIdEspositore(String idEspositore) {
        this.idEspositore = idEspositore;
    }

    /**
     * On first call with a null field, stores and returns a new empty list, so additions through
     * the returned list persist; setDocumenti(null) resets this state.
     */
    public List<Document> getDocumenti() {
        if (documenti == null) {
            documenti = new ArrayList<>();
        }
        return documenti;
    }

    /**
     * Stores the given list itself, so later changes to it by the caller show through
     * getDocumenti.
     */
    public void setDocumenti(List<Document> documenti) {
        this.documenti = documenti;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getDataOra() {
        return dataOra;
    }

    public void setDataOra(String dataOra) {
        this.dataOra = dataOra;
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

    /**
     * Returns dataInizio, not dataOra, so reading a date through this method, named like
     * getDateTime on Document and Exibitor, gives the same value as getDataInizio.
     */
    public String getDateTime() {
        return dataInizio;
    }
}
