/*
 * Runs playlist jobs on a background worker: LOAD reads a playlist file, EXPAND builds a larger
 * playlist from the loaded one plus string-array resources, and SAVE writes the loaded playlist to
 * a file. Each job records its progress with setStatus, which sets the status field and also
 * persists it to shared preferences so other components can query it through readStatus and the
 * is* helpers. Results go out as broadcasts, while the playlist object itself is passed through
 * the static loadedPlaylist field. CANCEL is acted on in onStartCommand, which flags the running
 * loader or expander through volatile fields shared with the worker thread.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio328878_PlaylistManager extends IntentService {
    /**
     * Holds the last loaded or expanded playlist for the whole process. It is assigned before the
     * LOADED or EXPANDED broadcast is sent, so a receiver that calls getLoadedPlaylist sees the
     * new value, and SAVE and EXPAND read their input from it.
     */
    private static Playlist loadedPlaylist;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio328878_PlaylistManager() {
        super("Audio328878_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)  {
        loadedPlaylist = playlist;
    }

    /**
     * Uses the status persisted by setStatus, so it works from any component. EXPANDING counts as
     * both loading and saving, so isLoadingOrExpanding and isSavingOrExpanding can both be true at
     * once.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast read this field, so a status must be set before they are sent. It is volatile
     * because onDestroy reads it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing has been
     * stored yet. setStatus stores name(), which valueOf turns back into the constant; a stored
     * string that names no constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager",
                MODE_PRIVATE);

        return (sp != null && sp.contains("STATUS")) ?
                PlaylistStatus.valueOf(sp.getString("STATUS", defaultStatus.name())) :
                defaultStatus;
    }

    /**
     * Set from onStartCommand when a CANCEL intent arrives and checked by the worker between the
     * steps of LOAD and EXPAND. Once set, it stays true for the lifetime of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The current loader and expander are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can mark them cancelled while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns null unless the file was fetched, is fresh enough and was built. A missing file
     * leaves NOT_FOUND, and an IOException or a malformed file ERROR_LOADING. A stale file leaves
     * STALE. A cancelled fetch sets no status here; onHandleIntent checks for it afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before the load, so the age below is measured from when
                // the request began, not from when reading finished.
                long start = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: start = 100000 and loader.timestamp = 40000 give age = 60000; with
                    // maxAgeMillis = 50000 the file is STALE. With 0 or a negative maxAgeMillis
                    // the age check is skipped, and a timestamp later than start gives a negative
                    // age, which also counts as STALE.
                    long age = start - loader.timestamp;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. A null playlist, or a null or
     * empty filename, fails at once with ERROR_SAVING and an error broadcast, without touching any
     * file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            // SAVED is set before the broadcast, so a receiver that calls readStatus sees the
            // finished state; the PLAYLIST_SAVED broadcast carries only the filename.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name under STATUS with commit, which writes
     * synchronously, so readStatus in any component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager",
                MODE_PRIVATE);
        SharedPreferences.Editor ed;

        if (sp != null && (ed = sp.edit()) != null) {
            ed.putString("STATUS", newStatus.name());
            ed.commit();
        }
    }

    /**
     * Sends the ERROR broadcast with the current status field, which tells the receiver which
     * stage failed or was cancelled. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()  {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, except while the status is
        // SAVING, so a save under way is not flagged. A running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * Each branch ends with a status from setStatus and a broadcast; for SAVE, both come from
     * inside savePlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME");
                // A missing MAX_AGE extra defaults to one day, while passing 0 or a negative value
                // accepts a file of any age.
                final long maxAgeMillis =
                        intent.getLongExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename fails before any loader is created, so the status
                // goes straight from LOADING to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load even if a playlist was built, so a CANCEL
                // that arrived during the load discards the result and reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // On success the status stays FRESH, as set in loadPlaylist.
                if (playlist != null) {
                    // Announce that the playlist has been loaded.

                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = playlist;
                    /*
                     * The playlist itself is handed over through the
                     * loadedPlaylist variable, not through the intent.
                     */
                    loadedIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(loadedIntent);

                    return;
                }

                // Reached when loadPlaylist returned null without a cancellation. The STATUS extra
                // carries what loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();

                notLoadedIntent.setAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(notLoadedIntent);
            } else if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND works only on a playlist already held in loadedPlaylist, such as one from
                // an earlier LOAD; without one it fails with ERROR_EXPANDING.
                Playlist srcPlaylist = loadedPlaylist;

                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }


                // The source id is captured now, so error broadcasts sent after expansion still
                // name the playlist that was being expanded.
                final String playlistId = srcPlaylist.id;

                // Each resource id extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that names no string array, so callers
                // must supply all four ids.
                final int filesResId =
                        intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID",
                            0);
                final int titlesResId =
                        intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                final int descriptionsResId =
                        intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                final int trackTypesResId =
                        intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                final String filename =
                        intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME");
                // Saving happens only when it is requested and the filename is not empty. A
                // missing filename is null, which passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id,
                                srcPlaylist.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

                            // The source playlist's description, annotation, creator and info are
                            // passed to the expander before the tracks are added and the playlist
                            // is built.
                            expander.description = srcPlaylist.description;
                            expander.annotation = srcPlaylist.annotation;
                            expander.creator = srcPlaylist.creator;
                            expander.info = srcPlaylist.info;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }

                // A cancel that arrives while tracks are being added is detected here, after
                // build, and the built playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }


                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Announce that the playlist has been expanded.

                    Intent expandedIntent = new Intent();

                    expandedIntent.setAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the source in loadedPlaylist, so a later SAVE
                    // or EXPAND works on it.
                    loadedPlaylist = playlist;
                    /*
                     * The playlist itself is handed over through the
                     * loadedPlaylist variable, not through the intent.
                     */
                    expandedIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    sendBroadcast(expandedIntent);

                    // Saving runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            } else if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever loadedPlaylist holds at this moment to the file named by
                // the FILENAME extra.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME"));
            } else if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
     * so a CANCEL can reach a job that onHandleIntent is still running. The CANCEL intent is still
     * queued afterwards and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
