package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 start() {
        ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private RecyclerView.ViewHolder item(Dashboard_000 dashboard, int position) {
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void showsOneItemPerTitleAndTapStartsItsClass() {
        Dashboard_000 dashboard = start();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals("Gema Takbir 2018", dashboard.getSupportActionBar().getTitle().toString());
        assertFalse("the root dashboard has no Up", dashboard.isParentReachable());

        item(dashboard, 1).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(classes[1], started.getComponent().getClassName());

        // A holder that has no adapter position, as while its item is removed, opens nothing.
        ItemViewHolder unplaced = (ItemViewHolder) recycler.getAdapter().createViewHolder(recycler, 0);
        dashboard.onItemClick(unplaced.itemView, unplaced);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void storeItemOpensTheMarketLink() {
        Dashboard_000 dashboard = start();
        item(dashboard, 4).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + dashboard.getString(R.string.Market251605_sublink), started.getDataString());
    }

    @Test
    public void shareSendsTheAppText() {
        Dashboard_000 dashboard = start();
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Gema Takbir 2018", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void itemImagesLoadThroughGlideWithTheModulesFormat() throws Exception {
        // Glide outlives a test: a load that an earlier test's dashboard left undelivered would
        // hold this one's same image, so this test starts a Glide of its own.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        Dashboard_000 dashboard = start();
        ImageView image = (ImageView) item(dashboard, 0).itemView.findViewById(R.id.item_image);
        for (int i = 0; i < 100 && !(image.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(image.getDrawable() instanceof GlideBitmapDrawable);
        // Glide keeps the module's decode format to itself.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(dashboard)));
    }
}
