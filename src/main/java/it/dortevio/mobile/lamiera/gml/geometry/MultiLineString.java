/*
 * A GML multi line string: a list of LineStrings plus the dimension, stored as given, without
 * copying.
 */
package it.dortevio.mobile.lamiera.gml.geometry;

import java.util.List;

public class MultiLineString extends Geometry {
    private List<LineString> lineStrings;

    public MultiLineString(int srsDimension, List<LineString> lineStrings) {
        super(srsDimension);
        this.lineStrings = lineStrings;
    }

    public List<LineString> getLineStrings() {
        return lineStrings;
    }
}
