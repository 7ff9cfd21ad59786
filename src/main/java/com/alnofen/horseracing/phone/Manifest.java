/*
 * Holds this package's custom permission name as a string constant, so code can refer to it by
 * name.
 */
package com.alnofen.horseracing.phone;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.alnofen.horseracing.phone.permission.C2D_MESSAGE";
    }
}
