package com.zenbevio.ce;

import android.app.Activity;

/**
 * Stand-in for obfuscated outside code that can't be had: it does nothing, so start-up goes on.
 */
public class a {
    public static void r(Activity activity) {
    }
}
