/*
 * Holds a single string constant, the app's own C2D_MESSAGE permission name, nested under a
 * permission class.
 */
package com.selraRen;

public final class Manifest {

	@SuppressWarnings("hiding")
	public static final class permission {

		public static final String C2D_MESSAGE = "com.selraRen.permission.C2D_MESSAGE";

	}

}
