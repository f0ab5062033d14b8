/*
 * Holds a list of tile strings plus gml, gmlServizi and infoJson strings, the last three matching
 * the fields of each Padiglioni entry.
 */
package it.dortevio.mobile.lamiera.models.map;

import java.util.List;

public class Masterplan {

    private List<String> tiles;
    private String gml;
    private String gmlServizi;
    private String infoJson;

    public Masterplan() {
    }

    /**
     * Returns null rather than an empty list when no tiles were set.
     */
    public List<String> getTiles() {
        return tiles;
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
