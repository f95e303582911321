package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Audio328861 screen's jobs, through the real screen and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio328861Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private String[] titles;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        titles = app.getResources().getStringArray(R.array.Audio328861_track_titles);
        for (String file : app.getResources().getStringArray(R.array.Audio328861_track_files)) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio328861/playlist_809387_633959_328861/" + file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        startService();
    }

    /** A fresh AudioService, the one the screen binds. */
    private void startService() {
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    /** Hands the screen's startService intents to the service and lets the results arrive. */
    private void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<Audio328861> open(Intent intent) {
        ActivityController<Audio328861> controller = Robolectric.buildActivity(Audio328861.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private Audio328861 play(int track) {
        Audio328861 screen = open(null).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(track).itemView.performClick();
        run();
        return screen;
    }

    private void click(Audio328861 screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private String text(Audio328861 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardItemOpensTheScreenWithItsTracksAndUpGoesBack() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.recycler);
        items.findViewHolderForAdapterPosition(1).itemView.performClick();
        Audio328861 screen = open(shadowOf(dashboard).getNextStartedActivity()).get();

        assertEquals(app.getString(R.string.Audio328861_activity_title), screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }

        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapPlaysTheTrackAndShowsItsTitle() {
        Audio328861 screen = play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousAndStopFromTheMenu() {
        Audio328861 screen = play(0);
        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() {
        ActivityController<Audio328861> first = open(null);
        click(first.get(), R.id.indicator_shuffle);
        click(first.get(), R.id.indicator_repeat);
        first.pause().stop().destroy();

        // A new visit, with a new service: the modes come from the screen alone.
        startService();
        play(2);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void seekBarSeeks() {
        Audio328861 screen = play(0);
        click(screen, R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio328861 screen = play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
