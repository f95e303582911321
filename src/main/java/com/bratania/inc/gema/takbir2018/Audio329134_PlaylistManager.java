/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * outcome by broadcast. onHandleIntent dispatches on the action. LOAD goes through loadPlaylist,
 * which checks the stored timestamp against a maximum age. EXPAND builds a new playlist from four
 * resource string arrays and can chain into savePlaylist. Each status change goes through
 * setStatus, which also persists the name under "STATUS" in private shared preferences so the
 * static readStatus helpers can query progress. The loaded or expanded playlist lives in the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setPlaylist must come first.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio329134_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so after it every later LOAD in this instance
     * reports CANCELLED_LOADING and every EXPAND stops before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a destroyed service instance, but it is held only in memory
     * and is not persisted.
     */
    private static Playlist currentPlaylist;

    public Audio329134_PlaylistManager() {
        super("Audio329134_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * fresh; otherwise it returns null and the status records why. A max_age_millisecs of zero or
     * less turns the age check off. With the default 86,400,000 ms and data saved 25 hours ago,
     * time_delta is 90,000,000, so the status becomes STALE. A timestamp in the future gives a
     * negative delta, which is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the age.
                long time_now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING;
                // both return null.
                if (!store.isCancelled() && !store.hasError()) {
                    long time_delta = time_now - store.timestamp;
                    if (max_age_millisecs > 0L && (time_delta < 0L || time_delta > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (store.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file that setStatus writes, so any component can check progress
     * without binding. A missing key yields UNKNOWN. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on, replacing whatever LOAD
     * or EXPAND stored.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     * Otherwise a new loader that wraps the playlist replaces store, so onDestroy sees the saving
     * loader rather than an earlier loading one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change passes through here, keeping the field and the persisted copy in step.
     * commit() writes synchronously, which is acceptable because the callers run on the worker
     * thread.
     */
    private void setStatus(final PlaylistStatus new_status) {
        status = new_status;

        SharedPreferences prefs = getSharedPreferences("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the failure status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);

        if (playlist_id != null)
            broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

        sendBroadcast(broadcastIntent);
    }

    /**
     * EXPANDING counts as busy in both combined checks below, so callers waiting on either a load
     * or a save also wait out an expansion.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut short: the loader is marked cancelled only when the status
        // is not SAVING.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Covers an expander that is still queued as well as one that is running.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before anything else, so readStatus reports the load as busy
                // from the start.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME");
                // Without the extra, data older than one day counts as stale.
                final long max_age_millisecs = intent.getLongExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Cancellation is checked after the load, because a CANCEL can arrive on the
                    // main thread while loadPlaylist runs.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // The broadcast carries the status that explains the miss: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers
                            // that call getPlaylist() get the loaded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist from an earlier LOAD or setPlaylist; without one it
                // fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist_result = null;
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlist_id = playlist.id;
                // Each resource-id extra defaults to 0 when absent. getStringArray rejects 0 with
                // Resources.NotFoundException, so callers must supply all four ids.
                final int files_res_id = intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id = intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id = intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id = intent.getIntExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME");
                // A null filename still passes the empty check, since "".equals(null) is false. If
                // the save flag is true, savePlaylist then rejects it with ERROR_SAVING after the
                // EXPANDED broadcast.
                final boolean save_playlist = (!"".equals(filename) && intent.getBooleanExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    // Expand the current playlist with the track data from the resource arrays.
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // lines after it copy the remaining metadata, so only the tracks come from
                        // the resources.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (builder != null) {
                            String[] trackFilenames = resources.getStringArray(files_res_id);
                            String[] trackTitles = resources.getStringArray(titles_res_id);
                            String[] trackDescriptions = resources.getStringArray(descriptions_res_id);
                            String[] trackTypes = resources.getStringArray(track_types_res_id);

                            builder.description = playlist.description;
                            builder.annotation = playlist.annotation;
                            builder.creator = playlist.creator;
                            builder.info = playlist.info;

                            playlist_result = builder.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build() returns, because a CANCEL arriving mid-build cancels the
                // expander through onStartCommand.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                else {
                    if (playlist_result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist_result;
                        broadcastIntent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.PLAYLIST_ID", playlist_result.id);
                        sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then either PLAYLIST_SAVED or an ERROR broadcast.
                        if (save_playlist)
                            savePlaylist(playlist_result, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            }
            else if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends here as ERROR_SAVING, even
                // though SAVING was just written.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, which is why
        // a CANCEL can reach a loader or expander mid-work. stopSelf() leads to onDestroy. The
        // intent is still passed to super, queued, and later hits the empty CANCEL branch.
        if (intent != null && "com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
