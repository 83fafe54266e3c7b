/*
 * Stand-in for the maker's configuration library, which can't be had. Values are Java system
 * properties (set with -D or System.setProperty); the stand-in never changes a value, so it calls no
 * listener.
 */
package com.zoho.conf;

public final class Configuration {

    private Configuration() {
    }

    public static boolean getBoolean(String key, String defaultValue) {
        return Boolean.parseBoolean(System.getProperty(key, defaultValue));
    }

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static void registerKey(String key, ConfigurationListener listener) {
    }

    public static void registerKeyPattern(String pattern, ConfigurationListener listener) {
    }
}
