package com.bratania.inc.gema.takbir2018;

import static com.bratania.inc.gema.takbir2018.PlaylistManagers.EXTRA;
import static com.bratania.inc.gema.takbir2018.PlaylistManagers.handle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** LOAD and SAVE of each playlist manager, started by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerLoadTest {
    private static final long ONE_DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return PlaylistManagers.all();
    }

    private final PlaylistManagers m;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerLoadTest(PlaylistManagers m) {
        this.m = m;
    }

    private Intent save() {
        return m.intent("SAVE").putExtra(EXTRA + "FILENAME", m.screen + "_playlist.json");
    }

    private Intent load(String filename, long maxAge) {
        return m.intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private void assertNotLoaded(String status) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(m.broadcast("PLAYLIST_NOT_LOADED"), last.getAction());
        assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveThenLoadGivesTheTracksBack() {
        IntentService manager = m.create();
        Playlist saved = m.playlist(app, true);
        m.setPlaylist.accept(saved);
        handle(manager, save());
        m.setPlaylist.accept(null);
        handle(manager, load(m.screen + "_playlist.json", ONE_DAY));

        assertEquals(Arrays.asList(m.broadcast("PLAYLIST_SAVED"), m.broadcast("PLAYLIST_LOADED")), broadcasts());
        Playlist loaded = m.getPlaylist.get();
        assertEquals(3, loaded.size());
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(m.folder(), loaded.audioFolder);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        handle(m.create(), load("missing.json", ONE_DAY));
        assertNotLoaded("NOT_FOUND");
    }

    @Test
    public void loadOlderThanTheMaxAgeIsStale() throws InterruptedException {
        IntentService manager = m.create();
        m.setPlaylist.accept(m.playlist(app, true));
        handle(manager, save());
        Thread.sleep(20);
        handle(manager, load(m.screen + "_playlist.json", 10));
        assertNotLoaded("STALE");
    }
}
