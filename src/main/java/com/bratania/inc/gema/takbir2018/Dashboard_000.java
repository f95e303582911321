/*
 * Shows a grid dashboard whose entries are the class names in the activity_000_classes string
 * array, and starts the matching activity when an entry is tapped. A tap goes from the adapter's
 * view holder through onItemClick, which checks the position against that array. When shared
 * elements are enabled, it reads the target's theme to learn its app bar style, gives the item
 * views transition names and pairs them with target names. It then starts the class through
 * Navigator and resets the shared DashboardState. The remaining overrides answer the base class's
 * layout, decoration and feature queries with fixed values.
 */
package com.bratania.inc.gema.takbir2018;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.bratania.inc.gema.takbir2018.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard activity with vertical grid.
 *
 */

public class Dashboard_000 extends DashboardActivity
        implements OnItemClickListener, DashboardCallbacks {

    private boolean dashboardReady = true;
    private boolean contentVisible = true;

    private static final boolean rootDashboardFlag = true;
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in the task, the activities
     * above it are finished and the existing instance is brought forward instead of stacking a new
     * copy.
     */
    public static Intent createIntent(Context context) {
        Intent activityIntent = new Intent(context, Dashboard_000.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return activityIntent;
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback so it no
     * longer references its view, then empties each group after its children are handled; a null
     * view returns at once.
     */
    private void unbindDrawables(View view) {
        if (view == null) return;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new ItemAdapter(this, this, "16:9");
    }

    @Override
    public void onItemClick(View clickedView, ItemViewHolder vh) {
        // getAdapterPosition returns -1 while the holder has no position, so such clicks fall
        // through the range check in the overload below.
        onItemClick(clickedView, vh.getAdapterPosition(), vh.getItemId(), vh.binding);
    }

    /**
     * A negative position (a holder with no adapter position yet) and positions at or past the
     * end of the class array do nothing. No activity starts and the dashboard state keeps its
     * values.
     */
    public void onItemClick(View clickedView, int position, long itemId, ViewDataBinding binding) {
        Resources resources = getResources();
        // getParentClassNamesArray and getClassNamesArray read this same array, so the position
        // indexes the same list in all three places.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if (position >= 0 && position < classNames.length) {
            String selectedClass;
            if (!sharedElementsEnabled) {
                selectedClass = classNames[position];
            } else {
                // These defaults describe a standard bar without image, which is why that case in
                // the switch only breaks.
                boolean hasAppBar = true;
                boolean useCollapsingToolbar = false;
                boolean hasToolbarImage = false;
                ItemBinding itemBinding = (ItemBinding) binding;
                selectedClass = classNames[position];

                // Reads the app_bar_layout attribute from the theme chosen for the target class;
                // the two collapsing layouts set the flags, and any layout not listed means the
                // target has no app bar.
                int layout = ThemeUtils.getAttrResourceId(ThemeUtils.themeForClassName(this, selectedClass), R.attr.app_bar_layout);
                switch (layout) {
                    case R.layout.collapsing_app_bar_with_image: {
                        hasToolbarImage = true;
                        useCollapsingToolbar = true;
                        break;
                    }
                    case R.layout.collapsing_app_bar_no_image: {
                        useCollapsingToolbar = true;
                        break;
                    }
                    case R.layout.standard_app_bar_no_image: {
                        break;
                    }
                    default:
                        hasAppBar = false;
                }

                if (itemBinding.itemRoot != null) {
                    // Suffixing the item id keeps names unique across the grid; item id 7 gives
                    // "item_root_7" and "item_image_7".
                    ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + itemId);
                }
                if (itemBinding.itemImage != null) {
                    ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_" + itemId);
                }

                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                List<Pair> sharedElementsList = new ArrayList<>(8);
                if (itemBinding.itemImage != null) {
                    // The item image maps onto the target's image only when its app bar does not show an image-less bar
                    String target = (!(itemBinding.itemImage.getDrawable() instanceof ColorDrawable) && (hasToolbarImage || !hasAppBar))
                            ? "activity_image"
                            : "app_bar_layout";
                    // For example, a loaded bitmap with a target using
                    // collapsing_app_bar_with_image maps to "activity_image", while a
                    // ColorDrawable placeholder always maps to "app_bar_layout".
                    sharedElementsList.add(Pair.create(itemBinding.itemImage, target));
                }
                if (itemBinding.itemTitle != null) {
                    ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + itemId);
                    // The title pairs with "collapsing_toolbar" only when the target has an app
                    // bar that collapses; otherwise it pairs with "toolbar".
                    sharedElementsList.add(Pair.create(itemBinding.itemTitle, (hasAppBar && useCollapsingToolbar) ? "collapsing_toolbar" : "toolbar"));
                }
                // The system bar backgrounds use the framework's standard transition names.
                sharedElementsList.add(Pair.create(statusBar, "android:status:background"));
                sharedElementsList.add(Pair.create(navigationBar, "android:navigation:background"));
                sharedElementsList.add(Pair.create(toolbarView, "toolbar"));
                sharedElementsList.toArray(new Pair[sharedElementsList.size()]);
            }

            // Reached in both branches with the same class name taken from the array.
            Navigator.startActivity(this, selectedClass);

            // Runs only after a valid position has started an activity.
            DashboardState.restorePending = false;
            DashboardState.savedPosition = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    /**
     * Reads resources from this activity, while getClassNamesArray reads them from whatever
     * context the caller passes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    public ItemBinding getBinding(ViewDataBinding binding) {
        // Throws ClassCastException when the binding is not an ItemBinding.
        return ItemBinding.class.cast(binding);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    /**
     * Fixed grid settings: 4 columns, minimum span size 340, maximum span size 0, and 2 to 4 spans
     * in portrait or 2 to 5 in landscape.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 340;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 2;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return false;
    }

    @Override
    protected int getLayoutStyle() {
        return 2;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 1;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so it is created on the first getItemBindingUtils call and then shared by every
     * instance of this activity.
     */
    private static DefaultItemBindingUtils itemBindingUtilsCache;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtilsCache == null) {
            itemBindingUtilsCache = new DefaultItemBindingUtils();
        }
        return itemBindingUtilsCache;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboardFlag;
    }

    @Override
    protected boolean isParentReachable() {
        // rootDashboardFlag is the constant true, so this always returns false and, because of the
        // short circuit, parentChecker is never called.
        return !isRootDashboard() && parentChecker.isParentReachable(this, "material");
    }
}
