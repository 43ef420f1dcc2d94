// Stand-in for the host product's argument checks, which this library calls but does not ship.
package com.torrotro.deployit.checks;

public class Checks {

    public static <T> T checkNotNull(T reference, String name) {
        if (reference == null) {
            throw new NullPointerException(name + " is null");
        }
        return reference;
    }
}
