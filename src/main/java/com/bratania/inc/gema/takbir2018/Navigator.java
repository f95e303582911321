package com.bratania.inc.gema.takbir2018;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens a dashboard item by its class name: an activity is started, any other class is run
 * through its runIntent(Context).
 */
public class Navigator {

    public static void startActivity(Activity from, String className) {
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                from.startActivity(new Intent(from, target));
            } else {
                target.getMethod("runIntent", Context.class).invoke(target.newInstance(), from);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot open " + className, e);
        }
    }
}
