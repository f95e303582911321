package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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

/** The Salawat screen (Audio329134) with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio329134Test {
    private Application app;
    private AudioService service;
    private ActivityController<Audio329134> controller;
    private Audio329134 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(
                    "Audio329134/playlist_809387_633959_329134/track" + i + ".mp3")),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        newService();
        open(new Intent(app, Audio329134.class));
    }

    /** A fresh AudioService, bound by the screens opened from now on. */
    private void newService() {
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio329134.class, intent).setup();
        screen = controller.get();
        shadowMainLooper().idle();
    }

    /** Hands the commands the screen started to the service, as the system would. */
    private void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowMainLooper().idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void tap(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlaying(AudioService.State state, int index) {
        assertEquals(state, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals("Salawat " + (index + 1) + " (placeholder)", text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheControlsDrivePlayback() {
        tap(1);
        assertPlaying(AudioService.State.Playing, 1);

        click(R.id.pause);
        assertPlaying(AudioService.State.Paused, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(AudioService.State.Playing, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertPlaying(AudioService.State.Playing, 2);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(AudioService.State.Playing, 0);

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        controller.pause().stop().destroy();

        // A fresh service: the modes can only come from what the screen kept.
        newService();
        open(new Intent(app, Audio329134.class));
        tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void seekBarSeeksAndShareSendsTheNowPlayingText() {
        tap(2);
        click(R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowMainLooper().idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Salawat 3 (placeholder)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dashboardItemOpensTheScreenWithItsTracksAndUpLeadsBack() {
        controller.pause().stop().destroy();
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        shadowMainLooper().idle();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio329134.class.getName(), intent.getComponent().getClassName());

        open(intent);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = app.getResources().getStringArray(R.array.Audio329134_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(Dashboard_000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
