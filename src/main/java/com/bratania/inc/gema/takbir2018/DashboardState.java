package com.bratania.inc.gema.takbir2018;

/**
 * The dashboard's pending restore of its scroll position.
 */
public class DashboardState {

    public static boolean restorePending;
    public static int savedPosition;
}
