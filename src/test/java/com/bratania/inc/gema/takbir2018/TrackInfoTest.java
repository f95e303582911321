/*
 * Checks the Track info dialog of the audio screens end to end: a long-press opens the context
 * menu, its first entry starts a background fetch behind a progress dialog, and the fetched tags
 * or server statistics fill the info dialog. AsyncTask work is captured in fetches instead of run,
 * so each test can see the progress dialog before calling runFetches. Asset tags come from
 * Robolectric's metadata retriever, and live-stream statistics come from a local HTTP server that
 * withLiveStream starts. The server and the managers' playlists are reset in tearDown after each
 * test.
 */
package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info through the real screens: long-press a track, choose Track info. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The fetches, held until the test runs them. */
    private final List<Runnable> fetches = new ArrayList<>();
    private HttpServer server;
    /**
     * Kept in a field so the bound service stays reachable for the whole test.
     */
    private AudioService audioService;
    /**
     * Counts requests to the statistics page, across every server this test starts.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        // Every AsyncTask the screens execute is queued here instead of run, until runFetches
        // takes it.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        audioService = AudioScreens.bindService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The playlists are static state of the managers, so the one withLiveStream sets is
        // cleared here to keep it out of later tests.
        for (Object[] manager : PlaylistManagers.all()) {
            ((PlaylistManagers) manager[0]).setPlaylist.accept(null);
        }
    }

    @Test
    public void assetTagsShowAfterTheProgressDialog() throws Exception {
        // 34 fills the dialog through its helper classes; 59 through its own listener, which
        // shows the tag's title in place of the item's.
        tagsShown(Audio329134.class, "Salawat 2 (placeholder)");
        tagsShown(Audio328859.class, "Eid Takbir");
    }

    private void tagsShown(Class<? extends Activity> type, String title) throws Exception {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        String name = type.getSimpleName();
        // The retriever gets the asset's descriptor; its offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource track2;
        try (AssetFileDescriptor afd = app.getAssets().openFd(AudioScreens.track(name, 2))) {
            track2 = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        // The tags are keyed on track 2's descriptor; the test opens the row at position 1 and
        // expects them in its dialog.
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_TITLE, "Eid Takbir");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Eid");
        ShadowMediaMetadataRetriever.addMetadata(track2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        chooseTrackInfo(screen, 1);
        // The progress dialog is showing because the fetch is still queued until runFetches.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runFetches();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Choir", text(info, R.id.artist_text));
        assertEquals("Eid", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        int descriptions = screen.getResources().getIdentifier(name + "_track_descriptions", "array", screen.getPackageName());
        // The description comes from entry 1 of the screen's own description array, not from the
        // tags.
        assertEquals(screen.getResources().getStringArray(descriptions)[1], text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServerStatistics() throws Exception {
        // Every screen is checked in turn; withLiveStream stops the previous screen's server
        // before starting the next one.
        for (Object[] name : AudioScreens.all()) {
            // The assertions below trace the reply's comma-separated fields: 5 and 4 as current
            // listeners, 9 as peak, 100 as maximum, 128 as bitrate and Morning Takbir as the song
            // shown after the title.
            Activity screen = withLiveStream(AudioScreens.type((String) name[0]),
                    "<html><head></head><body>5,1,9,100,4,128,Morning Takbir</body></html>");

            chooseTrackInfo(screen, 0);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            runFetches();
            Dialog info = ShadowDialog.getLatestDialog();
            // The (?s) flag lets the whitespace between the track title and the song include a
            // line break.
            assertTrue(text(info, R.id.title_text).matches("(?s)Radio\\s+Morning Takbir"));
            String stats = text(info, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 5, 4)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_peak_listeners, 9)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 100)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void anInvalidReplyIsRememberedAndNotFetchedAgain() throws Exception {
        // The reply lacks the comma-separated statistics line, so the fetch fails and a toast is
        // shown.
        Audio328878 screen = withLiveStream(Audio328878.class, "<html><body><h1>Server status</h1></body></html>");

        chooseTrackInfo(screen, 0);
        runFetches();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));

        // The second choice queues no fetch and the server still counted one request, so the
        // failure was remembered; the dialog then shows the track title with empty statistics.
        chooseTrackInfo(screen, 0);
        assertTrue(fetches.isEmpty());
        assertEquals(1, requests.get());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Audio328859 screen = Robolectric.buildActivity(Audio328859.class).setup().get();
        chooseTrackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelled before the queued fetch runs; running it afterwards must show neither an info
        // dialog nor an error toast.
        progress.cancel();
        idle();
        runFetches();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Starts the screen and hands it a playlist with one live stream, as its manager does after
     * expanding; the stream's server serves the reply as its statistics page.
     */
    private <T extends Activity> T withLiveStream(Class<T> type, String reply) throws Exception {
        // One server at a time: a previous one is stopped before the field is replaced.
        if (server != null) {
            server.stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream URI points at /stream, while statistics are served at /7.html on the same
        // host and port, where the screen is expected to ask; requests counts those hits.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        T screen = Robolectric.buildActivity(type).setup().get();
        String name = type.getSimpleName();
        // One live_stream track titled Radio, built the way a manager expands a playlist.
        Playlist live = new Playlist.PlaylistExpander(name, name).addTracks(new String[] {uri},
                new String[] {"Radio"}, new String[] {"Live radio"}, new String[] {"live_stream"}).build();
        for (Object[] manager : PlaylistManagers.all()) {
            PlaylistManagers pm = (PlaylistManagers) manager[0];
            if (pm.screen.equals(name)) {
                // The matching manager's static playlist is replaced, and the PLAYLIST_EXPANDED
                // broadcast with the default category makes the screen reload from it.
                pm.setPlaylist.accept(live);
                screen.sendBroadcast(new Intent(pm.broadcast("PLAYLIST_EXPANDED")).addCategory(Intent.CATEGORY_DEFAULT));
            }
        }
        // Idling delivers the broadcast and lets the screen rebuild its list before it is
        // returned.
        idle();
        return screen;
    }

    private void chooseTrackInfo(Activity screen, int position) {
        // Pending main-looper work is run first so the list is laid out and the row exists.
        idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Track info must be the menu's first entry, because entry 0 is the one that gets clicked.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        idle();
    }

    private void runFetches() {
        // Fetches are taken from the front in queue order, and the loop checks again after each
        // one, so a fetch queued while another runs is also run.
        while (!fetches.isEmpty()) {
            fetches.remove(0).run();
        }
        // Idling then applies the results the fetches posted back to the main thread.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

