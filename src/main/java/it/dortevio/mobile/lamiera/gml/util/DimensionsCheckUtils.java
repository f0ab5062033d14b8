/*
 * Static checks that a geometry and every part inside it report the same SRS dimension, plus a
 * test of whether a ring's ends meet. The checks nest: checkMultiPolygon calls checkPolygon for
 * each polygon, which calls checkLinearRing for each ring, and checkMultiLineString calls
 * checkLineString for each line. Each check stops at the first mismatch. Every check returns false
 * when its own list is empty, so one empty ring or line makes the whole enclosing geometry fail.
 */
package it.dortevio.mobile.lamiera.gml.util;

import it.dortevio.mobile.lamiera.gml.geometry.LineString;
import it.dortevio.mobile.lamiera.gml.geometry.LinearRing;
import it.dortevio.mobile.lamiera.gml.geometry.MultiLineString;
import it.dortevio.mobile.lamiera.gml.geometry.MultiPoint;
import it.dortevio.mobile.lamiera.gml.geometry.MultiPolygon;
import it.dortevio.mobile.lamiera.gml.geometry.Point;
import it.dortevio.mobile.lamiera.gml.geometry.Polygon;

import java.util.List;

public class DimensionsCheckUtils {
	
	private DimensionsCheckUtils() {
	}
	
	/**
	 * Returns true only when the ring has at least one point and every point's dimension equals
	 * both the first point's and the ring's. For example, a ring of dimension 3 with points of
	 * dimension 3, 3 and 2 fails at the third point, and a ring with no points returns false.
	 */
	public static boolean checkLinearRing(LinearRing linearRing){
	    boolean defaultResult = false;
	    boolean result = true;
	    List<Point> points = linearRing.getPoints();
	    if(points.size() != 0){
	    	int dims = points.get(0).getSrsDimension();
	    	for(int i = 0;i<points.size();i++){
	    		if(!(points.get(i).getSrsDimension() == dims && points.get(i).getSrsDimension() == linearRing.getSrsDimension())){
	    			result = false;
	    			break;
	    		}
	    	}
	    	return result;
	    } else {
	    	return defaultResult;
	    }
    }
    
    /**
     * Uses the same rule as the ring check: there must be at least one point, and each point must
     * match both the line string's dimension and the first point's dimension.
     */
    public static boolean checkLineString(LineString lineString){
    	boolean defaultResult = false;
    	boolean result = true;
    	List<Point> points = lineString.getPoints();
    	if(points.size()!= 0){
    		int dims = points.get(0).getSrsDimension();
    		for(int i=0;i<points.size();i++){
    			if(!(points.get(i).getSrsDimension() == lineString.getSrsDimension() && points.get(i).getSrsDimension() == dims)){
    				result = false;
    				break;
    			}
    		}
    		return result;
    	} else {
    		return defaultResult;
    	}
    }
    
    /**
     * Each line string must match the container's dimension and also pass checkLineString. The &&
     * stops early, so a line whose dimension differs from the container's is not checked point by
     * point.
     */
    public static boolean checkMultiLineString(MultiLineString multiLineString){
    	boolean defaultResult = false;
    	boolean result = true;
    	if(multiLineString.getLineStrings().size()!= 0){
    		for(int i =0;i<multiLineString.getLineStrings().size();i++){
    			if(!(multiLineString.getLineStrings().get(i).getSrsDimension() == multiLineString.getSrsDimension() && checkLineString(multiLineString.getLineStrings().get(i)))){
    				result =false;
    				break;
    			}
    		}
    		return result;
    	} else {
    		return defaultResult;
    	}
    }
    
    /**
     * Each point is compared with the first point's dimension, and the first point is compared
     * with the multipoint's dimension. An empty multipoint returns false.
     */
    public static boolean checkMultiPoint(MultiPoint multiPoint){
    	boolean defaultResult = false;
    	boolean result = true;
    	List<Point> points = multiPoint.getPoints();
    	if(points.size() != 0){
    		int dims = points.get(0).getSrsDimension();
    		for(int i=0;i<points.size();i++){
    			if(!(points.get(0).getSrsDimension() == multiPoint.getSrsDimension() && points.get(i).getSrsDimension() == dims)){
    				result =false;
    				break;
    			}
    		}
    		return result;
    	} else {
    		return defaultResult;
    	}
    }
    
    /**
     * Because checkPolygon checks rings and checkLinearRing checks points, this enforces one
     * dimension from the multipolygon down to every point.
     */
    public static boolean checkMultiPolygon(MultiPolygon multiPolygon){
    	boolean defaultResult = false;
    	boolean result = true;
    	List<Polygon> polygons = multiPolygon.getPolygon();
    	if(polygons.size() != 0){
    		for(int i=0;i<polygons.size();i++){
    			if(!(checkPolygon(polygons.get(i)) && polygons.get(i).getSrsDimension() == multiPolygon.getSrsDimension())){
    				// Prints the dimension of the first polygon that fails to standard output
    				// before the loop stops.
    				System.out.println(polygons.get(i).getSrsDimension());
    				result =false;
    				break;
    			}
    		}
    		return result;
    	} else {
    		return defaultResult;
    	}
    }
    
    /**
     * A polygon passes when it has at least one ring and every ring passes checkLinearRing and has
     * the polygon's dimension.
     */
    public static boolean checkPolygon(Polygon polygon){
    	boolean defaultResult = false;
    	boolean result = true;
    	List<LinearRing> linearRings = polygon.getLinearRings();
    	if(linearRings.size()!=0){
    		for(int i=0;i<linearRings.size();i++){
    			if(!(checkLinearRing(linearRings.get(i)) && linearRings.get(i).getSrsDimension() == polygon.getSrsDimension())){
    				result = false;
    				break;
    			}
    			
    		}
    		return result;
    	} else {
    		return defaultResult;
    	}
    }
    
    /**
     * A ring counts as closed when its first and last points are equal by Point.equals. Fewer than
     * two points gives false, so a single point is never treated as a closed ring.
     */
    public static boolean isLinearRingClosed(LinearRing linearRing){
    	boolean result = false;
    	List<Point> points = linearRing.getPoints();
    	if(points.size()>=2){
    		if(points.get(0).equals(points.get(points.size()-1))){
    			result = true;
    		} else {
    			result = false;
    		}
    	} else {
    		result = false;
    	}
    	return result;
    }
	
}
