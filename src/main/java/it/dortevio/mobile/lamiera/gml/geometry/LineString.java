/*
 * A GML line string: ordered Points plus Geometry's dimension; the list is stored uncopied.
 */
package it.dortevio.mobile.lamiera.gml.geometry;

import java.util.List;

public class LineString extends Geometry {
    private List<Point> points;

    public LineString(int srsDimension, List<Point> points) {
        super(srsDimension);
        this.points = points;
    }

    public List<Point> getPoints() {
        return points;
    }
}
