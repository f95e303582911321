/*
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded or shown, and the ad
 * container stays empty.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
