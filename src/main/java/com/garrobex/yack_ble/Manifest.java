/*
 * Holds string constants naming two Android permissions, grouped in a nested permission class.
 */
package com.garrobex.yack_ble;

public final class Manifest {
    public static final class permission {
        public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";

        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
