/*
 * Wraps each of the four playlist manager services in one shape so tests can be parameterized over
 * them. all() builds one row per manager, holding the screen name, the service class, accessors
 * for its static playlist and a factory for an anonymous subclass whose getResources returns the
 * static resources field. Intent actions, broadcast names and the audio folder are all derived
 * from the screen name, so a test only needs the row. Tests must assign resources before the
 * service asks for its resources, because the anonymous subclasses read the field on each call
 * rather than when they are built.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** One of the four playlist managers, with the intents its screen sends it. */
final class PlaylistManagers {
    static final String EXTRA = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.";
    /** The resources that managers made by {@link #readingResources} read their track arrays from. */
    static Resources resources;

    final String screen;
    final Class<? extends IntentService> type;
    /**
     * setPlaylist and getPlaylist reach the manager's static playlist; for Audio328878 they point
     * at setLoadedPlaylist and getLoadedPlaylist, so callers use one name for all four managers.
     */
    final Consumer<Playlist> setPlaylist;
    final Supplier<Playlist> getPlaylist;
    /**
     * Builds a fresh, not yet created manager whose getResources returns whatever the static
     * resources field holds at call time.
     */
    private final Supplier<IntentService> withResources;

    private PlaylistManagers(String screen, Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, Supplier<IntentService> withResources) {
        this.screen = screen;
        this.type = type;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.withResources = withResources;
    }

    /**
     * Each row is a one-element array, the shape the parameterized runner expects; every call
     * builds new rows and new lambdas.
     */
    static Collection<Object[]> all() {
        return Arrays.asList(new Object[][] {
            {new PlaylistManagers("Audio328859", Audio328859_PlaylistManager.class, Audio328859_PlaylistManager::setPlaylist,
                    Audio328859_PlaylistManager::getPlaylist, () -> new Audio328859_PlaylistManager() {
                        @Override public Resources getResources() { return resources; } })},
            {new PlaylistManagers("Audio328861", Audio328861_PlaylistManager.class, Audio328861_PlaylistManager::setPlaylist,
                    Audio328861_PlaylistManager::getPlaylist, () -> new Audio328861_PlaylistManager() {
                        @Override public Resources getResources() { return resources; } })},
            {new PlaylistManagers("Audio328878", Audio328878_PlaylistManager.class, Audio328878_PlaylistManager::setLoadedPlaylist,
                    Audio328878_PlaylistManager::getLoadedPlaylist, () -> new Audio328878_PlaylistManager() {
                        @Override public Resources getResources() { return resources; } })},
            {new PlaylistManagers("Audio329134", Audio329134_PlaylistManager.class, Audio329134_PlaylistManager::setPlaylist,
                    Audio329134_PlaylistManager::getPlaylist, () -> new Audio329134_PlaylistManager() {
                        @Override public Resources getResources() { return resources; } })},
        });
    }

    @Override
    public String toString() {
        return screen;
    }

    String folder() {
        // Example: for Audio328859, substring(5) drops the five-letter prefix and leaves 328859,
        // giving Audio328859/playlist_809387_633959_328859, the same folder SetRingtoneServiceTest
        // passes.
        return screen + "/playlist_809387_633959_" + screen.substring(5);
    }

    Intent intent(String action) {
        // For Audio328859 and action X the result is
        // com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.X; only the action
        // is set, so the intent names no component.
        return new Intent("com.bratania.inc.gema.takbir2018." + screen + ".PlaylistManager.action." + action);
    }

    String broadcast(String name) {
        return "com.bratania.inc.gema.takbir2018." + screen + ".PlaylistManager.broadcast." + name;
    }

    IntentService create() {
        // Built through Robolectric, so the service keeps its real getResources, unlike the
        // instance readingResources creates.
        return Robolectric.buildService(type).create().get();
    }

    /** A created manager whose track arrays come from {@link #resources}. */
    ServiceController<IntentService> readingResources() {
        // Wraps the instance in a controller with no intent and runs onCreate; the resources field
        // is read only when the service calls getResources, so it must be set first.
        return ServiceController.of(withResources.get(), null).create();
    }

    /** Runs the intent as the manager's worker thread would. */
    static void handle(IntentService manager, Intent intent) {
        // onHandleIntent is protected, so reflection reaches it; the call runs synchronously on
        // the test thread.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    /** The playlist as the screen builds it: from its own track arrays, or track-less to expand. */
    Playlist playlist(Context c, boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(c);
        builder.audioFolder = folder();
        builder.ownerName = screen;
        if (withTracks) {
            Resources res = c.getResources();
            // Each array name is the screen name plus a fixed suffix, for example
            // Audio328859_track_titles; getIdentifier returns 0 for a name it cannot find.
            String[] ids = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
            int[] r = new int[4];
            for (int i = 0; i < 4; i++) {
                r[i] = res.getIdentifier(screen + ids[i], "array", c.getPackageName());
            }
            builder.addTracks(c, r[0], r[1], r[2], r[3]);
        }
        return builder.build();
    }
}
