/*
 * Launches the app the way a home screen would, waits for the list images to load, draws the
 * window into a PNG under target and prints the action-bar title and the visible item titles. The
 * launcher activity is found from the manifest through the package manager rather than named in
 * code. Native graphics mode makes the drawing produce real pixels, and the qualifiers fix a 360dp
 * by 640dp xhdpi screen, that is 720 by 1280 pixels.
 */
package com.bratania.inc.gema.takbir2018;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the manifest's launcher activity, drawn into
 * target/start.png, with its title and items printed. Run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity matching MAIN and LAUNCHER in this package is taken; asSubclass
        // throws if it is not an AppCompatActivity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends AppCompatActivity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.recycler);
        // The item images load in the background; the window is drawn once they are in.
        for (int i = 0; i < 100 && !imagesLoaded(items); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Only rows currently attached to the RecyclerView are printed, not every adapter item.
        for (int i = 0; i < items.getChildCount(); i++) {
            System.out.println("Item: " + ((TextView) items.getChildAt(i).findViewById(R.id.item_title)).getText());
        }
        System.out.println("Drawn into " + png.getPath());
    }

    /**
     * True only when there is at least one row and every row's image has a drawable; an empty list
     * counts as not loaded, so the wait goes on.
     */
    private static boolean imagesLoaded(RecyclerView items) {
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((ImageView) items.getChildAt(i).findViewById(R.id.item_image)).getDrawable() == null) {
                return false;
            }
        }
        return items.getChildCount() > 0;
    }
}
