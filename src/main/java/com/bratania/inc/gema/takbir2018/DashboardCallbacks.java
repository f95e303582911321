package com.bratania.inc.gema.takbir2018;

import android.content.Context;

/**
 * What a dashboard gives its item adapter: the classes of its items and the binding utilities.
 */
public interface DashboardCallbacks {

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
