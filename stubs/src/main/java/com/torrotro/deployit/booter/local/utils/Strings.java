// Stand-in for the host product's string helper, which this library calls but does not ship.
package com.torrotro.deployit.booter.local.utils;

public class Strings {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
