/*
 * A GML linear ring: ordered Points plus the dimension; the given list is stored uncopied.
 */
package it.dortevio.mobile.lamiera.gml.geometry;

import java.util.List;

public class LinearRing extends Geometry {
    private List<Point> points;

    public LinearRing(int srsDimension, List<Point> points) {
        super(srsDimension);
        this.points = points;
    }

    public List<Point> getPoints() {
        return points;
    }
}
