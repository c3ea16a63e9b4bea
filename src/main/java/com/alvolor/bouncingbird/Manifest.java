/*
 * Constant holding the app's permission name used for C2D messages.
 */
package com.alvolor.bouncingbird;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvolor.bouncingbird.permission.C2D_MESSAGE";
    }
}
