/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents, while a seek bar, time labels, title and play/pause
 * buttons mirror what the service reports. In onCreate the playlist is either built at once from
 * resource arrays or, when those arrays make it expandable, requested from
 * Audio328878_PlaylistManager, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts later hand it
 * over through the manager's static loaded-playlist slot. onStart binds the service and registers
 * three broadcast receivers, and onStop unbinds, unregisters and saves expandable playlists.
 * Shuffle and repeat modes persist in a named preferences file and are written onto each playlist
 * that is built or loaded. A per-track context menu leads to track info dialogs filled by
 * background tasks, share intents, cache service actions, and a permission chain that ends in
 * SetRingtoneService.
 */
package com.bratania.inc.gema.takbir2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the music controls and the adapter's track-click and
 * track-menu callbacks, which is why refreshPlaylistView passes this same instance to
 * AudioListAdapter three times.
 */
public class Audio328878 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener {

    /**
     * Static, so one helper serves every instance of this activity; it is used only by
     * isParentReachable, which passes the "material" argument.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    private static boolean sFirstRun = true;

    // Instance variables
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and read by refreshPlaylistView to scroll to the saved row and by
     * savePlaylistState to find the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; null until onCreate builds it or a manager broadcast
     * delivers it, so almost every method tests it first. onServiceConnected may replace it with
     * the service's own instance when isSameAs holds, after which the activity and the service
     * share one object.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder, and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound the service; onServiceDisconnected clears only
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * In this class it is assigned only in cacheConnection's callback; while it is null the
     * context menu actions fall back to starting AudioCacheService with an intent, and
     * cancel-download does nothing.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 and then clear it;
     * onCreate resets it to false before any playlist is loaded.
     */
    private boolean needsRefresh;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast on
     * screen rather than queueing another one.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the context menu group id (ringtone, notification or alarm) across the confirm dialog,
     * the settings screen and the permission prompt; -1 means no request is pending, and every end
     * of that chain resets it.
     */
    private int pendingRequestType = -1;
    /**
     * Track position paired with pendingRequestType; onRequestPermissionsResult reads it because
     * the permission callback carries no position of its own.
     */
    private int pendingItemIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Read from the default display in onCreate; stays -1 if getDefaultDisplay returns null.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Refreshed from PodcastPreferences on every onStart, so the stream default only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheUpdateTask cacheTask;
    /**
     * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
     * replays it, and it survives recreation through the instance state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the menu has not been created or its refresh item was removed;
     * showRefreshProgress and hideRefreshProgress test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the types and files arrays; gates the save in onStop
     * and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll offset of the track info dialog's scroll view, captured in
     * onSaveInstanceState, reapplied in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate reads the app name's string resource id.
     */
    int appNameResId = -1;

