/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package it.dortevio.mobile.lamiera;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.dortevio.mobile.lamiera.permission.C2D_MESSAGE";
    }
}
