/*
 * Declares the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.dranefen.luxortaxista;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.dranefen.luxortaxista.permission.C2D_MESSAGE";
	}
}
