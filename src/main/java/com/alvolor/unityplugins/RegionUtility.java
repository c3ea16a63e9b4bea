package com.alvolor.unityplugins;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Class designed to return the device's country as a string.
 */

public final class RegionUtility {
    private static final String DEFAULT_REGION = "US";

    public static String getRegion() {
        String region;

        try {
            // This can be an empty string. Only MissingResourceException falls back to "US".
            region = Locale.getDefault().getCountry();
        } catch (MissingResourceException e) {
            region = DEFAULT_REGION;
        }

        return region;
    }
}
