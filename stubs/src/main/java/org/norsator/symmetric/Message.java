// Stand-in for the host engine's message lookup: keys read from one resource bundle on the class path.
package org.norsator.symmetric;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message {

    private static String bundleName = "symmetric-messages";

    private static ResourceBundle bundle;

    private Message() {
    }

    public static synchronized void setBundleName(String name) {
        bundleName = name;
        bundle = null;
    }

    private static synchronized ResourceBundle getBundle() {
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return bundle;
    }

    public static boolean containsKey(String key) {
        ResourceBundle b = getBundle();
        return b != null && b.containsKey(key);
    }

    public static String get(String key) {
        return containsKey(key) ? getBundle().getString(key) : key;
    }

    public static String get(String key, Object... args) {
        return String.format(get(key), args);
    }
}
