/*
 * Builds a dashboard screen's grid. onCreate sets the window background, works out the column
 * count from the screen width and the subclass's limits, and attaches a grid layout manager,
 * optional equal spacing around each item and the subclass's adapter. The column count is kept in
 * spanCount, which the item adapter reads to size its cells, so it is set before the adapter is
 * attached. The options menu can add a share action that sends a line of text naming the app.
 * After the delayed ad load, a banner goes into the content area when the subclass shows ads on
 * the dashboard.
 */
package com.bratania.inc.gema.takbir2018;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dashboard: a grid of items laid out from the subclass's layout settings, with the adapter
 * the subclass creates.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected boolean sharedElementsEnabled;
    protected View toolbarView;
    /**
     * Columns of the grid; ItemAdapter divides the screen width by this value to get each cell's
     * height.
     */
    int spanCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbarView = findViewById(R.id.toolbar);
        if (getBackgroundImageEnabled()) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }

        // As many spans of at least the minimum span size as fit the width, within the limits
        // for the orientation.
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // With a minimum span size, as many columns fit as the width allows, capped by the
        // orientation's maximum and raised to the minimum. For example, 400dp wide with a 120dp
        // minimum gives 3, a portrait maximum of 2 makes it 2, and a minimum of 1 leaves it at 2.
        // With a minimum span size of zero or less, the fixed column count is used instead.
        spanCount = getLayoutMinSpanSize() > 0
                ? Math.max(getLayoutMinSpans(), Math.min(maxSpans, (int) (config.screenWidthDp / getLayoutMinSpanSize())))
                : getLayoutColumns();

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, spanCount));
        // Decoration size in dp, rounded to whole pixels: 4dp at density 2.0 is 8px. Every item
        // gets this gap on all four sides, so neighbours sit two gaps apart.
        final int gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(),
                getResources().getDisplayMetrics()));
        // A decoration type of 0 means no spacing is added between items.
        if (getDecorationType() != 0) {
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(gap, gap, gap, gap);
                }
            });
        }
        recycler.setAdapter(createAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareActionEnabled()) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share)
                    .setIcon(R.drawable.ic_share_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The shared text is the listening_to string with the app name filled in.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, getString(R.string.app_name)));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if (getShowAdsOnDashboard()) {
            AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    protected abstract ItemAdapter createAdapter();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract int getLayoutColumns();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutStyle();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean isRootDashboard();
}
