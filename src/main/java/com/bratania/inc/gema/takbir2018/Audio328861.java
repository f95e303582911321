/*
 * Shows one playlist's tracks and controls their playback through a bound AudioService, which
 * reports state, position, title and errors back through broadcasts. The playlist is either built
 * at once from resource arrays or, when expandable, loaded from or expanded into a saved JSON file
 * by Audio328861_PlaylistManager, whose results reach PlaylistManagerReceiver and replace the
 * playlist field. The service binding and the three receivers are set up in onStart and torn down
 * in onStop. Shuffle and repeat choices are kept in shared preferences and pushed to both the
 * local and the service's playlist. Row context menus add track-info dialogs, cache actions,
 * sharing, and setting a track as ringtone, notification or alarm sound after a chain of
 * permission steps.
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
 * Receives every player button click through onClick and every row tap and row context-menu
 * request from AudioListAdapter, so the activity itself is the single listener for the screen's
 * controls. Menu, dialog and permission results come back through the standard Activity callbacks
 * further down.
 */
public class Audio328861 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{

    private static boolean initialized = true;

    /**
     * Static, so one AndromoHelper serves every instance of this activity; in this class only
     * isParentReachable uses it.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The entries come unchanged from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Installs audio_main; onCreate later uses its recycler view without a null check, so that
        // id must exist in the layout, while the other ids are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and list, restores the saved state and then either builds the playlist from
     * resources at once or leaves it to Audio328861_PlaylistManager. In the manager case the list
     * gets its adapter only when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast reaches
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio328861_activity_title);

        // Initialize buttons and indicators.
        ViewStub paddedControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls come from a ViewStub only when the layout has one; inflate()
        // replaces the stub in the view tree, so the later findViewById calls reach the buttons
        // inside the inflated controls.
        if (paddedControlsStub != null)
        {
            paddedControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking a new one.
            paddedControlsStub.setInflatedId(View.NO_ID);
            View inflated = paddedControlsStub.inflate();
            // A null root is taken as a failed inflation, and the stub is hidden instead.
            if (inflated == null)
            {
                paddedControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are held in fields because updatePlayPauseButtons swaps their visibility
        // later; it uses the same lazy lookup, so whichever method runs first fills the field.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat only need this activity as their click listener, so
        // they stay local; onClick tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Initialize our list view and adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter the list
        // view's own size.
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because savePlaybackState reads the first fully
        // visible row from it and refreshAdapter scrolls it back to that row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app name id that hasn't been read yet; it is read once per instance.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // A local flag, apart from the field of the same name, set only when the saved state still
        // held a track whose info was being fetched; together with the field it chooses the
        // maximum age passed to loadPlaylist below.
        boolean showingTrackInfo = false;

        // Restores current state
        if (savedInstanceState != null)
        {
            // These keys must match the ones onSaveInstanceState writes; a missing string restores
            // as null and a missing boolean as false.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track whose info fetch was still running at save time comes back into pendingItem,
            // where onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads it to start a fetch.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Falls back to 0, the top, because onSaveInstanceState writes the offset only while
            // the info dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setTitleText also stores the text back into statusText, so the restored value is
                // both shown and kept.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is idle this instance starts the work itself; when a load or expansion
        // from an earlier instance is still running, nothing new is started and the playlist is
        // left to that run's broadcast.
        if (!Audio328861_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is judged from the same track types and files arrays that the builders
            // in this class read.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio328861_track_types,
                    R.array.Audio328861_track_files);
            if (playlistExpandable)
            {
                // Playlist is expandable - check for a saved json file.
                needRefreshAction = true;
                // The maximum age passed to the manager is one day, 86,400,000 ms, on a normal
                // start and 0 when either flag shows that the track-info dialog or its fetch was
                // active before the restart; the manager receives it as MAX_AGE_MILLISECS.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Playlist isn't expandable - build it from static data.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset tracks are opened as this folder plus "/" plus the track uri (see
                // onPrepareDialog), and the folder also travels to SetRingtoneService;
                // expandPlaylist sets the identical string, so both must change together.
                builder.audioFolder = "Audio328861/playlist_809387_633959_328861";
                builder = builder.addTracks(this,
                        R.array.Audio328861_track_files,
                        R.array.Audio328861_track_titles,
                        R.array.Audio328861_track_descriptions,
                        R.array.Audio328861_track_types);
                // The modes are read from the shared preferences through getPlaylistMode and
                // getRepeatMode, so the built playlist starts with the user's last choice, exactly
                // as expandPlaylist sets them.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                // The list is shown before the service is bound; onServiceConnected later hands
                // this playlist to the service or adopts the service's own copy.
                refreshAdapter();
            }
        }
        else
        {
            // Only a fresh start computes these here; after a recreation they were already
            // restored from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio328861_track_types,
                        R.array.Audio328861_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio328861_PlaylistManager.isExpanding(this))
            {
                // If the menu doesn't exist yet, startRefreshSpinner only sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the
                // refresh item is there.
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust STREAM_MUSIC while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded here and again by onDelayedAdLoad into the same layout.
        AdHelper.loadBanner(this, contentAdLayout);

        // Initialize the rotation parameter.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // rotation stays at its initial -1 when no default display is returned.
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme; onToolbarSwatchReady,
        // when it runs, applies its item swatch through the same method.
        applyThemeColors(-1);
    }

    /**
     * Counterpart of onStop: binds AudioService and registers the three receivers that onStop
     * releases. Binding is asynchronous, so audioService can still be null when this method ends,
     * and the seek bar is then filled in again from onServiceConnected. The player type is read
     * again on every start, so a change in PodcastPreferences takes effect when the screen
     * returns.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the preferred play mode.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio service.
        if (!serviceBound && !serviceBindRequested)
        {
            // serviceBindRequested covers the gap between bindService and onServiceConnected,
            // which sets serviceBound; checking both flags keeps a second onStart, arriving before
            // the connection does, from binding twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.bratania.inc.gema.takbir2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bratania.inc.gema.takbir2018.extra.PLAYER_TYPE", 0);
            // With BIND_AUTO_CREATE the service is created if it isn't running; the connection
            // lasts until onStop calls unbindService.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Initialize the broadcast receiver.
        if (audioServiceReceiver == null)
        {
            // Each receiver is created only while its field is null, and onStop unregisters and
            // nulls all three, so one start registers exactly one of each. The five actions here
            // match the five branches of AudioServiceReceiver.onReceive.
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.bratania.inc.gema.takbir2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // The action names tie these two broadcasts to SetRingtoneService, which setAudioAs
            // starts.
            IntentFilter filter = new IntentFilter("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // The five PlaylistManager outcomes, one branch each in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet this only disables the seek bar; onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Add the content ad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is kept by the manager, so only then is its status read
        // again after the activity comes back from being stopped.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio328861_PlaylistManager.readStatus(this);
            // An EXPANDED status starts a new expansion, a SAVED status reloads the saved file if
            // it is at most one day old, and any other status leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current position in the list and the current track.
        savePlaybackState();

        // configChanging is set only in onRetainCustomNonConfigurationInstance and cleared here,
        // so it is true only from a retain call until the next pause.
        configChanging = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is busy, so that no save is started on top of a
        // running save or expansion.
        if (playlistExpandable && !Audio328861_PlaylistManager.isSavingOrExpanding(this))
        {
            // savePlaylist publishes the current playlist through
            // Audio328861_PlaylistManager.setPlaylist and asks the manager to write it to
            // Audio328861_playlist.json, the file loadPlaylist reads back.
            savePlaylist();
        }

        // cancel(true) also interrupts the task's thread; doInBackground checks isCancelled before
        // each track, so its loop stops between tracks.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Clean up the broadcast receiver.
        if (audioServiceReceiver != null)
        {
            // Each field is nulled after unregistering so onStart registers a fresh receiver and a
            // second onStop skips it; unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unbind the audio service, also while the bind still waits for its connection.
        if (serviceBound || serviceBindRequested)
        {
            // Both flags are cleared together so the next onStart binds again; audioService keeps
            // its reference until onDestroy clears it.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Clearing the cached views makes the next setTitleText and updateSeekBar look them up
        // again; a null titleView also makes updateSeekBar rewrite the now-playing title.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner requested before the stop does not
        // start when the menu is created again.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cancel(true) interrupts a fetch still running, and the item and service references are
        // dropped with it.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a recreation for a configuration change; the retained object itself comes from the
        // superclass.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is saved only while its info is being fetched; on restore its presence is what
        // sets onCreate's local showingTrackInfo flag.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live scroll view only while the dialog shows;
        // otherwise nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner flag and the expandable and refresh-action flags are saved because a restart
        // that finds the manager busy does not recompute them.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types,
        // which getRingtoneTypeName accepts, just as in requestRingtonePermission. An empty
        // grantResults, from an interrupted request, counts as a denial.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Storage permission was granted by the user. Set the ringtone.
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Storage permission was granted by the user. Set the
                // notification sound.
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Storage permission was granted by the user. Set the alarm
                // sound.
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending code and index are cleared for every request code, also those passed to the
        // superclass, so a later request starts from -1.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettingsPermission passes to startActivityForResult. The
        // result code is not read; canWriteSettings checks the permission again directly.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Write-settings permission was granted by the user.
                // Continue with the pending storage permission request.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // Both parts must still be set; cancelling the write-settings dialog resets
                    // them to -1, and then nothing follows.
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Write-settings permission is still denied.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two managed dialogs by id; showDialog creates each once and reuses it until
     * removeDialog drops it, while onPrepareDialog runs on every showDialog and fills in the
     * content.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_TRACK_INFO:

            // Track info dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its text
            // and scroll views; it is replaced whenever the dialog is built again.
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                            // recording the dialog as open and makes onPrepareDialog skip filling
                            // it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:

            // Progress dialog shown while the track info is read.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Only a running task is cancelled and the dialog removed, so the next request
                    // builds a new one; without a task the dialog is just dismissed and kept for
                    // reuse.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the views;
     * for the progress dialog it starts the fetch that matches the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:

            // Nothing is filled unless info was requested and the view exists; otherwise the
            // dialog keeps what it showed before.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    // An empty or null title shows the track_has_no_title text instead, so the
                    // title line is never blank.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Set the artist.
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);

                // Each optional field follows one rule: a non-empty value shows its heading,
                // divider line and text, while null or "" hides all three with GONE so no empty
                // section takes space. Album, year, stream info and description below repeat it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Set the album.
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Set the year.
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingTextView != null)
                    {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingTextView != null)
                    {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast/Icecast info.
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);

                // trackInfoShoutcast is built by showTrackInfo from the stream metadata and set to
                // "" when there is none, which hides this block.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Set the description.
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);

                // Only the description branch restores the scroll offset, so an empty description
                // leaves the scroll view where it is.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the description text.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; ScrollView clamps scrollTo to its child's current height, which
                            // is still stale before that.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:

            // Start an async task that reads the track info and then shows it.
            if (pendingItem != null)
            {
                // Live streams are queried for metadata by uri; files and assets have their tags
                // read by a local task.
                if (pendingItem.type.isLiveStream())
                {
                    // Shoutcast metadata URL.
                    if (!isNewBadHtml(pendingItem.uri))
                    {
                        // isNewBadHtml is false for a null uri or the uri stored in lastBadHtml;
                        // then no request is made and the posted runnable shows the info straight
                        // from the item.
                        handler.post(new Audio328861ShowTrackInfoRunnable(this, pendingItem));
                    }
                    else
                    {
                        // The task is kept in trackInfoTask so the progress dialog's cancel,
                        // onDestroy and clearPendingTrackInfo can reach it; its only input is the
                        // stream uri.
                        MetadataTrackInfoTask metadataTrackInfoTask = new MetadataTrackInfoTask(new Audio328861TrackDownloadListener(this, pendingItem), new Audio328861TrackInfoFailedRunnable(this));
                        trackInfoTask = metadataTrackInfoTask;
                        metadataTrackInfoTask.execute(new String[] { pendingItem.uri });
                    }
                }
                else
                {
                    // Audio file info (either asset or file).
                    // Asset tracks and file tracks need different inputs, so each gets its own
                    // task type.
                    if (pendingItem.isAsset())
                    {
                        // Pass an AssetFileDescriptor for the asset.
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(new Audio328861TrackInfoCallback(this, pendingItem), new Audio328861TrackInfoFailedRunnable(this));
                        trackInfoTask = assetTrackInfoTask;
                        try
                        {
                            // With a non-empty audioFolder the asset path is folder + "/" + uri;
                            // for the folder set in onCreate and a uri of a.mp3 that gives
                            // Audio328861/playlist_809387_633959_328861/a.mp3, while an empty
                            // folder leaves the uri alone.
                            String filename = pendingItem.uri;
                            String folder = playlist.audioFolder;

                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, which the catch below turns into a toast.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ioex)
                        {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // The cleanup is posted rather than done inline, because this code
                                // runs inside showDialog's call to onPrepareDialog for the very
                                // dialog being removed.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String errorMessage = getString(R.string.error_unable_to_get_track_info);
                                        Toast.makeText(Audio328861.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Read the info from a file.
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(new Audio328861TrackInfoCallback(this, pendingItem), new Audio328861TrackInfoFailedRunnable(this));
                        // A file track's uri is handed to the task as is, with no folder prefix.
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else
            {
                // With no pending item, for example after a restore that saved none, the posted
                // call just closes the progress dialog.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Nothing to fetch: close the progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Says whether a live-stream uri should be queried: true only for a non-null uri that differs
     * from lastBadHtml. lastBadHtml is volatile, so a value written on another thread is seen
     * here.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the item is forced onto the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; startRefreshSpinner
        // and stopRefreshSpinner leave the menu alone while refreshMenuItem is null.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                // A refresh was started before the menu existed.
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes, e.g. a stored PLAYLIST_MODE of
     * SHUFFLE checks shuffle_mode_on and a stored REPEAT_MODE of ONE_TRACK checks
     * repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark the current playlist mode as "checked".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int selectedShuffleMenuId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSelectedMenuItem = shuffleSubMenu.findItem(selectedShuffleMenuId);
                if (shuffleSelectedMenuItem != null)
                {
                    shuffleSelectedMenuItem.setChecked(true);
                }
            }
        }

        // Mark the current repeat mode as "checked".
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int selectedRepeatMenuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case ONE_TRACK:
                    selectedRepeatMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedRepeatMenuId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    selectedRepeatMenuId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatSelectedMenuItem = repeatSubMenu.findItem(selectedRepeatMenuId);
                if (repeatSelectedMenuItem != null)
                {
                    repeatSelectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // processed decides whether the superclass also sees the item; cases that leave it false
        // pass the item on.
        boolean processed = false;

        switch (item.getItemId())
        {
        // This action shows the no_current_track toast in every case, whatever the playlist holds.
        case R.id.goto_current_track:

            // Tell the user there is no current track.
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();

            processed = true;
            break;
        // Shuffle changes are applied with no toast (null message) but leave processed false, so
        // the item also goes on to the superclass.
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
            }
            break;
        // Repeat changes need a playlist; without one the item falls through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                processed = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved first because refreshAdapter, run when the expanded
            // playlist arrives, scrolls back to the saved listIndex.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        case R.id.share:
        {
            // Get the name of the currently playing track, if any.
            String trackName = "";

            // The share text prefers the service: its now-playing text wrapped in listening_to
            // unless empty or the no_track text, followed by the track's uri after a space when
            // the track is a URL.
            if (audioService != null && audioService.hasTrack())
            {
                // A track exists, so use its name.
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                {
                    trackName = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // No track is loaded yet, but there is a current track, so use its name.
                AudioItem track = playlist.getCurrentItem();
                // Without a loaded track the playlist's current entry is described by
                // buildNowPlayingText instead.
                trackName = buildNowPlayingText(track);
            }

            if (trackName.length() == 0)
            {
                // When nothing gave a name, the app name is shared in the same listening_to
                // wording.
                trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(intent);

            processed = true;
            break;
        }
        case R.id.stop:
            // Stop the current track.
            if (audioService != null)
            {
                // Stopping is asked of the service by intent, sent to the service's own class with
                // its stop action.
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }

            processed = true;
            break;
        default:
            // Not handled here; passed on to the parent class.
            break;
        }

        if (!processed)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the track position as their item id and the action as their
        // group id, as onCreateTrackContextMenu adds them; an id of -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            boolean processed = true;
            switch (item.getGroupId())
            {
            case MENUGROUP_DOWNLOAD_AND_PLAY:
            case MENUGROUP_DOWNLOAD:
                // Both download groups share this branch; live streams are skipped, and playNow is
                // true only for DOWNLOAD_AND_PLAY.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.get(position);
                    if (item1 != null && item1.isDownloadable())
                    {
                        if (!item1.type.isLiveStream())
                        {
                            // Set the play_now flag for the given track.
                            boolean playNow = (item.getGroupId() == MENUGROUP_DOWNLOAD_AND_PLAY);

                            if (cacheService != null)
                            {
                                // A connected cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with the
                                // uri and the autoplay flag.
                                cacheService.download(item1.uri, false, playNow);
                            }
                            else
                            {
                                // Tell the cache service to download the file.
                                Intent intent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.bratania.inc.gema.takbir2018.extra.AUTOPLAY", playNow);
                                startService(intent);
                            }

                            if (playNow)
                            {
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case MENUGROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; unlike download, there is no intent
                // fallback here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item1 = playlist.get(position);
                    if (item1 != null)
                    {
                        cacheService.cancelDownload(item1.uri);
                    }
                }

                break;
            case MENUGROUP_DELETE_FILE:

                // Deleting follows the same pattern as downloading: a direct call when connected,
                // a DELETE intent otherwise.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.get(position);
                    if (item1 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item1.uri);
                        }
                        else
                        {
                            // Tell the cache service to delete the cache file.
                            Intent intent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENUGROUP_PLAY:
            case MENUGROUP_PLAY_1:
                // Both play groups start the track at this position through playTrackAt.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENUGROUP_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track; any other row is ignored.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
                {
                    // Pause.
                    audioService.startPosition = 0;
                    // startPosition and autoplay are reset before the pause request is sent.
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENUGROUP_STOP:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
                {
                    // Stop.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENUGROUP_RESET_PLAYBACK:
                // playbackReset records whether any progress was actually changed.
                boolean playbackReset = false;
                if (audioService != null && playlist != null)
                {
                    boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                    // For the track being played, playback is rewound to 0 as well as its stored
                    // progress. Other tracks only get their stored progress reset, which needs a
                    // bound cache service.
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(position))
                    {
                        // Rewind the playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        playbackReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        playbackReset = true;
                    }
                    // The list is refreshed only when something was actually reset.
                    if (playbackReset)
                    {
                        // Update the UI.
                        RecyclerView.Adapter listViewAdapter = recyclerView.getAdapter();
                        if (listViewAdapter != null)
                        {
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENUGROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem track = playlist.get(position);

                    // Both kinds of track take the same path: the item goes into pendingItem and
                    // showDialog makes onPrepareDialog start the matching fetch.
                    if (track != null)
                    {
                        // Get information about the audio file and display
                        // it to the user.

                        if (track.type.isLiveStream())
                        {
                            // Shoutcast metadata.
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else
                        {
                            // Audio file metadata.
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            case MENUGROUP_RINGTONE:
                // Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The chain
                // is write-settings permission first, then storage permission, then setAudioAs,
                // and pendingRequestCode and pendingTrackIndex carry the choice across each step.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // The app may write settings, so continue with the
                        // storage permission and set the ringtone.
                        requestRingtonePermission(1, position);
                    }
                    else
                    {
                        // Since Android 6.0, writing the ringtone settings
                        // needs the write-settings permission, which is
                        // granted in the Settings app.
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        // The app may write settings, so continue with the
                        // storage permission and set the notification sound.
                        requestRingtonePermission(2, position);
                    }
                    else
                    {
                        // Since Android 6.0, writing the ringtone settings
                        // needs the write-settings permission, which is
                        // granted in the Settings app.
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case MENUGROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        // The app may write settings, so continue with the
                        // storage permission and set the alarm sound.
                        requestRingtonePermission(3, position);
                    }
                    else
                    {
                        // Since Android 6.0, writing the ringtone settings
                        // needs the write-settings permission, which is
                        // granted in the Settings app.
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case MENUGROUP_SHARE:
                // Only a track found at the position is shared; a missing track or playlist shows
                // an error toast and no intent is started.
                if (shareEnabled)
                {
                    Intent intent = null;
                    String trackName = "";

                    if (playlist != null)
                    {
                        AudioItem track = playlist.get(position);
                        if (track != null)
                        {
                            // Create an intent that sends the name of the context menu item's
                            // track.
                            trackName = buildNowPlayingText(track);
                            if (trackName.length() == 0)
                            {
                                trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            default:
                processed = false;
                break;
            }

            // Known groups report handled; any other group goes to the superclass.
            return processed ? true : super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = null;
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                // Play hands the local playlist to the service first, so the service plays what
                // this screen shows, at the playlist's current index or 0 without a playlist.
                if (audioService != null)
                {
                    // Play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.bratania.inc.gema.takbir2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bratania.inc.gema.takbir2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                // Pause and stop send the service's own action strings to its class; without a
                // connected service the click does nothing.
                if (audioService != null)
                {
                    // Pause.
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isPlayingCurrentPlaylist implies a non-null audioService, so the service may be
                // called here. Otherwise only the local current index moves and the list is
                // redrawn to show it.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter
                                = recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                // Mirrors prev; the local step passes AdvanceReason.MANUAL to playlist.next.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter
                                = recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each click moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (trackIndex < 0)
        {
            // Invalid track index.
            return;
        }
        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // A menu appears only for a valid row; the position is stored as each item's id, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.get(position);

            if (track != null)
            {
                // Track info is offered only when a track object exists; without one the header
                // falls back to the generic title.
                menu.setHeaderTitle(track.title);
                menu.add(MENUGROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony holds, which includes the
            // case where there is no TelephonyManager.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENUGROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENUGROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENUGROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENUGROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio328861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Both SetRingtoneService results are matched but neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts while this screen's playlist is the
     * one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // of some other playlist never moves these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.STATE");
                // valueOf expects the exact name of an AudioService.State constant; a null or
                // unknown extra throws here.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                case Stopped:
                    // The seek bar is looked up again because onStop clears the field.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null)
                    {
                        if (currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title is blanked on stop unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;
                // Preparing shows the new track's text at once and treats the player as playing,
                // so pause is the visible button.
                case Preparing:
                    if (audioService != null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null)
                    {
                        if (currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // updateSeekBar also sets the duration and restarts progressUpdater while the
                    // service plays.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null)
                    {
                        if (currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    // A pause starts the blink timer, whose runnable flips the current-time label
                    // between visible and invisible; the other three states stop it and make the
                    // label visible when it exists.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                // After any state change the list is redrawn so rows can show the new state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.bratania.inc.gema.takbir2018.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's max, which updateSeekBar
                    // sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.bratania.inc.gema.takbir2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.bratania.inc.gema.takbir2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a real text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTitleText(title);
            }
            else if ("com.bratania.inc.gema.takbir2018.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bratania.inc.gema.takbir2018.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.ERROR_MESSAGE");
                // A service error replaces the title with its message; a missing message changes
                // nothing.
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Takes playlists produced by Audio328861_PlaylistManager and swaps them into the screen and,
     * where it was following the old one, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean bindToNewPlaylist = false;
            String action = intent.getAction();

            if ("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before playlist is replaced: it is true when the service has no
                // playlist or holds the one this screen showed until now.
                bindToNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The user's modes are read before the swap and applied to the loaded playlist, so
                // a file saved with other modes does not override them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio328861_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist moves the service onto the new object, keeping its
                    // current track where it can be found.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The playlist is saved right after loading, so the file now carries the modes
                    // just applied.
                    savePlaylist();

                    if (bindToNewPlaylist)
                    {
                        // Bind the AudioService to the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist restarts the blinking time label, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist was found: force an expansion.
                expandPlaylist();
            }
            else if ("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as for a load: compare against the old playlist, then swap. Unlike a
                // load, no save is started here; expandPlaylist already asked the manager to save
                // after expanding.
                bindToNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Apply the user-selected repeat and playlist modes to the
                // newly loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio328861_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (bindToNewPlaylist)
                    {
                        // Bind the AudioService to the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh spinner.
                stopRefreshSpinner();
            }
            else if ("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra uses the PlaylistManager.extra prefix, not the broadcast one;
                // valueOf throws on a value that is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only a failed expansion stops the spinner; save and load errors leave the
                    // screen as it is.
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        // Couldn't expand the playlist.
                        stopRefreshSpinner();
                        break;
                    case ERROR_SAVING:
                        // Couldn't save the playlist.
                        break;
                    case ERROR_LOADING:
                        // Couldn't load the playlist.
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records on a background thread: clears downloaded
     * marks whose files are gone, queues downloads again and makes PLAYING, STREAMING and PAUSED
     * match the service. owner must be set before execute, since doInBackground reads everything
     * through it; the returned Boolean tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio328861 owner;

        @Override
        protected void onCancelled()
        {
            // Do nothing.
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean updateAdapter = false;

            // Nothing is checked without both a playlist and a connected cache service; the result
            // is then false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Both preferences are read once per run, so a change during the run takes effect
                // on the next one.
                boolean preserveFiles = DownloadPrefs.isCacheEnabled();
                boolean autoDownload = DownloadPrefs.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // Sync the cache states with the currently playing track.
                    boolean playlistMatches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared with
                    // AudioItem.empty() rather than with the service's item.
                    AudioItem currentItem = playlistMatches
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = owner.playlist.size();

                    // The loop checks isCancelled before each track, so cancel(true) from onStop
                    // ends it between tracks.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem trackItem = owner.playlist.get(i);
                        if (trackItem != null)
                        {
                            String filename = trackItem.uri;
                            boolean currentTrackMatches = trackItem.isSameAs(currentItem);

                            if (owner.cacheService.isCached(filename))
                            {
                                CacheItem cacheFile = owner.cacheService.getItem(filename);
                                // A downloaded mark is kept only when caching is on, the name is
                                // non-empty and the file at getFilePath exists; with caching off
                                // every mark is cleared.
                                if (cacheFile.downloaded)
                                {
                                    // A pinned item stays pinned only while its
                                    // file is kept and exists.
                                    boolean cacheFileExists = (preserveFiles &&
                                            owner.cacheService != null && filename != null && filename.length() > 0 && (new File(owner.cacheService.getFilePath(filename))).exists());

                                    if (!cacheFileExists)
                                    {
                                        // Unmark the item for preservation.
                                        owner.cacheService.setDownloaded(filename, false);
                                        updateAdapter = true;
                                    }
                                }

                                CacheItem.Status cacheItemState = cacheFile.status;

                                // With auto-download on, a track still QUEUED is requested again
                                // without playback, except live streams and tracks that are not
                                // downloadable.
                                if (autoDownload && cacheItemState == CacheItem.Status.QUEUED)
                                {
                                    // Queue the download again, without playing it.
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        owner.cacheService.download(trackItem.uri, false, false);
                                    }
                                }
                                else if (cacheItemState == CacheItem.Status.PLAYING ||
                                        cacheItemState == CacheItem.Status.STREAMING)
                                {
                                    // A PLAYING or STREAMING record is reset to STOPPED unless it
                                    // is the service's current track in this playlist.
                                    if (!playlistMatches || !currentTrackMatches)
                                    {
                                        // The track isn't playing anymore.
                                        owner.cacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // The current track's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as set above.
                            if (playlistMatches && currentTrackMatches)
                            {
                                // Synchronize this track's cache item state with
                                // the AudioService's state.
                                if (owner.audioService.isPlaying())
                                {
                                    // Playing.
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(filename, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(filename, CacheItem.Status.PLAYING);
                                    }
                                    updateAdapter = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    // Paused.
                                    owner.cacheService.setStatus(filename, CacheItem.Status.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded marks are checked, by the same rule as
                    // above.
                    int playlistSize = owner.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem trackItem = owner.playlist.get(i);
                        if (trackItem != null)
                        {
                            String filename = trackItem.uri;
                            if (owner.cacheService.isCached(filename)
                                    && owner.cacheService.getItem(filename).downloaded
                                    && !(preserveFiles && owner.cacheService != null && filename != null
                                    && filename.length() > 0
                                    && (new File(owner.cacheService.getFilePath(filename))).exists()))
                            {
                                // Unmark the item for preservation.
                                owner.cacheService.setDownloaded(filename, false);
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            return updateAdapter;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a boxed boolean in every path, so the cast and unboxing
            // always succeed; a cancelled run never redraws.
            Boolean updateAdapter = (Boolean) result;
            boolean allowUpdate = !isCancelled() && updateAdapter.booleanValue();

            // Notify the adapter of data changes.
            if (allowUpdate && owner.recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one track. With a title, present metadata is added in parentheses
     * in artist, album, year order, e.g. title T, no artist, album B and year Y give "T (B, Y)";
     * URL tracks then get their uri after a space. Without a title the uri alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackItem)
    {
        String title = "";

        if (trackItem != null)
        {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                // Build the now-playing text out of the track's
                // title, artist, album, and year.
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title = trackTitle + " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }
                else
                {
                    // Track has no artist, album, or year.
                    title = trackTitle;
                }

                if (trackItem.isUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += trackItem.uri;
                }
            }
            else
            {
                // Track has no title.
                String filename = trackItem.uri;
                if (filename != null && filename.length() > 0)
                {
                    title = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Step two of setting a sound: below Q without WRITE_EXTERNAL_STORAGE it asks for that
     * permission, showing the rationale dialog first when the platform says so, and the answer
     * returns in onRequestPermissionsResult under the same code; otherwise it calls setAudioAs at
     * once and clears the pending state.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        // The pending code and index are stored first because the rationale dialog and
        // onRequestPermissionsResult read them instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // From Android 10 SetRingtoneService writes through the media store, which needs no storage
        // permission; Android 13 refuses that permission without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user before requesting the
                // permission again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Try to get the write-external-storage permission.
                            ActivityCompat.requestPermissions(Audio328861.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel the pending request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The user dismissed the dialog. Cancel the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission already granted, or not needed.

            // Do the action.
            switch (requestCode)
            {
            // Codes 1, 2 and 3 map to the three RingtoneManager types; any other code does nothing
            // but still clears the pending state.
            case 1:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Invalid request code.
                break;
            }

            // Reset the pending request code and track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by its which argument;
        // dismissing without a button goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ends a track-info fetch: clears the task and item right away so a new request can start,
     * then on the handler replaces the progress dialog with the info dialog, filled from the item
     * and, when given, from shoutcastInfo.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo)
    {
        // Null out this member to allow another call in future.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Store the track info for the dialog.
                    String shoutcastString = "";
                    // shoutcastInfo is compared by reference with what ShoutcastInfo.empty()
                    // returns; in either case only the item's title is used and the stream block
                    // stays empty.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        // Fallback to just title if no metadata.
                        trackInfoTitle = trackItem.title;
                    }
                    else
                    {
                        String ln = System.getProperty("line.separator");

                        trackInfoTitle = trackItem.title;
                        // The current song, when present, goes below the track title after one
                        // blank line.
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += ln + ln + shoutcastInfo.getSongTitle();
                        }

                        // The stream block lists, one per line, online or offline status (any
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, the last line without a
                        // trailing separator.
                        shoutcastString +=
                                getString(shoutcastInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + ln;

                        shoutcastString +=
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + ln;

                        shoutcastString +=
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + ln;

                        shoutcastString +=
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + ln;

                        shoutcastString +=
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    }

                    // Leave the album, artist, and year blank.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Store the description.
                    trackInfoDescription = trackItem.description;
                    trackInfoShoutcast = shoutcastString;
                    // Scroll the description to the top.
                    trackInfoScrollY = 0;
                    // Record that the user has requested the dialog.
                    showingTrackInfo = true;
                    // Show the track info dialog.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // New info opens scrolled to the top, as in showTrackInfo.
    static void resetTrackInfo(Audio328861 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Drops the cached info dialog, so the showDialog(DIALOG_TRACK_INFO) that follows builds a
    // fresh one and onPrepareDialog fills it from the trackInfo fields.
    static void refreshTrackInfoViews(Audio328861 activity)
    {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    // Clears the fetch state, as showTrackInfo does.
    static void clearPendingTrackInfo(Audio328861 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager first gets a
     * playlist built without tracks but with the same folder, modes and owner name as in onCreate,
     * then the intent names the four arrays and the file to save into afterwards. The spinner
     * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or onStop stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio328861_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.audioFolder = "Audio328861/playlist_809387_633959_328861";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Keep the current repeat and playlist modes.
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio328861_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio328861_track_files);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio328861_track_titles);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio328861_track_descriptions);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio328861_track_types);
        // Audio328861_playlist.json is the same file savePlaylist writes and loadPlaylist reads.
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", "Audio328861_playlist.json");
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh spinner.
        startRefreshSpinner();
    }

    /**
     * Moves the service onto newPlaylist while keeping the service's current track. The index is
     * kept as is when the service's playlist equals the screen's playlist, searched for when it is
     * the same list with other content, and nothing at all changes when the service plays another
     * list. A service with no playlist simply gets the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo(playlist))
                {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the track that the service is playing.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it still points at the item the
                    // service reports; otherwise the item is looked up in newPlaylist, first as an
                    // item and then by uri. E.g. a track moved from index 3 to 5 yields 5; a track
                    // not found yields -1, which leaves the index unchanged.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.get(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackBeingPlayed = audioService.getCurrentItem();
                        if (trackBeingPlayed != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(trackBeingPlayed);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOf(trackBeingPlayed.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        // Set the current track.
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Set the player state to match the state of the AudioService.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset to 0 whenever the service gets the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the current playlist: builds the adapter the first time, with this activity as context
     * and as both row listeners, and swaps the playlist into it afterwards. It then scrolls to the
     * listIndex savePlaybackState stored, 0 when none.
     */
    private void refreshAdapter()
    {
        boolean isCurrentPlaylist;

        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio328861));
        }
        else
        {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // When refreshPending is set and the service is connected, playback starts at track 0 if
        // the service is stopped, or paused on a different playlist.
        if (refreshPending && playlist != null && audioService != null)
        {
            isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
            {
                playTrackAt(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Returns the saved repeat mode, OFF by default. valueOf returns a constant or throws, so the
     * fallbacks to the playlist and the service are reached only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by the repeat and shuffle modes; the list position goes
        // to getPreferences, a separate per-activity file.
        SharedPreferences prefs = getSharedPreferences("com.bratania.inc.gema.takbir2018.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, SEQUENTIAL by default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, the player state and the current track index in the
     * activity's preferences; refreshAdapter reads listIndex back. Nothing is stored without a
     * layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, -1, comes back when no row is fully visible, e.g. a single row taller
            // than the list; 0 is stored then.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Save preferences so we will get the viewpoint back on resume.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while the service is playing this screen's playlist;
        // otherwise play shows. Exactly one of the two is visible once both exist.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is connected and its playlist is the same list as this
        // screen's, per Playlist.isSameAs.
        boolean playingCurrentPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return playingCurrentPlaylist;
    }

    private boolean canWriteSettings()
    {
        // Below Build.VERSION_CODES.M this is true without asking; from M on,
        // Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Step one of setting a sound: explains and then opens the system screen for this package's
     * write-settings permission; coming back from it lands in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Store a pending request, which is picked up in onActivityResult
        // after coming back from the Settings app.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Go to the Settings app, where the user can
                    // grant the write-settings permission.
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI makes the settings screen open on this app's own entry.
                    writeSettingsIntent.setData(Uri.parse("package:com.bratania.inc.gema.takbir2018"));
                    startActivityForResult(writeSettingsIntent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel the pending request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // The user dismissed the dialog. Cancel the pending request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device that reports
        // PHONE_TYPE_NONE is treated as unable to ring.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view while the manager works; with no menu yet it only
     * sets the flag that onCreateOptionsMenu checks.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Set the flag that leads onCreateOptionsMenu to start the
            // progress drawable as soon as the Refresh action is shown.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clear the flag that leads onCreateOptionsMenu to start the
        // progress drawable as soon as the Refresh action is shown.
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the static Audio328861_PlaylistManager.setPlaylist, not the
     * intent, so it is set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.action.SAVE",
                null,
                this, Audio328861_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", "Audio328861_playlist.json");
        Audio328861_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMilliseconds travels as MAX_AGE_MILLISECS; onCreate passes one day or 0, onRestart one
     * day.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328861.PlaylistManager.action.LOAD",
                null,
                this, Audio328861_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", "Audio328861_playlist.json");
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference that getRepeatMode reads. A null or empty message skips the
     * toast, which the menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color and ALL_TRACKS the plain icon in the active color; SRC_IN keeps each icon's shape and
     * paints it in that color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator
                = (ImageView) findViewById(R.id.indicator_repeat);
        int repeatIcon = R.drawable.ic_repeat_black_24dp;
        int repeatColor = inactiveColor;

        if (indicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatIcon = R.drawable.ic_repeat_black_24dp;
                repeatColor = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIcon = R.drawable.ic_repeat_one_black_24dp;
                repeatColor = activeColor;
                break;
            case ALL_TRACKS:
                repeatIcon = R.drawable.ic_repeat_black_24dp;
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatColor = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
            indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, then the indicator
     * and the PLAYLIST_MODE preference. Turning shuffle on reorders the local playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = playlistMode;
            // The service's playlist is shuffled only when its order differs from the freshly
            // shuffled local one, or when there is no local playlist.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
            {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current drawable
     * and switches to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        ImageButton indicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int shuffleColor;
            switch (playlistMode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = inactiveColor;
                break;
            case SHUFFLE:
                shuffleColor = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName()
    {
        // Returns "audio_event" on every call; it reads no state.
        String eventName = "Audio".toLowerCase() + "_" + "event";
        return eventName;
    }

    /**
     * Brings the seek bar in line with the service: enabled only for this screen's playlist, max
     * set to the duration, progress and both time labels set, and progressUpdater scheduled while
     * playing. The view is looked up on each call because onStop clears the field.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Set the SeekBar max value (the duration).
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        // A null titleView means the title was not written since onStop or
                        // playTrackAt, so the now-playing text is written now.
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // Set the SeekBar progress.
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 is taken as no position yet, which shows 0:00 and an empty bar.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int totalTime = audioService.getDuration();
                    String totalTimeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(totalTimeText);
                    // Only playing schedules the updater; each run reschedules itself while
                    // playing, so a pause ends the chain.
                    if (audioService.isPlaying())
                    {
                        // Update the progress again in 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags move playback; the seek
                // goes to the service only while it plays this playlist, though the time label
                // follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // If the user is changing the progress, update the service's
                        // seek position to match.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service or another playlist playing, the bar is disabled and keeps its
                // last values.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text instead of queuing
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Makes index current and asks the service to play it. The item is taken from the adapter, so
     * nothing is sent to the service without an adapter, an item at index or a connected service.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Play the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bratania.inc.gema.takbir2018.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar write the new track's title.
            titleView = null;

            // If the connection is gone, the play intent is also used to bind again; otherwise the
            // seek bar is refreshed now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        // Label views are found lazily and cached; a missing view just skips the text.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text)
    {
        // statusText keeps the last title so it survives recreation through onSaveInstanceState
        // and can be compared with no_track by the receivers.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types are valid; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeString =
                (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        ? getString(R.string.ringtone)
                        : ((ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
                        ? getString(R.string.notification_sound)
                        : ((ringtoneType == RingtoneManager.TYPE_ALARM)
                        ? getString(R.string.alarm_sound)
                        : null));
        if (ringtoneTypeString == null)
        {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeString;
    }

    /**
     * Step three of setting a sound. It checks, in order, that external storage is mounted, a
     * playlist exists, index holds an item, the item is not a live stream and, for a ringtone,
     * that the device has telephony; each failure shows its own toast, and success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setAudioAs(int index, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.get(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager ones, so callers must pass one of those.
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Don't set the ringtone when the phone can't use it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set the ringtone in a background service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    // Invalid index. Unable to get the AudioItem for the clicked row.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Cannot set the ringtone or notification -
            // no external storage mounted.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the active and inactive tints and applies them to the player controls. A color of -1
     * takes the active tint from the toolbar theme; any other value is used as is. The inactive
     * tint is derived from the toolbar theme's color and the active tint, and equals the active
     * tint when the theme has no toolbar_theme attribute.
     */
    private void applyThemeColors(int color)
    {
        int toolbarTheme;

        // -1 means: take the color from the toolbar theme.
        if (color == -1)
        {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute (id 0), activeColor keeps its previous value.
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getThemeColor(this, toolbarTheme);
                color = ThemeUtils.getActiveColor(color);
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            color = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(color, activeColor);
        }

        // Play, pause, previous, next, the track title and both time labels take the active tint;
        // shuffle and repeat start in the inactive tint until updateShuffleIcon and
        // updateRepeatIcon set their mode color.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int itemSwatch)
    {
        // -1 means no toolbar swatch, which leaves the controls' background alone; the item swatch
        // always goes to applyThemeColors, where -1 again means the theme color.
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;
            LinearLayout paddedControls = (LinearLayout) findViewById(R.id.music_controls);
            if (paddedControls != null)
            {
                paddedControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(itemSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Background color of the controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private String statusText;
    private boolean cacheBound;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop unbinds, so onStart doesn't bind again while the
     * connection is pending.
     */
    private boolean serviceBindRequested;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Group ids of the row context menu; each entry's item id is the row position, so the group
     * alone names the action.
     */
    final private int MENUGROUP_RINGTONE = 1;
    final private int MENUGROUP_NOTIFICATION = 2;
    final private int MENUGROUP_ALARM = 3;
    final private int MENUGROUP_SHARE = 4;
    final private int MENUGROUP_TRACK_INFO = 6;
    final private int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
    final private int MENUGROUP_DOWNLOAD = 12;
    final private int MENUGROUP_CANCEL_DOWNLOAD = 13;
    final private int MENUGROUP_PLAY = 14;
    final private int MENUGROUP_PLAY_1 = 15;
    final private int MENUGROUP_PAUSE = 16;
    final private int MENUGROUP_STOP = 17;
    final private int MENUGROUP_RESET_PLAYBACK = 18;
    final private int MENUGROUP_DELETE_FILE = 19;
    /**
     * Managed dialog ids for showDialog and removeDialog; static so the static helpers below can
     * use them.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 until onCreate reads the app name's resource id; used for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * The sound request in progress across the permission steps, -1 when none; code 1, 2 or 3
     * picks ringtone, notification or alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int rotation = -1;
    /**
     * Switches for the context menu entries and the share action; all start enabled and nothing in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The refresh action item, null when needRefreshAction is false or before the menu is created.
     */
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the current-time label on each tick while paused; blinkVisible alternates so the
     * label shows and hides in turn, and nothing changes while the label is missing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean configChanging;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu acts
     * on it and the spinner methods clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private CacheSyncTask syncTask;

    /**
     * On connection the service adopts this screen's playlist when it has none or an empty one;
     * when both hold the same list, this screen takes the service's object instead, so both share
     * one playlist and its current index.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            AudioListAdapter adapter;

            updateSeekBar();

            if (audioService.getState() == AudioService.State.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    // Send our playlist to the AudioService and start at the
                    // beginning without playing automatically.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist))
                {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file, Audio328861_cache.dat, on each
     * connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switch the cache if necessary.
            cacheService.switchCache("Audio328861_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Runs once a second while playing: sets the progress and current time, then reposts itself
     * only if the service is still playing. A position of -1 goes to the bar as is and shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Call this method again in 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The track whose info is being fetched; null when no fetch is pending.
     */
    AudioItem pendingItem;
    AudioCache audioCache;
    TrackInfoTask trackInfoTask;
    // Members for caching the track info dialog state during an Activity restart.
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * volatile so a value written on another thread is seen by isNewBadHtml on the main thread.
     */
    volatile String lastBadHtml;
}
