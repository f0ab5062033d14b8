/*
 * Declares two integer codes, ORDER_XY as 1 and ORDER_YX as 2, in a class that cannot be
 * instantiated.
 */
package it.dortevio.mobile.lamiera.gml.util;

public class Constants {
	
	public static final int ORDER_XY = 1;
	public static final int ORDER_YX = 2;
	
	private Constants() {
	}

}
