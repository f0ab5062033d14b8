package it.dortevio.mobile.lamiera.gml.geometry;

/**
 * Base of the GML geometries: the number of coordinates of each position.
 */
public abstract class Geometry {
    private int srsDimension;

    protected Geometry(int srsDimension) {
        this.srsDimension = srsDimension;
    }

    public int getSrsDimension() {
        return srsDimension;
    }
}
