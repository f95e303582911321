package com.bratania.inc.gema.takbir2018;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, sets up the
 * toolbar with its title and Up, and tells the subclass when to load ads and which toolbar
 * colours to use.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // There is no toolbar image to take a colour swatch from.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    public void setToolbarTitle(int stringRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(stringRes);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean x) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings the parent already in the task back instead of stacking a new one.
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers a receiver of the app's own broadcasts. From Android 13 it is not exported, so no
     * other app can send it a state, status or error message.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** Called once the screen is created, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and text swatch colours; -1 when there is no swatch. */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names of the dashboard whose items lead to this screen. */
    public abstract String[] getParentClassNamesArray();

    public static class AndromoHelper {

        public AndromoHelper() {
        }

        /** True when the activity is one of the dashboard's items, so its parent is reachable. */
        public boolean isParentReachable(Activity activity, String themeFamily) {
            return activity instanceof AndromoActivity && NavUtils.getParentActivityName(activity) != null
                    && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray())
                    .contains(activity.getClass().getName());
        }
    }
}
