/*
 * Stand-in for the listener interface of the maker's configuration library, which can't be had.
 * The stand-in Configuration never changes a value, so it never calls a listener.
 */
package com.zoho.conf;

public interface ConfigurationListener {

    void valueChanged(String key, String newValue);
}
