/*
 * A GML polygon: a list of LinearRings plus the dimension, kept without copying it.
 */
package it.dortevio.mobile.lamiera.gml.geometry;

import java.util.List;

public class Polygon extends Geometry {
    private List<LinearRing> linearRings;

    public Polygon(int srsDimension, List<LinearRing> linearRings) {
        super(srsDimension);
        this.linearRings = linearRings;
    }

    public List<LinearRing> getLinearRings() {
        return linearRings;
    }
}
