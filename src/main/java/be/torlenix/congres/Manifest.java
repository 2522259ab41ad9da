/*
 * Exposes the package-qualified C2D_MESSAGE permission name as a compile-time constant.
 */
package be.torlenix.congres;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="be.torlenix.congres.permission.C2D_MESSAGE";
	}
}
