/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records a PlaylistStatus in private SharedPreferences
 * that the static helpers read back. A load reads a file through a PlaylistLoader, rejects it by
 * age, and keeps the result in the static currentPlaylist. An expand rebuilds that playlist with
 * tracks from four string-array resources and may then save it, and a save writes currentPlaylist
 * to a file. Cancel requests are handled in onStartCommand on the main thread, so they can flag
 * the loader or expander while the worker is still busy; the volatile fields carry that state
 * between the two threads. Expand and save depend on an earlier load, expansion or setPlaylist
 * having filled currentPlaylist.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio328861_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the last status under STATUS_KEY, so other components can
     * poll progress through readStatus without binding to the service.
     */
    private static final String PREFS_NAME = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Outgoing broadcasts all carry CATEGORY_DEFAULT. LOADED and SAVED carry the filename,
     * EXPANDED carries the playlist id, and NOT_LOADED and ERROR carry the status name plus
     * whichever of filename or id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.ERROR";

    /**
     * CANCEL is acted on in onStartCommand; the other three actions are dispatched in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.action.CANCEL";

    /**
     * Request extras: FILENAME is used by load and save and for saving after an expansion, MAX_AGE
     * only by load, and the four resource ids and SAVE_AFTER_EXPANDING only by expand.
     */
    private static final String EXTRA_FILENAME = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These two keys are only put on outgoing broadcasts and are never read from requests.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS";

    /**
     * Set from the main thread by a cancel request and read on the worker thread, hence volatile;
     * this class never resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander in use are kept in fields so that onStartCommand and onDestroy can
     * cancel them from the main thread; each new request replaces them.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Mirrors what setStatus last wrote to preferences; broadcasts take their status name from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with setPlaylist and getPlaylist;
     * it is replaced only by a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Audio328861_PlaylistManager() {
        super("Audio328861_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the task's Loader if this service is called
        // with an intent to shutdown or kill the service.
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Shutdown Loader if running
                if (store != null) {
                    // The loader is flagged by writing its state field directly; the worker thread
                    // checks isCancelled after load returns.
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Shutdown service
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is also queued and reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Shutdown any Loaders that are running
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            // While status is SAVING the loader is not cancelled, so a save that is under way at
            // shutdown is left to run.
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // Without MAX_AGE the limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms; a value of
                // 0 or less turns off the staleness check in loadPlaylistFile.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAge);
                    
                    // If we were told to cancel, or the load or an expansion was cancelled,
                    // report the cancellation instead of the result
                    if (cancelled || (store != null && store.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        // Because this is checked after the load returns, a cancel during the load
                        // discards any playlist that came back and reports CANCELLED_LOADING with
                        // the filename.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (playlist != null) {
                        // Notify interested parties that the load is complete
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio328861_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces currentPlaylist; a stale, missing or
                        // failed load leaves the previous playlist in place.
                        currentPlaylist = playlist; // Set the current playlist for later use
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent
                                .setAction(Audio328861_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylistFile tells receivers why nothing was
                        // loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename skips the load entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist the expansion ends in ERROR_EXPANDING, and the
                // broadcast carries neither filename nor id.
                playlist = currentPlaylist;
                String oldPlaylistId;
                if (playlist != null) {
                    // Kept so that error broadcasts name the playlist being expanded even when the
                    // expansion produced nothing.
                    oldPlaylistId = playlist.id;

                    // Missing ids default to 0, which names no resource, so callers are expected
                    // to pass all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename disables saving here. A null filename with the flag
                    // set still gives true, and savePlaylistFile then rejects the null and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Start building the playlist
                    if (cancelled) {
                        // A cancel that arrived before expansion began stops it before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Each request gets a new expander with the old id and title; the
                            // description, annotation, creator and info are copied onto it next,
                            // so the built playlist keeps the original metadata with the resource
                            // tracks added.
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = playlist.description;
                                builder.annotation = playlist.annotation;
                                builder.creator = playlist.creator;
                                builder.info = playlist.info;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after build returns, so a cancel that arrives mid-expansion discards
                    // the result and leaves currentPlaylist unchanged.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent localIntent = new Intent();
                        localIntent
                                .setAction(Audio328861_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sendBroadcast, so a receiver calling getPlaylist sees
                        // the expanded playlist.
                        currentPlaylist = playlist; // Set the current playlist for later use
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(localIntent);
                        
                        // If a filename and saving after expanding were requested, save the expanded playlist
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after EXPANDED has been
                            // sent, so receivers get EXPANDED first and then SAVED or ERROR.
                            savePlaylistFile(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when currentPlaylist is null; savePlaylistFile then
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylistFile(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or interrupted. Cancel
     * leaves the status unchanged; an interrupted load sets ERROR_LOADING.
     */
    private Playlist loadPlaylistFile(String infile, long maxAgeInMilliSec) {
        Playlist playlist = null;
        
        // Load playlist file and reconstitute playlist
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            // The time is taken before the load, so the time spent reading does not count toward
            // the file's age.
            try {
                // Mark the start time just before we try to load the file
                long now = System.currentTimeMillis();
                
                // Start the load
                store.load(this, infile);
                
                // Subtract the file's timestamp from the current time on this device
                long age = now - store.timestamp;
                
                // If the load of the playlist was cancelled, then just bail now.
                if (!store.isCancelled() && !store.hasError()) {
                    // Example with a one-day limit of 86,400,000 ms: a timestamp two days old
                    // gives an age of 172,800,000, which is over the limit, so the result is STALE
                    // and null. A timestamp later than now gives a negative age and also counts as
                    // stale.
                    if (maxAgeInMilliSec > 0 && (age < 0 || age > maxAgeInMilliSec)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylistFile(Playlist playlist, String outfile) {
        // Any path that does not reach the return after the SAVED broadcast falls through to
        // ERROR_SAVING below: a null playlist, a null or empty name, or an IOException.
        if (playlist != null && outfile != null && !"".equals(outfile)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing store lets cancel and onDestroy see the saver; onDestroy spares it while
            // the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);

            if (store == null) {
                return;
            }
            try {
                store.save(this, outfile);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent
                        .setAction(Audio328861_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, outfile);
                sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outfile, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place when setStatus returns, before
     * any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is the reason given to receivers; filename and id are added only
     * when non-null. For example, a cancelled expansion sends CANCELLED_EXPANDING with only the
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio328861_PlaylistManager.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }

    /**
     * Returns UNKNOWN until a status has been stored; otherwise the name that setStatus wrote is
     * mapped back to the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    Audio328861_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each helper reads the persisted status once; end states such as STALE or EXPANDED make all
     * three return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code seed or replace the playlist that expand and save work on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }
}
