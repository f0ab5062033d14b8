/*
 * Read-only map entry identified by codice, carrying gml, gmlServizi and infoJson strings like
 * Masterplan; MapResponse holds a list of these.
 */
package it.dortevio.mobile.lamiera.models.map;

public class Padiglioni {

    private String codice;
    private String gml;
    private String gmlServizi;
    private String infoJson;

    public Padiglioni() {
    }

    public String getCodice() {
        return codice;
    }

    public String getGml() {
        return gml;
    }

    public String getGmlServizi() {
        return gmlServizi;
    }

    public String getInfoJson() {
        return infoJson;
    }
}
