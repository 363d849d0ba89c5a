/*
 * Holds shared constants: PLEGADO_DP, two distinct origin codes (FROM_TOUR, FROM_LOGIN) and a web
 * address.
 */
package com.elsatra.app.utils;

public class Keys {

    public static final int PLEGADO_DP = 40;
    public static final int FROM_TOUR = 1;
    public static final int FROM_LOGIN = 2;
    public static final String URL_WEB = "http://www.vendor.example";
}
