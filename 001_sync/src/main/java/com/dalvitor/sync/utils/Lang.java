package com.dalvitor.sync.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the bundle com/dalvitor/sync/assets/lang/string, the one the forms read.
 */
public final class Lang {

    private static ResourceBundle bundle;

    private Lang() {
    }

    private static synchronized ResourceBundle bundle() {
        if (bundle == null)
            bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
        return bundle;
    }

    /**
     * A missing key returns the key itself, so a service thread never fails on a text.
     */
    public static String get(String key) {
        try {
            return bundle().getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * The value is a String.format pattern (%s) only when arguments are passed.
     */
    public static String get(String key, Object... args) {
        String value = get(key);
        return args == null || args.length == 0 ? value : String.format(value, args);
    }
}
