package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Audio329134 screen's jobs, each through the real screen and a bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio329134Test {

    private static final String FOLDER = "Audio329134/playlist_809387_633959_329134/";

    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each asset track plays for 3 s in the shadow player.
        for (String file : app.getResources().getStringArray(R.array.Audio329134_track_files)) {
            AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(3000, 0));
            fd.close();
        }
        newService();
    }

    /** A fresh AudioService that the screens bind from now on. */
    private void newService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    private Audio329134 open() {
        ActivityController<Audio329134> controller = Robolectric.buildActivity(Audio329134.class).setup();
        idle();
        return controller.get();
    }

    /** Hands the screen's startService intents to the service, as the system would. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(Audio329134 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(Audio329134 screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private Audio329134 playing(int position) {
        Audio329134 screen = open();
        row(screen, position).performClick();
        idle();
        return screen;
    }

    @Test
    public void opensWithItsTracks() {
        Audio329134 screen = open();
        String[] titles = app.getResources().getStringArray(R.array.Audio329134_track_titles);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("Salawat", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsDriveIt() {
        Audio329134 screen = playing(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Salawat 2 (placeholder)", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());

        click(screen, R.id.next);
        assertEquals("Salawat 3 (placeholder)", service.getNowPlayingText());
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("Salawat 1 (placeholder)", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() {
        Audio329134 screen = open();
        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        screen.finish();

        // A fresh service, so the modes can only come from what the screen kept.
        newService();
        Audio329134 again = open();
        row(again, 0).performClick();
        idle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void seekBarSeeksTheTrack() {
        Audio329134 screen = playing(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        int position = service.getCurrentPosition();
        assertTrue("position " + position, position >= 2000 && position < 2500);
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio329134 screen = playing(2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Salawat 3 (placeholder)"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The system's part of Up, which Robolectric leaves out: it keeps the intent the screen goes up to. */
    @Implements(NavUtils.class)
    public static class UpShadow {
        static Intent upIntent;

        @Implementation
        protected static void navigateUpTo(Activity activity, Intent intent) {
            upIntent = intent;
        }
    }

    @Test
    @Config(shadows = UpShadow.class)
    public void upReturnsToTheDashboardWhoseItemOpensTheScreen() {
        UpShadow.upIntent = null;
        Audio329134 screen = open();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = UpShadow.upIntent;
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());

        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, up).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        int index = Arrays.asList(classes).indexOf(Audio329134.class.getName());
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio329134.class.getName(), opened.getComponent().getClassName());
        Audio329134 reopened = Robolectric.buildActivity(Audio329134.class, opened).setup().get();
        assertEquals(3, ((RecyclerView) reopened.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
