/*
 * A GML multi point: a list of Points plus the dimension, stored uncopied.
 */
package it.dortevio.mobile.lamiera.gml.geometry;

import java.util.List;

public class MultiPoint extends Geometry {
    private List<Point> points;

    public MultiPoint(int srsDimension, List<Point> points) {
        super(srsDimension);
        this.points = points;
    }

    public List<Point> getPoints() {
        return points;
    }
}
