/*
 * Holds permission name constants for the app as nested static string fields, with one field each
 * for a cloud-messaging permission and a billing permission.
 */
package com.dravatix.hanlife.phone;

//******************************************************************************
//* Class Name: Manifest
//******************************************************************************
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.dravatix.hanlife.phone.permission.C2D_MESSAGE";
        public static final String INBILLING="com.tmoney.vending.INBILLING";
    }
}
