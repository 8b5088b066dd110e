/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package net.jalnedor.dev.kaibuz3;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="net.jalnedor.dev.kaibuz3.permission.C2D_MESSAGE";
    }
}
