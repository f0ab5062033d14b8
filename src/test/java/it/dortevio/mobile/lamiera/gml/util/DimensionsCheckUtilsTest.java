/*
 * Checks the dimension and emptiness rules of DimensionsCheckUtils on geometry built in memory,
 * with no Android classes involved. p builds a Point from a dimension count and coordinates. FLAT,
 * SOLID and MIXED are point lists whose points are all 2-dimensional, all 3-dimensional, or a mix.
 * Each container takes its own dimension as its first argument. The tests expect a check to pass
 * when every point and member shares that dimension, and to fail when any point or member differs
 * or any list at any level is empty. isLinearRingClosed is tested on its own, on point equality.
 */
package it.dortevio.mobile.lamiera.gml.util;

import static it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils.checkLineString;
import static it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils.checkLinearRing;
import static it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils.checkMultiLineString;
import static it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils.checkMultiPoint;
import static it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils.checkMultiPolygon;
import static it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils.checkPolygon;
import static it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils.isLinearRingClosed;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import it.dortevio.mobile.lamiera.gml.geometry.LineString;
import it.dortevio.mobile.lamiera.gml.geometry.LinearRing;
import it.dortevio.mobile.lamiera.gml.geometry.MultiLineString;
import it.dortevio.mobile.lamiera.gml.geometry.MultiPoint;
import it.dortevio.mobile.lamiera.gml.geometry.MultiPolygon;
import it.dortevio.mobile.lamiera.gml.geometry.Point;
import it.dortevio.mobile.lamiera.gml.geometry.Polygon;

/** The checks the map runs on a stand's GML polygon, on plain geometry objects. */
public class DimensionsCheckUtilsTest {

    /**
     * FLAT has four 2-D points whose last equals its first, so it forms a closed ring; SOLID has
     * three 3-D points, also closed; MIXED puts a 3-D point between two 2-D ones.
     */
    private static final List<Point> FLAT = List.of(p(2, 0, 0), p(2, 0, 9), p(2, 9, 9), p(2, 0, 0));
    private static final List<Point> SOLID = List.of(p(3, 0, 0, 0), p(3, 0, 9, 0), p(3, 0, 0, 0));
    private static final List<Point> MIXED = List.of(p(2, 0, 0), p(3, 0, 9, 0), p(2, 0, 0));

    @Test
    public void geometriesOfOneDimensionPass() {
        // The same ring object is reused in several containers below, because the checks only read
        // it.
        LinearRing ring = new LinearRing(2, FLAT);
        assertTrue(checkLinearRing(ring));
        assertTrue(checkLineString(new LineString(2, FLAT)));
        assertTrue(checkMultiPoint(new MultiPoint(3, SOLID)));
        assertTrue(checkMultiLineString(new MultiLineString(2, List.of(new LineString(2, FLAT), new LineString(2, FLAT)))));
        assertTrue(checkPolygon(new Polygon(2, List.of(ring, ring))));
        assertTrue(checkMultiPolygon(new MultiPolygon(2, List.of(new Polygon(2, List.of(ring))))));
    }

    @Test
    public void aPartOfAnotherDimensionFails() {
        // a point unlike the first one, or all points unlike their container
        assertFalse(checkLinearRing(new LinearRing(2, MIXED)));
        // SOLID's points all agree with each other but not with the 2-D ring, so the container's
        // own dimension is compared too.
        assertFalse(checkLinearRing(new LinearRing(2, SOLID)));
        assertFalse(checkLineString(new LineString(2, MIXED)));
        assertFalse(checkLineString(new LineString(2, SOLID)));
        assertFalse(checkMultiPoint(new MultiPoint(2, MIXED)));
        assertFalse(checkMultiPoint(new MultiPoint(2, SOLID)));
        // The first point matches and the second does not, so the check has to look past the first
        // point.
        assertFalse(checkMultiPoint(new MultiPoint(3, List.of(p(3, 0, 0, 0), p(2, 0, 0)))));
        // a member unlike its container, or a member whose own points fail
        assertFalse(checkMultiLineString(new MultiLineString(2, List.of(new LineString(2, FLAT), new LineString(3, SOLID)))));
        // The member is declared correctly but its own points are mixed, so the check must descend
        // into members.
        assertFalse(checkMultiLineString(new MultiLineString(2, List.of(new LineString(2, MIXED)))));
        LinearRing flat = new LinearRing(2, FLAT);
        assertFalse(checkPolygon(new Polygon(2, List.of(flat, new LinearRing(3, SOLID)))));
        assertFalse(checkPolygon(new Polygon(2, List.of(flat, new LinearRing(2, MIXED)))));
        // The inner ring is consistent with its polygon, but the polygon's 3 differs from the
        // multipolygon's 2.
        assertFalse(checkMultiPolygon(new MultiPolygon(2, List.of(new Polygon(3, List.of(new LinearRing(3, SOLID)))))));
        // The first polygon passes and the second fails, so every member has to be examined, not
        // just the first.
        assertFalse(checkMultiPolygon(new MultiPolygon(2, List.of(new Polygon(2, List.of(flat)), new Polygon(2, List.of(new LinearRing(2, MIXED)))))));
    }

    @Test
    public void emptyGeometriesFail() {
        assertFalse(checkLinearRing(new LinearRing(2, List.of())));
        assertFalse(checkLineString(new LineString(2, List.of())));
        assertFalse(checkMultiPoint(new MultiPoint(2, List.of())));
        assertFalse(checkMultiLineString(new MultiLineString(2, List.of())));
        // The container is not empty, but its only member is, and that still fails.
        assertFalse(checkMultiLineString(new MultiLineString(2, List.of(new LineString(2, List.of())))));
        assertFalse(checkPolygon(new Polygon(2, List.of())));
        assertFalse(checkPolygon(new Polygon(2, List.of(new LinearRing(2, List.of())))));
        assertFalse(checkMultiPolygon(new MultiPolygon(2, List.of())));
        assertFalse(checkMultiPolygon(new MultiPolygon(2, List.of(new Polygon(2, List.of())))));
    }

    @Test
    public void aRingIsClosedWhenItsLastPointEqualsItsFirst() {
        assertTrue(isLinearRingClosed(new LinearRing(2, FLAT)));
        // Two identical points count as closed, because only the first and the last are compared.
        assertTrue(isLinearRingClosed(new LinearRing(2, List.of(p(2, 1, 1), p(2, 1, 1)))));
        assertFalse(isLinearRingClosed(new LinearRing(2, FLAT.subList(0, 3))));
        // Equal coordinates with a different dimension count are not equal points.
        assertFalse(isLinearRingClosed(new LinearRing(2, List.of(p(2, 0, 0), p(3, 0, 0)))));
        // A single point fails even though it is both first and last, so closing needs at least
        // two points.
        assertFalse(isLinearRingClosed(new LinearRing(2, List.of(p(2, 0, 0)))));
        assertFalse(isLinearRingClosed(new LinearRing(2, List.of())));
    }

    /**
     * The varargs are copied into a boxed list, because Point is built from a List of Double.
     */
    private static Point p(int dims, double... coordinates) {
        List<Double> list = new ArrayList<>();
        for (double c : coordinates) {
            list.add(c);
        }
        return new Point(dims, list);
    }
}
