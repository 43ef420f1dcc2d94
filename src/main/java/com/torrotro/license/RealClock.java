package com.torrotro.license;

/**
 * System clock, used in production.
 * <p/>
 */
public class RealClock implements Clock {
    @Override
    public long millis() {
        // System clock changes shift expiry checks, since the services derive today's date from
        // this.
        return System.currentTimeMillis();
    }
}
