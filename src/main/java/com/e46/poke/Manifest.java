/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.e46.poke;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.e46.poke.permission.C2D_MESSAGE";
    }
}