    /**
     * onCreate()
     *
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any of the view lookups below, which need the content view to be in place;
        // this class supplies its layout only through the setContentView() override near the end.
        super.onCreate(savedInstanceState);

        // Set the activity title
        setToolbarTitle(R.string.Audio328878_activity_title);

        // Inflate the music controls toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub leaves the hierarchy once inflated, so a null here means the controls are
        // already inflated or the layout has no stub, and the inflation is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
            // later looks that root up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View viewInflated = stub.inflate();
            if (viewInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to the playback buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get references to the playlist mode indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Find the RecyclerView and initialize the LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip measuring itself
        // again when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the id has not been read yet; the app name feeds the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore the instance state, if there is one
        boolean restoringTrackInfo;
        // A bundle means the activity is being recreated; the track info fields, status text and
        // menu flags come back from it instead of starting empty.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            // A saved pendingItem means a track info fetch was under way at save time, which
            // counts as restoring the dialog just like a shown one.
            pendingItem = savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Defaults to 0, the top, when no scroll offset was saved because the dialog was not
            // open.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The last status line is put back on screen before the service connects, so the title
            // bar is not blank during recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Load or build the playlist
        needsRefresh = false;
        // While the manager is already loading or expanding, no new load is started. playlist stays
        // null here and is filled in by the PLAYLIST_LOADED broadcast.
        if (!Audio328878_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability depends only on the types and files resource arrays, so it can be
            // decided before any playlist exists.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio328878_track_types,
                    R.array.Audio328878_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist file up to one day old,
                // DateUtils.DAY_IN_MILLIS or 86,400,000 ms; when the track info dialog is shown or
                // being restored, 0 is passed as the maximum age instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                // Launch the PlaylistManager service to load the playlist
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset subfolder that onPrepareDialog joins in front of asset file names and that
                // setAsRingtone passes to SetRingtoneService.
                builder.audioFolder =
                        "Audio328878/playlist_809387_633959_328878";
                // addTracks reads the four parallel resource arrays; the returned builder carries
                // the rest of the settings.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio328878_track_files,
                        R.array.Audio328878_track_titles,
                        R.array.Audio328878_track_descriptions,
                        R.array.Audio328878_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the saved preferences, so a freshly built playlist starts with
                // the shuffle and repeat state the user last chose.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter for the new playlist and scrolls to the row saved by
                // savePlaylistState.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags here; on recreation the values restored
            // from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio328878_track_types,
                        R.array.Audio328878_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running when the activity starts still gets its spinner;
            // because the menu usually does not exist yet, showRefreshProgress records
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio328878_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Auto-connect the hardware volume keys to the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // Get the initial device rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, which leaves displayRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * onCreateDialog()
     *
     * Called to create dialogs for this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by the framework on the first showDialog for each id; later showDialog calls
        // reuse the dialog until removeDialog discards it.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // OK and cancel both clear the flag, so a later save does
                                        // not restore a dialog the user has closed.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate dialog shown while track info is being fetched; onPrepareDialog
                // starts the fetch each time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the running fetch and drops both fetch fields
                                // so no result opens the info dialog afterwards.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    // Removing rather than dismissing makes the next showDialog
                                    // build a fresh progress dialog.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * onPrepareDialog()
     *
     * Called to prepare dialogs for this activity before they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is set and the view exists, so a dialog shown
                // without new data keeps its old content.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title / track ID
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String title = trackInfoTitle;
                    // A null or empty title falls back to the track_has_no_title string.
                    if ((title == null) || (title.length() == 0)) {
                        title =  getString(R.string.track_has_no_title);
                    }
                    if (titleText != null) {
                        titleText.setText(title);
                    }

                    // ARTIST
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections below follows one pattern: heading, divider line
                    // and text become visible only when the value is non-empty, and are all set to
                    // GONE otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // ALBUM
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // YEAR
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTCAST metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream metadata section, filled by showTrackInfo with status, listeners and
                    // bitrate lines for live streams.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // DESCRIPTION
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the scroll view
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than applied at once, so it runs
                                // after the current pass instead of on a view whose new content
                                // has not been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied into a final local so the anonymous runnables below can use it after
                // pendingItem is cleared.
                final AudioItem itemToDisplay = pendingItem;
                if (itemToDisplay != null) {
                    // Live streams get SHOUTcast metadata, unless their URL failed the last time.
                    final String url = itemToDisplay.uri;
                    if (itemToDisplay.type.isLiveStream()) {
                        // A live stream whose URL is lastBadHtml skips the metadata request and
                        // posts Audio328878ShowTrackInfoRunnable instead; for example, with
                        // lastBadHtml null any non-null URL is fetched.
                        if (isNewBadHtml(url)) {
                            pendingItem = itemToDisplay;
                            // The task gets the stream URL; its result goes to the listener object
                            // and its failure to the runnable object built here, both holding this
                            // activity and the item.
                            MetadataTrackInfoTask task = new MetadataTrackInfoTask(new Audio328878TrackDownloadListener(this, itemToDisplay), new Audio328878TrackInfoFailedRunnable(this));
                            // Kept so the progress dialog's cancel listener and onDestroy can
                            // cancel the running task.
                            pendingTask = task;
                            task.execute(new String[]{url});
                        } else {
                            handler.post(new Audio328878ShowTrackInfoRunnable(this, itemToDisplay));
                        }
                    } else {
                        pendingItem = itemToDisplay;
                        // Asset tracks are read through an asset file descriptor; other non-stream
                        // tracks go to FileTrackInfoTask with their URI string.
                        if (itemToDisplay.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio328878TrackInfoCallback(this, itemToDisplay), new Audio328878TrackInfoFailedRunnable(this));
                            pendingTask = task;
                            try {
                                String fileName = url;
                                String folder = playlist.audioFolder;
                                // The playlist's asset folder is joined with a slash, so "a.mp3"
                                // in folder "Audio328878/x" opens "Audio328878/x/a.mp3"; a null or
                                // empty folder leaves the name as is.
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // On failure the fetch state is dropped and the info dialog opens
                                // with the item's own title and description and no metadata, since
                                // showTrackInfo treats a null info as none.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(itemToDisplay, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask task = new FileTrackInfoTask(new Audio328878TrackInfoCallback(this, itemToDisplay), new Audio328878TrackInfoFailedRunnable(this));
                            pendingTask = task;
                            task.execute(new String[]{url});
                        }
                    }
                } else {
                    // With no item to fetch for, the progress dialog is removed in a posted
                    // runnable, after this prepare call returns.
                    if ((handler != null)) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * playTrackAt()
     *
     * Plays the track at the tapped position.
     */
    private void playTrackAt(int position) {
        // Set the playlist's currentIndex to the selected item index
        if (playlist != null) {
            // Moves the playlist cursor first, so the adapter and the service both see the tapped
            // track as current.
            playlist.setCurrentIndex(position);
        }

        // Get the track item at the current index
        AudioItem item = null;
        // The item is taken from the adapter, so nothing is played when the adapter is missing or
        // returns null for the position.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            // Nothing happens until the service has connected once; audioService can remain set
            // after onStop unbinds, so this may start the service while unbound.
            if (audioService != null) {
                // Set the playlist on the AudioService
                audioService.setPlaylist(playlist);
                // Each tap restarts the track from the beginning; autoplay is switched off before
                // the explicit play intent is sent.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // startService keeps the service running on its own, and the extra tells it which
                // index to play.
                intent.putExtra(CURRENT_TRACK_INDEX, position);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar write the new track's title,
                // because it only sets the title while this field is null.
                trackTitleView = null;
                // When unbound, the same play intent binds the service and onServiceConnected
                // refreshes the seek bar; when bound, the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE); // The AudioService is unbound in onStop()
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * updateSeekBar()
     *
     * Updates the SeekBar position.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only when the service plays this activity's playlist; for any
            // other playlist it is disabled and the controls are left as they are.
            if ((audioService != null) && (isPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the service's duration, so progress and max are in the same units
                    // that TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // Show the title if it has not been shown yet
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 from getCurrentPosition or getDuration means no value and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // Same rule for the total: a duration of -1 shows 0:00.
                    timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    // progressUpdater posts itself again every 1000 ms while the service keeps
                    // playing, so one post here starts a repeating update.
                    if (audioService.isPlaying()) {
                        // Update the progress in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; it holds no state of its own.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from this class also trigger onProgressChanged, so
                        // only user drags seek the service.
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek if the current playlist is playing
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                // The time label follows the drag even when the service plays
                                // another playlist and no seek is sent.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons are updated only on this branch, which needs the service and this
                // playlist to match.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * getRingtoneTypeName()
     *
     * Returns the full name associated with the given ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this class are mapped; any other value
        // throws IllegalArgumentException.
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * isPlaylistPlaying()
     *
     * Returns true if the currently-displayed playlist is playing; false otherwise.
     */
    private boolean isPlaylistPlaying() {
        // Compares playlists with isSameAs and does not check playback state, so it is true while
        // the service is paused or stopped on this playlist.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * refreshPlaylistView()
     *
     * Refreshes the playlist view after the playlist has been created.
     */
    private void refreshPlaylistView() {
        // Called before onCreate has found the list, it returns without touching the adapter.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only hand the new playlist to the
        // existing adapter.
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio328878));
        } else {
            // Update the existing adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preferences file, separate from the named file
        // used by getPrefs for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaylistState; 0 when none was saved.
            int index = prefs.getInt(STATE_SELECTED_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A pending refresh starts track 0 only when the service is stopped, or paused on a
        // different playlist, so a paused track of this playlist is not restarted.
        if (needsRefresh && playlist != null && audioService != null) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrackAt(0);
            }
            needsRefresh = false;
        }
    }

    /**
     * showRefreshProgress()
     *
     * Starts an indeterminate ProgressBar to indicate that the playlist is being refreshed.
     */
    private void showRefreshProgress() {
        // With the refresh item present, its action view is expanded at once; otherwise
        // startProgressWhenReady is set so onCreateOptionsMenu expands it when the menu is built.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * hideRefreshProgress()
     *
     * Stop the indeterminate ProgressBar that shows playlist refresh progress.
     */
    private void hideRefreshProgress() {
        // Also clears the deferred request, so a menu created after the refresh ended shows no
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * savePlaylistState()
     *
     * Saves the state of the current playlist to preferences.
     */
    private void savePlaylistState() {
        // Stores the first completely visible row plus, when a playlist exists, its player state
        // name and current index.
        if (layoutManager != null) {
            // Get the index of the currently-visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, e.g. for an empty list, 0 is stored.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Save the scroll state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_SELECTED_PLAYLIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * setPlaylistMode()
     *
     * Sets the ShuffleMode of the main playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String playModeText) {

        // Set the mode on the adapter playlist, if there is one
        if (playlist != null) {
            // The adapter playlist is shuffled immediately when shuffle is turned on; sequential
            // mode only changes the flag.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        // Set the mode on the service playlist, if there is one
        if (audioService != null) {
            // The service may hold a different playlist than the one shown; its mode is changed
            // too.
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When enabling shuffle mode, shuffle the service playlist too,
            // unless it is the same as the adapter playlist shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Shuffle on keeps the drawable and tints it with activeColor; sequential resets the
        // drawable with inactiveColor.
        updateShuffleIcon(mode);

        // The mode is stored by enum name in the named file, which getShuffleMode reads back with
        // valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Display a Toast
        if ((playModeText != null) && (playModeText.length() > 0)) {
            showToast(playModeText);
        }
    }

    /**
     * updateShuffleIcon()
     *
     * Updates the shuffle state indicator
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Shuffle on is tinted with activeColor and sequential with inactiveColor, so the
            // active mode stands out.
            switch (mode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE changes only the tint and keeps whichever drawable the view already
                // shows.
                case SHUFFLE: {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * updateRepeatIcon()
     *
     * Updates the repeat state indicator
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK and ALL_TRACKS are tinted activeColor and OFF inactiveColor; the two repeat
            // modes differ only by drawable.
            switch (mode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * setRepeatMode()
     *
     * Sets the RepeatMode of the main playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String playModeText) {

        // Set the mode on the service, if there is one
        if (audioService != null) {
            // The service gets the mode through its setter, the displayed playlist through its
            // field.
            audioService.setRepeatMode(mode);
        }

        // Set the mode on the adapter playlist, if there is one
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
        // drawable and differ by tint.
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getRepeatMode parses it with valueOf.
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Display a Toast
        if ((playModeText != null) && (playModeText.length() > 0)) {
            showToast(playModeText);
        }
    }

    /**
     * showConfirmDialog()
     *
     * Shows a dialog asking the user to confirm an action.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel) {
        // Both buttons report to onOk, which tells them apart by its which argument; back press or
        // a tap outside goes to onCancel.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onOk)
                                .setNegativeButton(android.R.string.cancel, onOk)
                                .setOnCancelListener(onCancel);
        Dialog dlg = builder.create();
        dlg.show();
    }

    /**
     * showTrackInfo()
     *
     * Sets the track information data and shows the dialog to display the data.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Fetch state is cleared at once, on whatever thread calls this; the UI work is posted to
        // handler, which was created with the activity and so runs on that thread's looper.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // info is compared by reference with ShoutcastInfo.empty(); a null info or
                    // that instance takes the else branch with no metadata.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String NEW_LINE = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title is appended after a blank line, so item title
                        // "Radio" and song "Song" give "Radio", an empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle +=
                                    NEW_LINE  + NEW_LINE +
                                    info.getSongTitle();
                        }
                        // Any non-zero status shows the online text; 0 shows offline.
                        String status = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        // Five lines: status, current and unique listeners, peak listeners, max
                        // listeners and bitrate, joined by the platform line separator.
                        trackInfoShoutcast = status +
                                (NEW_LINE) +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                (NEW_LINE) +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                (NEW_LINE) +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                (NEW_LINE) +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on both paths; only the title, stream
                    // metadata and description are filled from this call.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time and fills
                    // it through onPrepareDialog every time.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // New info opens scrolled to the top, as in showTrackInfo.
    static void resetTrackInfo(Audio328878 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Drops the cached info dialog, so the showDialog(DIALOG_TRACK_INFO) that follows builds a
    // fresh one and onPrepareDialog fills it from the trackInfo fields.
    static void refreshTrackInfoViews(Audio328878 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    // Clears the fetch state, as showTrackInfo does.
    static void clearPendingTrackInfo(Audio328878 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * showToast()
     *
     * Shows the given message in a Toast.
     */
    private void showToast(String message) {
        // Null or empty messages are dropped without showing anything.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * canWriteSettings()
     *
     * Returns true if the app can change global system settings;
     * false otherwise.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 the write-settings permission is granted at install, so the runtime
        // check exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * onClick()
     *
     * Handles button taps.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Start the AudioService so it can play beyond the lifecycle of this activity.
                    if (audioService != null) {
                        // Set the playlist on the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // Pass the current track index
                        intent.putExtra(CURRENT_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                        // Every play intent in this class sends player type 0.
                        intent.putExtra(PLAYER_TYPE, 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist it moves the track; otherwise only the
                    // local cursor moves and the list redraws to mark the new row.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Reached only when neither the service playlist matches nor a local
                        // playlist exists.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Reads the saved mode, not the playlist field, so the toggle follows what
                    // getShuffleMode reports.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        String text = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, text);
                    } else {
                        String text = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode) {
                        case OFF: {
                            String text = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                            break;
                        }
                        case ONE_TRACK: {
                            String text = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                            break;
                        }
                        case ALL_TRACKS: {
                            String text = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, text);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * onOptionsItemSelected()
     *
     * Called when an options item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The current-track action only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                // The visible row is saved first so the list can scroll back to it after the
                // expanded playlist arrives.
                savePlaylistState();
                // Launch the PlaylistManager service to download the entire playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The share text prefers the service's track: its title unless it is the no-track
                // text, plus the URL for remote items. Without a track it falls back to this
                // list's cursor item, then to listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder is left out, so sharing while idle
                    // does not say the placeholder is playing.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    // Only URL items add their URI; asset and file tracks share the title alone.
                    if (item1 != null && item1.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if ((playlist != null)  && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the app name read through
                // appNameResId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                // A plain-text send intent started directly, so the system picks or asks for the
                // receiving app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            default: {
                processed = false;
                break;
            }
        }

        // Items not handled here go to the base class; its true result wins, otherwise processed
        // is returned.
        if (!processed && super.onOptionsItemSelected(item)) {
            return true;
        }
        return processed;
    }

    /**
     * onCreateOptionsMenu()
     *
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = false;

        // Inflate the menu from its XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action, if enabled
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a progress request deferred by
        // showRefreshProgress is replayed here, once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument onCreateOptionsMenu receives the already filled menu,
        // and its result is returned.
        created = super.onCreateOptionsMenu(inflater, menu, false);

        return created;
    }

    /**
     * onPrepareOptionsMenu()
     *
     * Called to update menu items before they are displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked state of the playlist shuffle mode item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Set the checked state of the repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    // OFF and any unexpected mode both check the off item.
                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onContextItemSelected()
     *
     * Handles taps on items in the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries are added with the track position as item id and the action as group id; see
        // onCreateTrackContextMenu.
        int position = item.getItemId();
        // Track entries carry the position as item id and the action as group id; an item id of -1
        // goes straight to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_ID_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Setting a sound needs two grants: write-settings first, through
                        // requestSettingsPermission and onActivityResult, then storage through
                        // requestStoragePermission.
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_RINGTONE, position);
                        } else {
                            requestSettingsPermission(GROUP_ID_RINGTONE, position);
                        }
                    }
                    break;
                }
                case GROUP_ID_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(GROUP_ID_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case GROUP_ID_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_ALARM, position);
                        } else {
                            requestSettingsPermission(GROUP_ID_ALARM, position);
                        }
                    }
                    break;
                }
                case GROUP_ID_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Shares the chosen track rather than the current one, using the same
                            // describeItem text as the toolbar action.
                            AudioItem item1 = playlist.get(position);
                            if (item1 != null) {
                                String shareText = describeItem(item1);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case GROUP_ID_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.get(position);
                        // Live streams and items that are not downloadable get no download action.
                        if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream())) {
                            // Start the AudioCacheService
                            if (cacheService != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is started by intent with the URI and an autoplay flag, true
                                // here and false for a plain download.
                                cacheService.download(item1.uri, false, true);
                            } else {
                                // Start the AudioCacheService
                                Intent intent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case GROUP_ID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.get(position);
                        if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream())) {
                            // Start the AudioCacheService
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                // Start the AudioCacheService
                                Intent intent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.get(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound service when present; otherwise
                                // a DELETE intent carries the URI.
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                // Start the AudioCacheService
                                Intent intent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; there is no intent path for it.
                        if (cacheService != null) {
                            AudioItem item1 = playlist.get(position);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_PAUSE_PLAYBACK: {
                    // Pause the track
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_ID_STOP_PLAYBACK: {
                    // Stop the track
                    if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Play and resume both call playTrackAt, which restarts at position 0 because it
                // sets startPosition to 0.
                case GROUP_ID_PLAY:
                case GROUP_ID_RESUME_PLAYBACK: {
                    // Play the track
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_ID_RESET_PLAYBACK: {
                    // Reset the track
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        // For the current track of the playing playlist the service seeks to 0 and
                        // the cached progress is reset; for other tracks only the cached progress
                        // is reset, and only with a bound cache service.
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        // The list redraws only when something was reset, since rows may show
                        // saved progress.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_DISPLAY_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.get(position);
                        if (item1 != null) {
                            // Setting pendingItem before showDialog is what onPrepareDialog uses
                            // to start the fetch.
                            pendingItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups return the base class's result instead of true.
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * onCreateTrackContextMenu()
     *
     * Builds the context menu for the track at the given position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu; a null item still gets the action entries under a
        // generic header.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_DISPLAY_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Enable the "Set as ringtone" menu item if applicable
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices that hasTelephony reports as having a
                // phone radio.
                if (hasTelephony()) {
                    menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            // Enable the "Set as notification sound" menu item if applicable
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Enable the "Set as alarm sound" menu item if applicable
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Enable the "Share" menu item if applicable
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * onTrackClick()
     *
     * Called by the List Adapter when the User has chosen an item in the list.
     */
    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * expandPlaylist()
     *
     * Starts the PlaylistManager service to expand the playlist.
     */
    private void expandPlaylist() {
        // Launch the PlaylistManager service to expand the playlist
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio328878_PlaylistManager.class);
        Playlist loadedPlaylist = null;
        // The builder gets the folder and modes but no tracks; the resource array ids go to the
        // service in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.audioFolder =
                "Audio328878/playlist_809387_633959_328878";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        loadedPlaylist = builder.build();
        // The manager takes this playlist from its static slot, so it is set before startService.
        Audio328878_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio328878_track_files);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio328878_track_titles);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio328878_track_descriptions);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio328878_track_types);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME",
                        "Audio328878_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that
        // startPlaylistLoad reads.
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, or defers it until the menu exists.
        showRefreshProgress();
    }

    /**
     * savePlaylistToFile()
     *
     * Saves a playlist to a playlist file.
     */
    private void savePlaylistToFile() {
        // Launch the PlaylistManager service to save the playlist
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.SAVE",
                null,
                this,
                Audio328878_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME",
                "Audio328878_playlist.json");
        // Published through the static slot before the service starts, so the SAVE action finds
        // the playlist to write.
        Audio328878_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * startPlaylistLoad()
     *
     * Starts the PlaylistManager service to load the playlist.
     */
    private void startPlaylistLoad(long preferredAge) {
        // Launch the PlaylistManager service to load the playlist
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.action.LOAD",
                null,
                this,
                Audio328878_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", "Audio328878_playlist.json");
        // The maximum age in milliseconds passed by the caller: 0, or one day.
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS", preferredAge);
        startService(intent);
    }

    /**
     * requestStoragePermission()
     *
     * Sets the item as ringtone, notification or alarm sound once
     * the storage permission is granted.
     */
    private void requestStoragePermission(int type, int position) {

        // Recorded before any dialog or prompt, because the answers arrive in callbacks that only
        // have these fields to go on.
        pendingRequestType = type;
        pendingItemIndex = position;

        // From Android 10 SetRingtoneService writes through the media store, which needs no storage
        // permission; Android 13 refuses that permission without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog asks first; OK requests the permission, while Cancel or
                // dismissing clears the pending request.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the group id, 1 to 3, which
                                        // onRequestPermissionsResult switches on to pick the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio328878.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {

            // Permission has already been granted, or is not needed
            switch (type) {
                // No permission is missing, so the sound is set at once. Other types do
                // nothing, and the pending request is cleared either way.
                case GROUP_ID_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_ID_NOTIFICATION: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_ID_ALARM: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because this path finished synchronously; the other paths clear it in
            // their callbacks.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * requestSettingsPermission()
     *
     * Asks the user to let the app change system settings.
     */
    private void requestSettingsPermission(int requestType, int itemIndex) {

        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // Show an explanation and requesting an action from the user
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's write-settings grant;
                                // its result arrives in onActivityResult with
                                // MANAGE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bratania.inc.gema.takbir2018"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * onActivityResult()
     *
     * Continues a pending request once the system settings permission is granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS: {
                // The grant is checked again instead of trusting resultCode; if still missing, the
                // pending request is dropped.
                if (canWriteSettings()) {
                    // The app is now able to set the ringtone
                    if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                        // Continues with the storage step, which may show its own rationale dialog
                        // or permission prompt.
                        requestStoragePermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        // The base class gets every result, including MANAGE_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * setAsRingtone()
     *
     * Sets the chosen item as ringtone, notification sound or alarm sound.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Shared external storage must be mounted for any sound type; otherwise the toast names
        // the type through getRingtoneTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                // Invalid positions leave item null and fall through to the could-not-get-item
                // message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                }
                if (item != null) {
                    // If streaming from a remote source, display an error and return
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If the device has no phone capability and the type is ringtone,
                    // display an error and return
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Use the SetRingtoneService to set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same container once the base class signals its
        // delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * getActivityTitleForAnalytics()
     *
     * Returns the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio328878_activity_title);
    }

    /**
     * getActivityTypeForAnalytics()
     *
     * Returns the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * onStart()
     *
     * Binds to the AudioService and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start, so a preference change made elsewhere applies the next time the
        // activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard the bind: bindRequested is set before bindService, so a second onStart
        // before the connection arrives does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bratania.inc.gema.takbir2018.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Five service actions feed AudioServiceReceiver: state, now-playing text, position,
            // track change and error.
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Each receiver is registered only if its field is null; onStop unregisters and
                // nulls it, so registrations stay one per start.
                registerAppReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Manager results for this activity's playlist: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        // The service may not be connected yet, leaving the bar disabled; onServiceConnected calls
        // this again once it is.
        updateSeekBar();
    }

    /**
     * onStop()
     *
     * Saves the playlist, unbinds from the AudioService and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio328878_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // A running cache update is cancelled so it does not post results to a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection is undone too. Clearing both flags lets the next
        // onStart bind again; audioService itself keeps its reference.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find them again, and the refresh spinner is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * onRestart()
     *
     * Reloads or expands an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED expands again; SAVED reloads the saved
        // file and accepts a copy up to one day old.
        if (playlistExpandable) {
            // Refreshes the ads before the playlist is reloaded or expanded again.
            AdHelper.refresh();
            PlaylistStatus status = Audio328878_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The visible row and playlist state are saved on every pause, so refreshPlaylistView can
        // restore the row after any return.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track info task is cancelled so its callback cannot reach the destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Cleared last so later calls that test for null skip the service.
        audioService = null;
    }

    /**
     * onSaveInstanceState()
     *
     * Saves the track info dialog and playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running fetch is saved; on restore it forces the maximum playlist age to 0.
        if (pendingItem != null) {
            outState.putParcelable(STATE_PENDING_ITEM, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view and saved only while the dialog is shown;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        // The last status line is saved so onCreate can show it again before the service
        // reconnects.
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * onRestoreInstanceState()
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onRequestPermissionsResult()
     *
     * Sets the pending ringtone once the storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the group ids used by requestStoragePermission; the position comes
        // from pendingItemIndex, since the result carries none.
        switch (requestCode) {
            case GROUP_ID_RINGTONE: {
                // An empty results array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_ID_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ID_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending request fields are cleared after every result, including codes passed to the
        // base class.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * onToolbarSwatchReady()
     *
     * Applies the toolbar colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color arrived; the controls' background keeps its color and only the
        // tints are recomputed.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 falls back to the toolbar theme inside applyThemeColors.
        applyThemeColors(textColor);
    }

    /**
     * onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * setContentView()
     */
    @Override
    protected void setContentView() {
        // The only layout this activity sets; onCreate's lookups for recycler, music_controls and
        // contentAdLayout depend on it.
        setContentView(R.layout.audio_main);
    }

    /**
     * describeItem()
     *
     * Returns the share text for the given item.
     */
    private String describeItem(AudioItem item) {
        // The result is always passed through listening_to, even when text stays empty because the
        // item is null or has neither title nor URI.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details follow the title in parentheses: artist, album and year join with commas
                // in that order, so "Song", "Band" and "Live" give "Song (Band, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // URL items append the URI after a space; other items use the title alone.
                if (item.isUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * updatePlayPauseButtons()
     *
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and the service plays this playlist, so
        // playback of another playlist shows the play button here.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * setCurrentTimeText()
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; onStop leaves this field set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * setTotalTimeText()
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * setTrackTitle()
     *
     * Stores and shows the status text.
     */
    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it is still saved in instance state
        // and reused by the Stopped handling.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * applyThemeColors()
     *
     * Tints the music controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // A color of -1 resolves the toolbar_theme attribute; any other value is taken as the
        // active color directly.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute did not resolve; activeColor then keeps its
            // previous value.
            if (themeResId != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.getThemeColor(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts as activeColor and becomes the theme's secondary text color when the
        // theme resolves. Only the shuffle and repeat indicators use it.
        inactiveColor = activeColor;
        // Resolved again here, because the branch above runs only when the color was -1.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeResId), activeColor);
        }
        // Play, pause, prev, next and both time labels use the active color; the two mode
        // indicators use the inactive color until their update methods retint them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * getPrefs()
     */
    private SharedPreferences getPrefs() {
        // Named file holding the shuffle and repeat modes, separate from getPreferences, which
        // holds the list position and player state.
        return getSharedPreferences("com.bratania.inc.gema.takbir2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getRepeatMode()
     *
     * Returns the saved repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // A stored string that is not an exact RepeatMode name makes valueOf throw; an absent
            // key reads as OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // mode is null only when getPrefs returns null; it then falls back to the playlist, the
        // service and finally OFF.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * getShuffleMode()
     *
     * Returns the saved shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            // Same rule as getRepeatMode: valueOf throws on an unknown stored name, and an absent
            // key reads as SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * isNewBadHtml()
     *
     * Returns true if the URL is not the one whose metadata failed last.
     */
    private boolean isNewBadHtml(String url) {
        // A null URL is never new; with lastBadHtml null every non-null URL is.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * getEventName()
     */
    private static String getEventName() {
        // Builds "audio_event" by lowercasing the type name.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * hasTelephony()
     *
     * Returns true if the device has a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager is treated as having telephony; PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, is not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * updateServicePlaylist()
     *
     * Hands the loaded playlist to the AudioService, keeping its current track.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist before calling, so playlist and newPlaylist are the same
        // object when this runs from a manager broadcast.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the displayed one, it is replaced only
                // if isSameAs matches it to the new one; otherwise the service keeps its own
                // playlist untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept unless it is -1 or no longer points at the item
                    // the service is playing; then the playing item is searched in the new
                    // playlist by item, then by URI.
                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.get(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // For example, with the service at index 3 but playing track X, and X at index
                    // 5 in the new list, index 5 becomes current; a search that fails leaves the
                    // cursor as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist inherits the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Audio Service Receiver
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process the broadcast if the current playlist is playing
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.STATE");
                // valueOf throws if the STATE extra is null or not the exact name of an
                // AudioService.State constant.
                switch (AudioService.State.valueOf(state)) {
                    // A track about to start shows its title and the pause button, stops the
                    // blinking time label and resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the title is blanked, except when it already shows the no_track
                    // placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // updateSeekBar reads the new duration and position and restarts the
                    // once-a-second progress updates.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused playback starts the blinker, which toggles the current time label's
                    // visibility.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list, since rows reflect the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bratania.inc.gema.takbir2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, shown as 0:00.
                    int position = intent.getIntExtra("com.bratania.inc.gema.takbir2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.bratania.inc.gema.takbir2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a non-empty text arriving while
                // stopped is blanked unless the title already shows the placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if ((state == AudioService.State.Stopped) && (statusText != null)) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bratania.inc.gema.takbir2018.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set Ringtone Service Receiver
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Playlist Manager Receiver
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True if the service has no playlist or plays the displayed one
            boolean currentActivity = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist)));

            // currentActivity was computed before this handler replaces playlist, so it compares
            // the service with the previously shown playlist.
            if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Modes are read before playlist is replaced, because their fallbacks consult the
                // playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio328878_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the playlist file at once.
                    savePlaylistToFile();
                    if (currentActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If this playlist is paused in the service, the time label starts blinking as
                    // it does on a Paused state broadcast.
                    if ((audioService != null) && (isPlaylistPlaying())) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is built by expansion instead.
                expandPlaylist();
            } else if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio328878_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (currentActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no expanded playlist was delivered.
                hideRefreshProgress();
            } else if ("com.bratania.inc.gema.takbir2018.Audio328878.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * CacheUpdateTask
     *
     * Updates the cache states of the playlist items in the background.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Not set by any constructor here, so it must be assigned before execute; doInBackground
         * dereferences it at once.
         */
        Audio328878 owner;

        /*
         * doInBackground()
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean dataChanged = false;
            if ((owner.playlist != null) &&
                    (owner.cacheService != null)) {
                // With the cache disabled every downloaded entry is treated as missing and marked
                // not downloaded.
                boolean keepCache = DownloadPrefs.isCacheEnabled();
                File file;
                boolean autoDownload = DownloadPrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The service's current item counts only when it plays this playlist;
                    // otherwise items are compared with AudioItem.empty().
                    boolean currentActivity = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem currentAudioItem =
                            currentActivity ?
                                    owner.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentCacheItem = item.isSameAs(currentAudioItem);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem itemT = owner.cacheService.getItem(url);
                                // Verify that the file referenced in the cache exists on the device
                                if (itemT.downloaded) {
                                    // fileExists starts from keepCache and is confirmed on disk
                                    // for a non-empty URL; for example, a cached path that no
                                    // longer exists flips the entry to not downloaded.
                                    boolean fileExists = keepCache;
                                    if (fileExists && (owner.cacheService != null) && (url != null) && (url.length() > 0)) {
                                        file = new File(owner.cacheService.getFilePath(url));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.Status state = itemT.status;
                                // With auto download on, download the queued items.
                                // Items shown as playing that are not the current item are stopped.
                                if (autoDownload && (state == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) {
                                    if (!currentActivity || !currentCacheItem) {
                                        owner.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (currentActivity) {
                                if (currentCacheItem) {
                                    CacheItem.Status newState = null;
                                    if (owner.audioService.isPlaying()) {
                                        newState = owner.audioService.isStreaming() ?
                                                CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    } else if (owner.audioService.isPaused()) {
                                        newState = CacheItem.Status.PAUSED;
                                    }
                                    if (newState != null) {
                                        owner.cacheService.setStatus(url, newState);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk check runs; no statuses change.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String from = item.uri;
                            if (owner.cacheService.hasItem(from)) {
                                CacheItem itemT = owner.cacheService.getItem(from);
                                // Verify that the file referenced in the cache exists on the device
                                if (itemT.downloaded) {
                                    boolean fileExists = keepCache;
                                    if (fileExists && (owner.cacheService != null) && (from != null) && (from.length() > 0)) {
                                        file = new File(owner.cacheService.getFilePath(from));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(from, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing redraws if the task was cancelled or no entry changed.
            boolean dataChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && dataChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*
     * Member variables
     */

    // Audio service
    private boolean bindRequested = false;
    /**
     * Set in cacheConnection's callbacks.
     */
    private boolean cacheBound;

    // Track info
    private View trackInfoView;
    /**
     * Field values that onPrepareDialog shows in the track info dialog and that
     * onSaveInstanceState keeps across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the context menu tap until
     * showTrackInfo, cancellation or a failed asset open clears it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept for cancellation by the progress dialog and onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose metadata fetch failed last; volatile, so a write from any thread is visible to
     * isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until OK or cancel; saved and restored to reopen the dialog after
     * recreation.
     */
    boolean showingTrackInfo;

    // IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the showDialog API, handled in onCreateDialog and onPrepareDialog; other ids
     * go to the base class.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    // Keys for data passed with intents
    private static final String CURRENT_TRACK_INDEX = "com.bratania.inc.gema.takbir2018.extra.TRACK_INDEX";
    /**
     * Extra sent with the play and bind intents; every shown call puts 0.
     */
    private static final String PLAYER_TYPE = "com.bratania.inc.gema.takbir2018.extra.PLAYER_TYPE";

    // Keys for storing and retrieving preference values
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * PLAYLIST_MODE and REPEAT_MODE live in the getPrefs file; listIndex, playerState and
     * currentTrack in the getPreferences file.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_SELECTED_PLAYLIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_PLAYLIST_TRACK = "currentTrack";

    // Keys for storing and retrieving instance state
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Bundle key for pendingItem.
     */
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Item Group IDs
     */
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * GROUP_ID_RINGTONE, GROUP_ID_NOTIFICATION and GROUP_ID_ALARM also serve as permission request
     * codes, so onRequestPermissionsResult switches on the same constants.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_DISPLAY_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME_PLAYBACK = 15;
    private static final int GROUP_ID_PAUSE_PLAYBACK = 16;
    private static final int GROUP_ID_STOP_PLAYBACK = 17;
    private static final int GROUP_ID_RESET_PLAYBACK = 18;
    private static final int GROUP_ID_DELETE_FILE = 19;

    // Player state
    private AudioCache audioCache;
    /**
     * Last toolbar swatch color, applied as the music controls' background.
     */
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors as soon as onCreate runs; the initial value applies only if the
     * theme attribute does not resolve and no swatch color arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Last text given to setTrackTitle; the Stopped and now-playing handlers compare it with the
     * no_track placeholder.
     */
    private String statusText;
    /**
     * Flags gating the ringtone, notification, alarm and share context menu entries and their
     * handling, plus the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /*
     * Blink timer runnable.
     */
    private boolean blinkOn = false;
    /**
     * Each tick toggles the current time label between visible and invisible; blinkOn flips only
     * while the label exists, and Preparing, Stopped and Playing stop the blinker and make the
     * label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Progress Updating Runnable
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the service position into the bar every 1000 ms while playing; a -1 position is
     * passed to setProgress as is, which SeekBar clamps to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeText = TimeFormatter.format(progress);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef; serviceBound is set before
            // updateSeekBar, which then enables the bar if the playlists match.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync up with the service playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks receives this activity's playlist; a matching service
                // playlist replaces the local one so both share one object; any other playlist is
                // left playing.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // If the service doesn't have a playlist or the
                    // playlist has no items, set this activity's
                    // playlist on the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // If the playlist is the same, use the service playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the connection plays track 0 now that the service
                // exists.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // Icons are refreshed from the saved modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Each playlist activity switches the cache service to its own cache file,
            // "Audio328878_cache.dat" here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            String cacheFileName = "Audio328878_cache.dat";
            cacheService.switchCache(cacheFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the bound flag and audioCache; cacheService itself keeps its reference.
            audioCache = null;
        }
    };
}
