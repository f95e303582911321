/*
 * Runs each audio screen through its real activity and a real AudioService under Robolectric, one
 * test instance per screen name. setUp registers the screen's first three asset tracks as 3000 ms
 * media, binds the service and opens the screen. Robolectric only records started services and
 * activities, so run() hands each recorded AudioService command to the service and then idles the
 * main looper. laidOut() gives the track list a fixed size so its rows exist to tap and inspect.
 * Tests check opening from the dashboard, tapping a row, the transport buttons, shuffle and repeat
 * surviving a new service, receiver flags, seeking, sharing, Up navigation and an unreadable
 * track.
 */
package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each audio screen, through the real screen and the real AudioService bound to it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Each entry from AudioScreens.all() makes one run; its first element is the screen name,
     * which goes to the constructor and labels the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AudioScreens.all();
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private Class<? extends AppCompatActivity> type;
    private String[] titles;
    private AudioService service;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;

    public AudioScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        type = AudioScreens.type(name);
        titles = app.getResources().getStringArray(resource(name + "_track_titles", "array"));
        // Tracks 1 to 3 are registered with duration 3000 ms and no preparation delay, so the
        // total time reads 0:03 and a track ends after 3 s of looper time; the tests use only rows
        // 0 to 2.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(AudioScreens.track(name, i))),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        service = AudioScreens.bindService();
        open(new Intent(app, type));
    }

    private int resource(String resourceName, String kind) {
        return app.getResources().getIdentifier(resourceName, kind, app.getPackageName());
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume; idling afterwards runs the
        // work it posted to the main looper.
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        shadowMainLooper().idle();
    }

    /** Hands the commands the screen started to the service, as the system would. */
    private void run() {
        Intent intent;
        // Commands for any other service are drained and dropped; each AudioService command is
        // given start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Lets the broadcasts and UI updates that the service's replies cause reach the screen
        // before the test asserts.
        shadowMainLooper().idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private static RecyclerView laidOut(View root) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler);
        // An unattached RecyclerView has no size and no children; measuring and laying it out at
        // 480x800 binds holders for the rows that fit, so findViewHolderForAdapterPosition returns
        // non-null for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        return laidOut(screen.getWindow().getDecorView()).findViewHolderForAdapterPosition(position).itemView;
    }

    private TextView rowTitle(int position) {
        return (TextView) row(position).findViewById(R.id.row_title);
    }

    private boolean bold(int position) {
        Typeface typeface = rowTitle(position).getTypeface();
        // A null typeface is the default style, so it counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private void tap(int position) {
        row(position).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** True when the elapsed time changes its visibility from one blink tick to the next. */
    private boolean timeBlinks() {
        View time = screen.findViewById(R.id.time_current);
        // Samples visibility twice, 500 ms apart, after an initial 600 ms; a blinking time toggles
        // between the samples, and a steady one gives equal samples.
        shadowMainLooper().idleFor(Duration.ofMillis(600));
        int first = time.getVisibility();
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        return first != time.getVisibility();
    }

    private void assertPlaying(AudioService.State state, int index) {
        assertEquals(state, service.getState());
        // Both the service's cursor and the screen's title label must agree on the track.
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(titles[index], text(R.id.track_title));
    }

    @Test
    public void dashboardItemOpensTheScreenWithItsTracks() {
        // The screen opened in setUp is torn down so the dashboard is the only activity.
        controller.pause().stop().destroy();
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        // The dashboard row is the index of this screen's class name in activity_000_classes; a
        // name not listed gives -1 and no view holder.
        int item = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(type.getName());
        laidOut(dashboard.getWindow().getDecorView()).findViewHolderForAdapterPosition(item).itemView.performClick();
        // The click only records the intent, so the test opens the screen from it itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());

        open(intent);
        assertEquals(app.getString(resource(name + "_activity_title", "string")), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles.length, laidOut(screen.getWindow().getDecorView()).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i).getText().toString());
        }
    }

    @Test
    public void tapPlaysTheTrackAndMarksItsRow() {
        tap(1);
        assertPlaying(AudioService.State.Playing, 1);
        // 3000 ms of registered duration shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(bold(1));
        assertFalse(bold(0));
    }

    @Test
    public void pausePlayNextPreviousAndStopFromTheMenu() {
        tap(1);
        click(R.id.pause);
        assertPlaying(AudioService.State.Paused, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(timeBlinks());
        click(R.id.play);
        assertPlaying(AudioService.State.Playing, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(timeBlinks());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertPlaying(AudioService.State.Playing, 2);
        // From index 2, two Previous presses step back to index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(AudioService.State.Playing, 0);

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After Stop the title label is emptied.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() {
        click(R.id.indicator_shuffle);
        // Shuffle changes only the play order: a row plays its own track, and Next reaches each once.
        for (int i = titles.length - 1; i >= 0; i--) {
            tap(i);
            assertPlaying(AudioService.State.Playing, i);
            assertTrue(bold(i));
        }
        // The loop ends with row 0 playing; pressing Next titles.length times must reach a new
        // index each time, so one round of the shuffled order visits every track once.
        Set<Integer> reached = new HashSet<>();
        for (int i = 0; i < titles.length; i++) {
            click(R.id.next);
            int index = service.getPlaylist().getCurrentIndex();
            assertPlaying(AudioService.State.Playing, index);
            assertTrue(reached.add(index));
        }
        // Two presses put repeat on ALL_TRACKS, as the check after reopening shows.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        controller.pause().stop().destroy();

        // A fresh service: the modes can only come from what the screen kept.
        service = AudioScreens.bindService();
        open(new Intent(app, type));
        // A row is tapped first so the new service has received this screen's playlist and modes
        // before they are read.
        tap(2);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        if (name.equals("Audio328859")) {
            // The track end follows the modes: a rule of the service alone, so checked through one screen.
            AudioItem item = service.getCurrentItem();
            // 3100 ms passes the 3000 ms end; with ONE_TRACK the same item keeps playing.
            shadowMainLooper().idleFor(Duration.ofMillis(3100));
            assertEquals(item, service.getCurrentItem());
            assertEquals(AudioService.State.Playing, service.getState());
            // Two more presses move repeat off ONE_TRACK, and the next track end stops playback.
            click(R.id.indicator_repeat);
            click(R.id.indicator_repeat);
            shadowMainLooper().idleFor(Duration.ofMillis(3100));
            assertEquals(AudioService.State.Stopped, service.getState());
        }
    }

    @Test
    public void receiversTakeOnlyTheAppsOwnBroadcasts() {
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers declared inside the screen's class are counted; each must carry
            // RECEIVER_NOT_EXPORTED, and there must be exactly three.
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == type) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                receivers++;
            }
        }
        assertEquals(3, receivers);
    }

    @Test
    public void seekBarSeeks() {
        tap(0);
        click(R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would; the
        // service's position and the 0:02 label are then read back.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to formatted with the title of row 2.
        assertEquals(app.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upLeadsBackToTheDashboard() {
        // Masking the display options isolates the home-as-up bit.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(Dashboard_000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() throws IOException {
        // Asset track 3 is row 2; registering an exception makes opening its data source fail, so
        // the service stays Stopped and the title shows error_playing_track with that row's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getAssets().openFd(AudioScreens.track(name, 3))),
                new IOException("unreadable"));
        tap(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(app.getString(R.string.error_playing_track, titles[2]), text(R.id.track_title));
    }
}
