/*
 * Exposes a messaging permission name as a compile-time string constant for code to reference.
 */
package com.welrolor.SEVEN7H;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.LumeCreative.TextScroller.permission.C2D_MESSAGE";
	}
}
