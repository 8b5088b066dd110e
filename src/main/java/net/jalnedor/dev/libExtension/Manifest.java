/*
 * Holds the C2D_MESSAGE permission name for the libExtension package as a constant.
 */
package net.jalnedor.dev.libExtension;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="net.jalnedor.dev.libExtension.permission.C2D_MESSAGE";
    }
}
