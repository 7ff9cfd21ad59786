/*
 * Holds permission names as string constants: one custom permission scoped to this package and one
 * billing permission defined by another package.
 */
package com.ixneno.alnofen.phone_tstore;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.ixneno.alnofen.phone_tstore.permission.C2D_MESSAGE";
        public static final java.lang.String INBILLING = "com.tmoney.vending.INBILLING";
    }
}
