/*
 * Top of the map data, holding one Masterplan plus a list of Padiglioni entries.
 */
package it.dortevio.mobile.lamiera.models.map;

import java.util.ArrayList;
import java.util.List;

public class MapResponse {

    private Masterplan masterplan;
    private List<Padiglioni> padiglioni;

    public MapResponse() {
    }

    public Masterplan getMasterplan() {
        return masterplan;
    }

    /**
     * Replaces a null list with a stored empty one, so callers can iterate without a null check;
     * getMasterplan has no such guard and can return null.
     */
    public List<Padiglioni> getPadiglioni() {
        if (padiglioni == null) {
            padiglioni = new ArrayList<>();
        }
        return padiglioni;
    }
}
