/*
 * A GML position: coordinate values plus the dimension. Two Points are equal when their dimensions
 * match and their coordinate lists are equal element by element, or both null; hashCode combines
 * the same two parts, so it agrees with equals.
 */
package it.dortevio.mobile.lamiera.gml.geometry;

import java.util.List;
import java.util.Objects;

public class Point extends Geometry {
    private List<Double> coordinates;

    public Point(int srsDimension, List<Double> coordinates) {
        super(srsDimension);
        this.coordinates = coordinates;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).getSrsDimension() == getSrsDimension()
                && Objects.equals(((Point) o).coordinates, coordinates);
    }

    @Override
    public int hashCode() {
        return 31 * getSrsDimension() + Objects.hashCode(coordinates);
    }
}
