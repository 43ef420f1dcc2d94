package com.torrotro.license;

/**
 * Clock interface.
 * <p/>
 */
public interface Clock {

    /**
     * Get the current time in millis from epoch.
     * @return the millis
     */
    long millis();
}
