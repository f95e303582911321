/*
 * Keeps an in-memory map of audio items keyed by source uri, and runs each download, delete, save
 * and load through another service, whose reply arrives as a broadcast. Switching to another cache
 * file takes two steps. The loaded file is saved first, and the pending file is loaded only after
 * the saver reports saved, cancelled or error. The in-flight file names, the loaded name and the
 * pending name are shared by switchCache, the three receivers and onDestroy. Each map status
 * change is rebroadcast as a status broadcast and then passed to the optional listener.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bratania.inc.gema.takbir2018.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that owns the audio cache map and coordinates the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services. It starts them with intents, hears back through
 * broadcast receivers registered in onCreate, and rebroadcasts the results under its own action
 * names. The AudioCache methods delegate to the current map.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * These strings are the protocol with callers: ACTION_* values are matched in onStartCommand,
     * BROADCAST_* values are sent by this service, and EXTRA_* keys name intent extras in both
     * directions.
     */
    private static final String
            ACTION_START        = "com.bratania.inc.gema.takbir2018.AudioCache.action.START",
            ACTION_SAVE_CACHE   = "com.bratania.inc.gema.takbir2018.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE   = "com.bratania.inc.gema.takbir2018.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM     = "com.bratania.inc.gema.takbir2018.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD     = "com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD",
            ACTION_DELETE       = "com.bratania.inc.gema.takbir2018.AudioCache.action.DELETE",

            BROADCAST_STATUS    = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_DOWNLOADING = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED  = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_DELETED     = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.DELETED",
            BROADCAST_ALREADY     = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_ERROR       = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.ERROR",
            BROADCAST_CANCELLED   = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.CANCELLED",
            BROADCAST_SAVED       = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.SAVED",
            BROADCAST_LOADED      = "com.bratania.inc.gema.takbir2018.AudioCache.broadcast.LOADED",

            EXTRA_FROM_URI      = "com.bratania.inc.gema.takbir2018.extra.FROM_URI",
            EXTRA_TO_PATH       = "com.bratania.inc.gema.takbir2018.extra.TO_PATH",
            EXTRA_FILE          = "com.bratania.inc.gema.takbir2018.extra.FILE",
            EXTRA_FILENAME      = "com.bratania.inc.gema.takbir2018.extra.FILENAME",
            EXTRA_OVERWRITE     = "com.bratania.inc.gema.takbir2018.extra.OVERWRITE",
            EXTRA_STATUS        = "com.bratania.inc.gema.takbir2018.extra.STATUS",
            EXTRA_ERROR_MESSAGE = "com.bratania.inc.gema.takbir2018.extra.ERROR_MESSAGE",
            EXTRA_AUDIO_CACHE   = "com.bratania.inc.gema.takbir2018.extra.AUDIO_CACHE",
            EXTRA_AUTOPLAY      = "com.bratania.inc.gema.takbir2018.extra.AUTOPLAY";

    private boolean saving, loading;
    /**
     * Name of the file an outstanding load or save was started for, or empty when none is
     * outstanding; it stays null until onCreate sets it. Replies carrying any other name are
     * ignored, and a second request for the same name is not started.
     */
    private String loadingFileName, savingFileName;
    /**
     * loadedFileName is the file the current map came from; while it is empty, switchCache loads
     * directly instead of saving first. pendingFileName holds the target of a switch while the
     * current map is being saved.
     */
    private String loadedFileName = "", pendingFileName = "";
    /**
     * Receives every map status change, after the status broadcast has been sent; may be null.
     */
    private Listener listener;
    /**
     * Starts as a fresh map, is replaced whole by each successful load and set to null in
     * onDestroy, so every AudioCache method below checks it for null.
     */
    private AudioCache cache;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind again, when clients
        // bind after all of them have unbound.
        return true;
    }

    public AudioCacheService() {
        // A map exists from construction, so the delegating methods work before onCreate; onCreate
        // replaces it only if it is null or the DEFAULT_CACHE constant.
        cache = new AudioCacheMap();
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Hands the map to AudioCacheSaver; the outcome comes back to AudioCacheSaverReceiver. Null or
     * empty names are ignored, and so is a name whose save is already outstanding, so repeated
     * calls start one saver. The cast requires the map to be an AudioCacheMap.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Asks AudioCacheLoader to read the file; the map it returns replaces this one in
     * AudioCacheLoaderReceiver. Nothing starts once onDestroy has nulled the map, or while a load
     * of the same name is outstanding.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;

            startService(intent);

            // Clearing the pending name here keeps a later save reply from starting the same load
            // a second time.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and saves
     * "a.dat"; the saver reply for "a.dat" then loads "b.dat". With nothing loaded, the file is
     * loaded at once; with the same name, any pending switch is dropped. A null name throws
     * NullPointerException.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * The status goes out as the enum constant's name string, with the uri under EXTRA_FILE.
     */
    final void broadcastStatus(final String file, final Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * Generic error with no message and an empty EXTRA_FILE, used when there is no detail to
     * report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The cancelled file name goes under EXTRA_FILENAME, not EXTRA_FILE as in the status
     * broadcast.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Returns true either when the item is cached and its file exists, in which case
     * ALREADY_IN_CACHE is broadcast and no download starts, or when a download was handed to
     * FileDownloader. Returns false for a missing map, a null or empty uri, or when
     * DownloadPrefs.canDownload() refuses. Passing overwrite skips the existence check.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite && cache.isCached(fromUri)) {

                String toPath = cache.getFilePath(fromUri);
                // A cached entry whose file is gone falls through and is downloaded again.
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }

            }
            if (DownloadPrefs.canDownload()) {

                cache.setStatus(fromUri, Status.QUEUED);

                // Creates the cache directory before a path inside it is made; if it already
                // exists, mkdirs just returns false, which is ignored.
                new File(cache.getCacheDirectory()).mkdirs();
                // A new target path is made and stored on every download, and the downloader
                // receives the stored value.
                String filePath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bratania.inc.gema.takbir2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel only while the item's status is DOWNLOADING, so a QUEUED item is not
     * cancelled here. The item becomes CANCELLED only when FileDownloader's cancelled broadcast
     * reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            Status status = cache.getStatus(fromUri);
            if (status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.bratania.inc.gema.takbir2018.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached and the checks pass, even when the path is empty or
     * the delete fails later. The delete result arrives through the DeleteTask callback as DELETED
     * or ERROR. A file already missing is just marked not downloaded, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                DownloadPrefs.canDownload() && cache.isCached(fromUri)) {
            final String toPath = cache.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new DeleteTask(new DeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            Intent intent = new Intent();
                            if (success) {
                                // Since the file has been removed, mark as not downloaded. The
                                // service's own setters skip the map once onDestroy has dropped it.
                                setDownloaded(fromUri, false);
                                // Status is reset to READY after the file is removed, as it is
                                // when the file was already missing.
                                setStatus(fromUri, Status.READY);
                                intent.setAction(BROADCAST_DELETED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_FROM_URI, fromUri);
                                intent.putExtra(EXTRA_TO_PATH, toPath);
                                sendBroadcast(intent);
                            } else {
                                // The error text is the unable_to_delete_file string resource
                                // formatted with the path; the uri goes under EXTRA_FILE.
                                String message = getString(R.string.unable_to_delete_file, toPath);
                                intent.setAction(BROADCAST_ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                                intent.putExtra(EXTRA_FILE, fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(toPath);
                } else {
                    // File doesn't exist, so mark as not downloaded.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry an action: a null intent or action throws NullPointerException
        // here.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do; starting is enough.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String toPath = intent.getStringExtra(EXTRA_FILENAME);
            if (toPath == null || toPath.length() == 0) {
                // Save and load share this default file name when the caller gives none.
                toPath = "com.bratania.inc.gema.takbir2018_cache.dat";
            }
            saveCache(toPath);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.bratania.inc.gema.takbir2018_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into map updates and this service's own broadcasts. A uri
     * not in the current map is ignored, for example after a load has replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // Invokes only if the cache item is already in the cache map.

                if (fromUri == null || fromUri.length() <= 0 ||
                        !cache.hasItem(fromUri)) return;

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                // The item moves from QUEUED to DOWNLOADING only when the downloader reports it;
                // cancelDownload relies on this status.
                cache.setStatus(fromUri, Status.DOWNLOADING);

                Intent downloading = new Intent();
                downloading.setAction(BROADCAST_DOWNLOADING);
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra(EXTRA_FROM_URI, fromUri);
                downloading.putExtra(EXTRA_TO_PATH, toPath);
                sendBroadcast(downloading);

                return;
            }

            if ("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) return;

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                // Marks the file present and the item DOWNLOADED; autoplay is passed through from
                // the original download request.
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, Status.DOWNLOADED);

                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                Intent downloaded = new Intent();
                downloaded.setAction(BROADCAST_DOWNLOADED);
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra(EXTRA_FROM_URI, fromUri);
                downloaded.putExtra(EXTRA_TO_PATH, toPath);
                downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(downloaded);

                return;
            }

            if ("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) return;

                // A cancelled download only changes the status; no DOWNLOADING, DOWNLOADED or
                // ERROR broadcast is sent for it.
                cache.setStatus(fromUri, Status.CANCELLED);

                return;
            }

            if ("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) return;

                cache.setStatus(fromUri, Status.ERROR);

                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                // The downloader's message goes out in EXTRA_ERROR_MESSAGE with the uri in
                // EXTRA_FILE, as for a failed delete; without one, a generic error with an empty
                // EXTRA_FILE is sent.
                if (message != null && message.length() > 0) {
                    Intent error = new Intent();
                    error.setAction(BROADCAST_ERROR);
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra(EXTRA_ERROR_MESSAGE, message);
                    error.putExtra(EXTRA_FILE, fromUri);
                    sendBroadcast(error);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * For SAVED, CANCELLED and ERROR alike, a reply that matches the outstanding save clears the
     * in-flight state and then loads any pending file. A failed or cancelled save therefore still
     * completes the switch. Replies for other names are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.bratania.inc.gema.takbir2018.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.bratania.inc.gema.takbir2018.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

                return;
            }

            if ("com.bratania.inc.gema.takbir2018.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader replies that match the outstanding load. On success the returned map replaces
     * the current one; on cancel or error the old map and loadedFileName stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.bratania.inc.gema.takbir2018.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the loaded name makes the next switchCache save this file before
                    // it changes files.
                    loadedFileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The new map gets the same listener onCreate attaches, so status broadcasts
                    // and listener calls go on after the map is replaced.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String uri, Status status) {
                            broadcastStatus(uri, status);
                            if (listener != null) listener.onStatusChanged(uri, status);
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.bratania.inc.gema.takbir2018.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.bratania.inc.gema.takbir2018.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a ServiceBinder built around this service, through which clients reach
        // the AudioCache methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Creates the map's status listener and the three receivers. Each receiver is registered
        // only while its field is null, which keeps it from being registered twice. In-flight save
        // and load state is reset as each receiver is registered.
        if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE)
            cache = new AudioCacheMap();

        // The status broadcast goes out before the bound listener is called.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String uri, Status status) {
                broadcastStatus(uri, status);
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bratania.inc.gema.takbir2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bratania.inc.gema.takbir2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bratania.inc.gema.takbir2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bratania.inc.gema.takbir2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU), RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from
     * reaching these receivers. Earlier versions register without the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters first, so replies to work still outstanding no longer reach this service.
     * Clearing savingFileName just before saveCache lets the final save of the loaded file start
     * even if another save was outstanding. That save must run before the map is set to null,
     * because saveCache needs a map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (cache != null)
            cache.setListener(null);

        // From here on, the delegating methods return their defaults and the setters do nothing.
        cache = null;
    }

    /**
     * Every AudioCache method below passes through to the current map. Without a map they return
     * CacheItem.empty(), an empty string, Status.NONE or false, and the setters do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemState(String uri, int progress, Status status) {
        if (cache != null)
            cache.setItemState(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, Status status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null)
            cache.setFilePath(uri, filePath);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final Status getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : Status.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    @Override
    public final String createFilePath(String uri) {
        return cache != null ? cache.createFilePath(uri) : "";
    }
}
