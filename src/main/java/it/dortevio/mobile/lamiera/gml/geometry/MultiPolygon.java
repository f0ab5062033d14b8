/*
 * A GML multi polygon: a list of Polygons plus the dimension, stored uncopied.
 */
package it.dortevio.mobile.lamiera.gml.geometry;

import java.util.List;

public class MultiPolygon extends Geometry {
    private List<Polygon> polygon;

    public MultiPolygon(int srsDimension, List<Polygon> polygon) {
        super(srsDimension);
        this.polygon = polygon;
    }

    public List<Polygon> getPolygon() {
        return polygon;
    }
}
