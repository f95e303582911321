/*
 * Shows a fixed set of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService. onStart binds the service and registers three broadcast receivers, and onStop
 * unbinds and unregisters them again. The playlist is either built at once from the track resource
 * arrays or, when it is expandable, loaded or expanded by the Audio329134_PlaylistManager service,
 * which answers with PLAYLIST_* broadcasts. Player state comes back as broadcasts that drive the
 * seek bar, the play/pause buttons and the title. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. Ringtone actions pass
 * through a write-settings step and a storage permission step, with the pending request held in
 * permissionRequestCode and pendingItemIndex.
 */
package com.bratania.inc.gema.takbir2018;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener, so the list adapter and every player button call back into the methods below.
 */
public class Audio329134 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean initialized = true;
    /**
     * A single static helper, shared by all instances, that isParentReachable asks with the
     * "material" key.
     */
    private static AndromoActivity.AndromoHelper themeChecker = new AndromoActivity.AndromoHelper();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar; stays 0 when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle. It is kept even when the title view is missing, saved
     * in the instance state, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so nearly every caller checks it
     * for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver field is null while unregistered; onStart registers a new receiver only when
     * its field is null, and onStop unregisters it and nulls the field again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass over the playlist that brings the cache service's per-track records in line
     * with the files on disk and with the player. doInBackground returns true when it changed any
     * record, and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads; every step below dereferences
         * it.
         */
        Audio329134 owner;

        @Override
        protected final Boolean doInBackground(Void... arg0) {
            Playlist playlist = owner.playlist;
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so the list is not redrawn.
            if (playlist != null && owner.audioCacheService != null) {
                // Downloaded flags are kept only while caching is on and the cached file still exists
                boolean cacheEnabled = DownloadPrefs.isCacheEnabled();
                // Queued items start downloading when automatic download is on
                boolean download = DownloadPrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The service's current item is used only when the service plays this same
                    // playlist; otherwise a placeholder item is compared, so a track here cannot
                    // count as the current one.
                    boolean sameAsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = sameAsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the loop at the next item instead of walking the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is off or the file
                                    // is gone. Example: caching turned off with the file still on
                                    // disk gives cacheEnabled false, deleted true, and the flag is
                                    // cleared anyway.
                                    boolean deleted = !(cacheEnabled && owner.isCachedFilePresent(url));
                                    if (deleted) {
                                        owner.audioCacheService.setDownloaded(url,
                                                                              false);
                                        updated = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A queued record starts downloading only when automatic download
                                // is on; live streams and items that are not downloadable stay
                                // queued.
                                if (download && status == CacheItem.Status.QUEUED) {
                                    boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canDownload) {
                                        owner.audioCacheService.download(item.uri,
                                                                         false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING record is stale when the service
                                    // plays another playlist or another track of this one, so it
                                    // is set to STOPPED.
                                    boolean statusWrong = !sameAsCurrent || !isCurrentItem;
                                    if (statusWrong) {
                                        owner.audioCacheService.setStatus(url,
                                                                          CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Make sure the current track is marked as playing, streaming or paused.
                            if (sameAsCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    // Playing
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    // Paused
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no current track to compare, so only the
                    // downloaded flags are checked.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean deleted = !(cacheEnabled && owner.isCachedFilePresent(url));

                                    if (deleted) {
                                        owner.audioCacheService.setDownloaded(url,
                                                                              false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True when at least one setDownloaded or setStatus call was made during the pass.
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task never touches the views, which may already be released after
            // onStop.
            if (isCancelled()) {
                return;
            }

            // Only a pass that changed a record redraws the list, and only when the RecyclerView
            // and its adapter exist.
            if (result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and set to null in onStop, so a task never outlives the started state of the
     * activity.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Builds the share text for one track. Present parts are joined as "Title (Album, Artist,
     * Year)", the URI is added after a space for URL tracks, and an untitled track falls back to
     * its URI. Example: title "Song", album "B", artist "A" and no year give "Song (B, A)". With
     * no title and no URI the empty string is still formatted into listening_to.
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean
                    hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // present, and each later part is prefixed with ", " only when an earlier one was
                // written.
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                // For a URL track the address is appended too, so the shared text carries a link
                // that can be opened.
                if (item.isUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                text = itemTitle;
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * This is the callback method that the system will invoke when your activity has
     * requested permissions and the user has responded to that request.
     *
     * @param requestCode the request code provided by the app
     * @param permissions the permissions that were requested
     * @param grantResults the results of the permissions requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each ringtone request code maps to one ringtone type; a denied or empty result does
        // nothing. Codes that are not ringtone requests go to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every outcome, so a later result cannot reuse a
        // stale track index.
        permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Used when the app may not change system settings yet. The request code and track index are
     * stored first, because the flow continues in onActivityResult after the system settings
     * screen returns with WRITE_SETTINGS_REQUEST_CODE. Cancel, back or dismiss clears the pending
     * request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Store the request code and item index
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI opens the write-settings screen for
                                          // this app alone instead of the full list of apps.
                                          intent.setData(Uri.parse("package:com.bratania.inc.gema.takbir2018"));
                                          startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          // Declining clears the pending request, so a later
                                          // onActivityResult finds nothing to resume.
                                          permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
                                          pendingItemIndex = -1;
                                          break;
                                      }
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear any remaining pending info
                        permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; both branches currently
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file when it is no older than
     * maxAgeMilliSecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio329134_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Reuses one Toast, so a rapid series of messages replaces the visible text instead of
     * queueing toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * True while the track info dialog is up. It is saved in the instance state and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private boolean playlistExpandable;

    /**
     * Root of the info dialog layout, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved on rotation and restored by a post once the dialog
     * is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not resolved yet; onCreate fills it once, and the share fallback text uses it to
     * name the app.
     */
    int appNameResId = -1;
    /**
     * Track index waiting for a ringtone request; -1 means no request is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Default tint until applyThemeColors replaces it with the theme's active color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Switches that decide which actions the track context menu offers and onContextItemSelected
     * accepts.
     */
    private boolean ringtoneEnabled = true;
    /**
     * One file name shared by the load, save and expand requests, so all three work on the same
     * saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio329134_playlist.json";

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through the
     * static setter just before the service is started. The manager answers with PLAYLIST_SAVED,
     * which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.SAVE", null,
                                   this, Audio329134_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio329134_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Sentinel stored in permissionRequestCode when no ringtone request is pending.
     */
    private static final int PERMISSION_REQUEST_CODE_NONE = -1;

    private int permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * @see AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return themeChecker.isParentReachable(this, "material");
    }

    /**
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The resource array lists the parent activity class names for this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The refresh action item, present only when needRefresh was true while the options menu was
     * built, otherwise null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the refresh item existed; onCreateOptionsMenu shows
     * the progress once the item is created.
     */
    private boolean startProgress;
    /**
     * True for an expandable playlist; it keeps the refresh action in the options menu and is
     * saved across rotations.
     */
    private boolean needRefresh;

    /**
     * With the refresh item available its action view is expanded at once; otherwise the request
     * is deferred through startProgress.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu built later does not start the animation again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a phone type of
     * PHONE_TYPE_NONE hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int screenRotation = -1;

    /**
     * Set when the activity hands over its non-configuration instance during a configuration
     * change.
     */
    private boolean configRetained;

    /**
     * The view is looked up lazily and cached; onStop and playTrack null the cache, so the next
     * call finds the current view again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Picks the active tint, from the given foreground color or, for -1, from the toolbar theme,
     * and derives the inactive tint from the theme and the active color. onCreate calls it with -1
     * and onToolbarSwatchReady again with the swatch color. Playback controls and time labels get
     * the active tint, the shuffle and repeat indicators the inactive one.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor != -1) {
            activeColor = foregroundColor;
        } else {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColor(this, theme));
            }
        }
        // With no toolbar theme attribute the inactive tint simply equals the active one.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, theme), activeColor);
        }

        // Tint the player controls and labels
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * Returns "audio_event"; the type label is lower-cased and given the suffix.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio329134_activity_title);
    }

    /**
     * Only an expandable playlist is reloaded when the activity comes back into view. The
     * manager's saved status decides: EXPANDED expands the tracks again, SAVED loads the file when
     * it is at most a day old, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio329134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds the service, registers the receivers and syncs the seek bar. Binding uses
        // BIND_AUTO_CREATE, so the service is created when it is not running yet.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.bratania.inc.gema.takbir2018.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.bratania.inc.gema.takbir2018.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // registerAppReceiver pairs with the unregisterReceiver calls in onStop; receivers are
        // never left registered across a stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bratania.inc.gema.takbir2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bratania.inc.gema.takbir2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bratania.inc.gema.takbir2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bratania.inc.gema.takbir2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects this only disables the seek bar; onServiceConnected calls it
        // again with a live service.
        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless the manager is already
     * saving or expanding, the cache check task is cancelled, the service is unbound and the
     * receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio329134_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // If the cache check task is still running, stop it
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceStarting) {
            // A bind still waiting for its connection is undone too. serviceStarting is reset
            // along with serviceBound, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are released so later lookups find the views current at that time; a null
        // seekBar also ends the progressUpdater chain at its next tick.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The pause button shows only while playing and while the service plays this playlist;
     * otherwise play shows. Example: another playlist playing gives enablePause false, so play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enablePause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enablePause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the info dialog and refresh state for onCreate. The scroll offset is read from the
     * live dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running; onCreate treats its presence as a fetch
        // to resume.
        if (gettingTrackItem != null) {
            outState.putParcelable(BUNDLE_ITEM_INFO, gettingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS, startProgress);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        outState.putBoolean(BUNDLE_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only loses
     * that value on rotation.
     */
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";

    private static final String BUNDLE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";

    private static final String BUNDLE_ITEM_INFO = "GettingTrackInfo";
    /**
     * Track whose info is being fetched; set before the getting-info dialog is shown and cleared
     * when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A stream URI that hasNewHtml compares against; when they match the metadata fetch is skipped
     * and the basic info is shown. Being volatile, a write from any thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_GETTING_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Preference key under which getPrefs stores the shuffle mode name.
     */
    private static final String PREF_MODE = "PLAYLIST_MODE";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * and setRingtoneWithPermission.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Types sent to SetRingtoneService and mapped to display names by getRingtoneTypeName, which
     * throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids select the action, while the item id of each menu entry carries the
     * track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;

    /**
     * Group ids for download and playback actions that onContextItemSelected handles by the same
     * index convention.
     */
    private static final int PLAYLIST_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int PLAYLIST_CONTEXT_DOWNLOAD = 12;
    private static final int PLAYLIST_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_CONTEXT_PLAY = 14;
    private static final int PLAYLIST_CONTEXT_PLAY_SELECTED = 15;
    private static final int PLAYLIST_CONTEXT_PAUSE = 16;
    private static final int PLAYLIST_CONTEXT_STOP = 17;
    private static final int PLAYLIST_CONTEXT_RESET = 18;
    private static final int PLAYLIST_CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceStarting is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Created with the activity on the main thread, so its posts run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * On connection the activity takes the service instance, reconciles playlists and refreshes
     * the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            isLoggingEnabled();

            AudioService.State state = audioService.getState();
            // A paused service makes the current time blink, as the Paused broadcast does.
            if (state == AudioService.State.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this playlist. When both
                    // hold the same playlist, the service's instance is adopted so the list shows
                    // its current state.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheCheckEnabled());
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheCheckEnabled());
                        isCacheCheckEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    isCacheCheckEnabled();

                    // Start the first track if a refresh asked for it
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Indicators come from the stored preferences, which win over the modes held by the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at this activity's cache
     * file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Audio329134_cache.dat");

            isCacheCheckEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache reference is dropped along with the bound flag.
            audioCache = null;

            isCacheCheckEnabled();
        }
    };

    private TextView trackTitleView;

    /**
     * Each tick flips the visibility of the current-time label. It is started while paused and
     * stopped for playing, stopped and preparing, which also force the label visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility used by the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache audioCache;

    /**
     * Shows the playlist. The adapter is created on first use and afterwards given the new
     * playlist, then the list scrolls to the index saved by savePosition. A pending refresh starts
     * track 0 when the player is stopped or paused on another playlist; with a paused track of
     * this playlist nothing is started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // Before onCreate has found the RecyclerView there is nothing to show.
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio329134);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        // The scroll index lives in the activity's own preferences, not in the shared store used
        // for shuffle and repeat.
        SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without the service the flag stays set, so onServiceConnected performs the start later.
        if (refreshPending && playlist != null) {
            if (audioService != null) {
                // Start from the first track if the player is stopped, or paused on another playlist
                boolean notPlayingFromList = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && notPlayingFromList)) {
                    // Start playing the first track
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Named preference store for the shuffle and repeat modes, separate from the activity's own
     * preferences holding the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bratania.inc.gema.takbir2018.AudioActivity", MODE_PRIVATE);
    }

    private static final String PREF_REPEAT = "REPEAT_MODE";

    /**
     * Reads the stored repeat mode with OFF as default. A stored name that is not a RepeatMode
     * constant makes valueOf throw. The fallbacks to the playlist, the service and OFF apply only
     * when no preference store is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as default and the same
     * valueOf rule for a bad stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously, so refreshList can read the
     * index right after.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects the track locally, then sends a play intent with its index. startService keeps the
     * service running after the activity unbinds; an unbound activity also binds so it gets the
     * connection callback. Requires recyclerView, set in onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; without an adapter, or a valid item, or a service,
        // nothing is sent.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                              null, this, audioService.getClass());
            serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar write the service's
            // now-playing text into the title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when the service's playlist is the same one this activity shows, so controls and
     * broadcasts for other playlists are ignored.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }

        return false;
    }


    /**
     * Lazily finds and caches the current-time label; onStop does not clear this cache.
     */
    private void setCurrentTime(String timeFormatted) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeFormatted);
        }
    }

    /**
     * Sets the ringtone once storage permission is granted, requesting the permission first if needed.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        int result;

        // Store the request code and item index
        permissionRequestCode = requestCode;
        // Both fields are set before any dialog or request, because the request may finish later
        // in onRequestPermissionsResult, which reads them.
        pendingItemIndex = itemIndex;

        result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From Android 10 SetRingtoneService writes through the media store, which needs no storage
        // permission; Android 13 refuses that permission without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && result != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the system asks for an explanation; otherwise the
            // permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case android.content.DialogInterface.BUTTON_POSITIVE: {
                                                  // The result arrives in onRequestPermissionsResult()
                                                  ActivityCompat.requestPermissions(Audio329134.this,
                                                                                    new String[]{Manifest
                                                                                                         .permission.WRITE_EXTERNAL_STORAGE},
                                                                                    permissionRequestCode);
                                                  break;
                                              }

                                              case android.content.DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  // Clear any remaining pending info
                                                  permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
                                                  pendingItemIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear any remaining pending info
                                permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
            // The permission is still being asked for, so the ringtone is set later by the result
            // callback.
            return;
        }

        // Reached when the permission is granted or not needed. The fields hold the arguments
        // stored above.
        switch (permissionRequestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear any remaining pending info
        permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Shows a confirmation dialog with the given message.
     *
     * @param message the confirmation message
     * @param clickListener the listener for button clicks
     * @param cancelListener the listener for cancel events
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; callers tell them apart by the which argument. Back or
        // outside taps go to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Handles the manager's answers, forwarded from onStart's filter for loaded, not loaded,
     * saved, expanded and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // true marks a playlist loaded from file, which is saved again and brings a full
                // seek bar refresh.
                playlistLoadedOrExpanded(true);
            } else if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved playlist couldn't be loaded, so expand it instead
                expandPlaylist();
            } else if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                playlistLoadedOrExpanded(false);

                // Expansion is what shows the refresh animation, so its completion hides it.
                hideRefreshProgress();
            } else if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here
            } else if ("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                    // other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            // Nothing to do here
                            break;
                        }

                        case ERROR_EXPANDING: {
                            // Hide the refresh progress animation
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Installs the playlist the manager produced. updateService is computed from the previous
         * playlist before the field is replaced. Example: no service gives false; a service with
         * no playlist gives true; a service playing another playlist gives false, so playback of
         * that playlist is not disturbed.
         */
        private void playlistLoadedOrExpanded(boolean loaded) {

            // Hand the new playlist to the service only if it isn't playing a different playlist
            boolean updateService = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode newRepeatMode = getRepeatMode();
            Playlist.ShuffleMode newShuffleMode = getShuffleMode();

            // Retrieve the playlist
            Playlist newPlaylist = Audio329134_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
                // Modes from the preferences override those stored with the playlist, so the
                // user's latest choice wins.
                playlist.repeatMode = newRepeatMode;
                playlist.shuffleMode = newShuffleMode;
                syncServicePlaylist(playlist);

                // Update the list in the UI
                refreshList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                if (loaded) {
                    // A loaded playlist is written back through savePlaylist, which refreshes the
                    // saved copy; an expanded one was already saved by the manager when
                    // SAVE_AFTER_EXPANDING was set.
                    savePlaylist();
                }

                if (updateService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                if (loaded) {
                    isSeekBarUpdateEnabled();
                    updateSeekBar();
                    isLoggingEnabled();
                    // When the service is paused on this playlist, the current time starts
                    // blinking as on a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
                isCacheCheckEnabled();
            }
        }
    }

    /**
     * Applies the shuffle mode to the local and service playlists and saves it.
     *
     * @param shuffleMode the shuffle mode
     * @param toastMessage the Toast message to show, if not null
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Apply mode to the playlist local copy
        if (playlist != null) {
            // The local copy is shuffled each time SHUFFLE is chosen; switching to SEQUENTIAL only
            // changes the mode field here.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply mode to the service's playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when hasSameOrder reports it differs from the
                // local one, or when there is no local copy, so a shared or already matching list
                // is not shuffled twice.
                boolean weShouldShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (weShouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode name is stored for getShuffleMode; commit writes before the method
                // returns.
                editor.putString(PREF_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service, then to the local copy, updates the indicator,
     * stores the name in preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Apply mode to the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Apply mode to the playlist local copy
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Any broadcast it receives only evaluates isCacheCheckEnabled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheCheckEnabled();
        }
    }


    /**
     * Reacts to the service's broadcasts, and only while the service plays this activity's
     * playlist; all others return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.STATE");
                // The STATE extra must name an AudioService.State constant; valueOf throws for a
                // missing or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state) {
                    case Playing:
                        isSeekBarUpdateEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A stop resets the seek bar and the time to 0:00, shows play, stops blinking
                    // and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Pausing shows play and makes the current time blink until playback resumes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // While a track prepares its title is shown and the progress resets, and pause
                    // is shown because playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        // Unhandled state, ignore gracefully
                        break;
                }
                // Every state change redraws the rows so each track's status stays in step with
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bratania.inc.gema.takbir2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions arrive in the same units as the seek bar's maximum, which
                    // updateSeekBar sets from the track duration; a missing extra counts as 0.
                    int current = intent.getIntExtra("com.bratania.inc.gema.takbir2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.bratania.inc.gema.takbir2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String text = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the player is stopped and the title
                // shows something else, the title is blanked rather than showing stale text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.bratania.inc.gema.takbir2018.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.bratania.inc.gema.takbir2018.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Looks up the seek bar again on each call and enables it only while the service plays this
     * playlist. With a track loaded it sets the maximum to the duration, shows position and total
     * time, and while playing starts the once-a-second progressUpdater. The change listener is
     * installed on each call with an enabled bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int current = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position yet; the bar and label then
                    // show 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The duration is read again for the total-time label, and -1 is shown as
                    // 0:00.
                    duration = audioService.getDuration();
                    String durationString = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(durationString);

                    if (audioService.isPlaying()) {
                        // Keep updating the progress while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, so the setProgress calls made by the
                        // updaters do not feed back into seekTo; the label follows the drag even
                        // for a playlist the service isn't playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon and
     * switches it to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL: {
                    // Playlist is not shuffled
                    indicator.setImageDrawable(getResources().
                                                       getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    // Playlist is shuffled
                    color = activeColor;
                    break;
                }

                default:
                    indicator.setImageDrawable(getResources().
                                                       getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Set the shuffle indicator color
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat icon and differ only in tint; ONE_TRACK uses
     * the repeat-one icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF: {
                    // Playlist does not repeat
                    indicator.setImageDrawable(getResources().
                                                       getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    // Current track is repeated indefinitely
                    indicator.setImageDrawable(getResources().
                                                       getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    // All tracks are repeated indefinitely
                    indicator.setImageDrawable(getResources().
                                                       getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.
                                                                          colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                    indicator.setImageDrawable(getResources().
                                                       getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Set the repeat indicator color
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs once a second while playing and re-posts itself only while the service is playing. A
     * missing service or a seek bar released in onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    // A -1 position is passed on unchanged to the bar, and the label reads 0:00.
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Keep updating the progress while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                isLoggingEnabled();
            }
        }
    };

    /**
     * Lazily finds and caches the total-time label, like setCurrentTime.
     */
    private void setTotalTime(String timeFormatted) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeFormatted);
        }
    }

    /**
     * Fills the info fields and opens the info dialog, posting to the UI thread so it can be
     * called from a fetch callback. The loader and item are cleared first, so a later save records
     * no fetch in progress. With stream info the song title follows the item title after two line
     * breaks, and a block of status and listener lines is built.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoLoader = null;
        gettingTrackItem = null;

        if (uiHandler == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_INFO);

                // The empty info object is compared by reference, so only a fetch that returned
                // real info fills the stream block.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String seperator = System.getProperty("line.separator");
                    trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0 ?
                                              item.title + seperator + seperator + shoutcastInfo
                                                                 .getSongTitle() : item.title
                    );
                    trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string
                                                   .metadata_status_online : R.string
                                                           .metadata_status_offline) + seperator +
                            getString(R.string.metadata_current_listeners,
                                      shoutcastInfo.currentListeners,
                                      shoutcastInfo.uniqueListeners) + seperator +
                            getString(R.string.metadata_peak_listeners,
                                      shoutcastInfo.peakListeners) + seperator +
                            getString(R.string.metadata_max_listeners,
                                      shoutcastInfo.maxListeners) + seperator +
                            getString(R.string.metadata_bitrate,
                                      shoutcastInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always blank on this path, so onPrepareDialog hides
                // those three sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new dialog starts scrolled to the top; only a restored dialog reuses a saved
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * These static helpers let code holding only an activity reference reset the scroll, drop the
     * info dialog so the next showDialog builds it again, or forget the running fetch.
     */
    static void resetTrackInfo(Audio329134 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoViews(Audio329134 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    static void clearPendingTrackInfo(Audio329134 owner) {
        owner.trackInfoLoader = null;
        owner.gettingTrackItem = null;
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml, so the metadata fetch is skipped
     * for that stream.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the manager to build the full track list. The base playlist carries the folder and the
     * current modes but no tracks; the track resource arrays go as ids in the intent, and
     * SAVE_AFTER_EXPANDING makes the manager save the result. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio329134.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio329134_PlaylistManager.class);

        // Hand the base playlist to the manager so it can be expanded
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.audioFolder = PLAYLIST_FOLDER;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio329134_PlaylistManager.setPlaylist(playlistBuilder.build());

        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio329134_track_files);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio329134_track_titles);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio329134_track_descriptions);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio329134_track_types);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asset folder given to every playlist builder; asset track info is opened at folder + "/" +
     * track URI.
     */
    private static final String PLAYLIST_FOLDER = "Audio329134/playlist_809387_633959_329134";

    /**
     * A negative index means no row was resolved, so the click is ignored.
     */
    @Override
    public final void onTrackClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        // Play the track
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row only when the index is valid. The group id chooses the action
     * and the item id carries the track index for onContextItemSelected. The ringtone entry also
     * requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.get(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, itemIndex,
                             Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex,
                         Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int index = item.getItemId();
        switch (groupId) {
            case CONTEXT_MENU_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        // Showing the dialog runs onPrepareDialog, which starts the fetch for
                        // gettingTrackItem.
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    // System settings must be writable before the storage permission step;
                    // otherwise the user is sent to the settings screen first and the request
                    // resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        // Get the item from the playlist and share it
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            // When the share text comes out empty, the app name is used instead.
                            String text = getListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case PLAYLIST_CONTEXT_DOWNLOAD_AND_PLAY: {
                // Download the item at this position with autoplay on
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the cache service with the URI and the autoplay choice.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri,
                                                       false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD", null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                            serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", audioItem
                                    .uri);
                            serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case PLAYLIST_CONTEXT_DOWNLOAD: {
                // Download the item at this position without autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri,
                                                       false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD", null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                            serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", audioItem
                                    .uri);
                            serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            case PLAYLIST_CONTEXT_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; there is no intent path for this action.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case PLAYLIST_CONTEXT_PLAY:
            case PLAYLIST_CONTEXT_PLAY_SELECTED: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case PLAYLIST_CONTEXT_PAUSE: {
                // Pause acts only on the track the service is playing from this playlist; a pause
                // request for any other row is ignored.
                boolean isCurrentTrack = audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                // Pause the current track if this is it
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                                      null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case PLAYLIST_CONTEXT_STOP: {
                // Stop follows the same current-track rule as pause.
                boolean isCurrentTrack = audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                // Stop the current track if this is it
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                      null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case PLAYLIST_CONTEXT_RESET: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // The playing track is rewound in the player and its cached progress cleared;
                    // another track only has its cached progress cleared, which needs the cache
                    // service.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    // Rewind the current track if this is it
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        reset = true;
                    }

                    // The list is redrawn only when a reset happened, so rows show the cleared
                    // progress.
                    if (reset) {
                        // Refresh the list to show the new position
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case PLAYLIST_CONTEXT_DELETE_DOWNLOAD: {
                // Delete the downloaded file at this position
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        // A bound cache service deletes at once; otherwise a DELETE intent carries
                        // the URI to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DELETE", null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                            serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", audioItem
                                    .uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The share action is always shown in the toolbar when enabled; the refresh item stays only
     * for an expandable playlist, and a deferred progress request is shown now that the item
     * exists.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unmatched mode check the off entry.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for unhandled items and for the shuffle entries, which then also
        // reach the superclass's handler.
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }

            // The share text prefers the service's now-playing text and URL; otherwise it uses the
            // playlist's current track, and as a last resort the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                                     AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop the current track
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                      null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat entries act only with a playlist; without one the item falls through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }

            // The scroll position is saved before expanding, so refreshList restores it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                // Save current index position
                savePosition();

                // Expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            default:
                break;
        }

        // Items not handled here are offered to the superclass.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Called to prepare a dialog to be shown.
     *
     * @param id The ID of the dialog to prepare.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills a managed dialog each time it is shown. For the info dialog every section is shown
        // with its text when non-empty and hidden otherwise; for the progress dialog the fetch for
        // gettingTrackItem is started.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String info = "";

                        // A missing title is replaced by the track_has_no_title text instead of
                        // leaving the line blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            info = trackInfoTitle;
                        } else {
                            info = getString(R.string.track_has_no_title);
                        }

                        textView.setText(info);
                    }

                    View headLine;
                    View blackLine;

                    // Each section hides its heading, divider and text together, so an empty value
                    // leaves no empty block.
                    headLine = trackInfoView.findViewById(R.id.artist_heading);
                    blackLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headLine != null) {
                            headLine.setVisibility(View.VISIBLE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headLine != null) {
                            headLine.setVisibility(View.GONE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headLine = trackInfoView.findViewById(R.id.album_heading);
                    blackLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headLine != null) {
                            headLine.setVisibility(View.VISIBLE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headLine != null) {
                            headLine.setVisibility(View.GONE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headLine = trackInfoView.findViewById(R.id.year_heading);
                    blackLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headLine != null) {
                            headLine.setVisibility(View.VISIBLE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headLine != null) {
                            headLine.setVisibility(View.GONE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    blackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headLine != null) {
                            headLine.setVisibility(View.VISIBLE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headLine != null) {
                            headLine.setVisibility(View.GONE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headLine = trackInfoView.findViewById(R.id.description_heading);
                    blackLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headLine != null) {
                            headLine.setVisibility(View.VISIBLE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
                                                                                                          .id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headLine != null) {
                            headLine.setVisibility(View.GONE);
                        }
                        if (blackLine != null) {
                            blackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Runs on first show and again after a rotation, since onCreate restores
            // gettingTrackItem, so an interrupted fetch starts again.
            case DIALOG_GETTING_INFO: {
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem == null) {
                    // Remove the dialog later, it might not be ready yet
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }

                    break;
                }

                // Live streams read stream metadata from the URI unless hasNewHtml rules that URI
                // out, in which case the basic info is shown without a fetch.
                if (audioItem.type.isLiveStream()) {
                    // Fetch the stream's metadata
                    if (hasNewHtml(audioItem.uri)) {
                        // Save the item we're getting track info for
                        gettingTrackItem = audioItem;

                        trackInfoLoader = new MetadataTrackInfoTask(new TrackDownloadListener(this, audioItem), new TrackInfoFailedRunnable(this));
                        trackInfoLoader.execute(audioItem.uri);
                    } else {
                        uiHandler.post(new ShowTrackInfoRunnable(this, audioItem));
                    }

                    break;
                }

                // Save the item we're getting track info for
                gettingTrackItem = audioItem;

                // Asset tracks are opened from the app's assets, inside the playlist's audio
                // folder when one is set.
                if (audioItem.isAsset()) {
                    // Get track info from the app's assets
                    trackInfoLoader = new AssetTrackInfoTask(new TrackInfoCallback(this, audioItem), new TrackInfoFailedRunnable(this));
                    try {
                        String fileName = audioItem.uri;
                        String audioFolder = playlist.audioFolder;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            fileName = audioFolder + "/" + fileName;
                        }
                        ((AssetTrackInfoTask) trackInfoLoader).
                                execute(getAssets().openFd(fileName));
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoLoader = null;
                        gettingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        break;
                    }
                } else {
                    // Get track info from the file
                    trackInfoLoader = new FileTrackInfoTask(new TrackInfoCallback(this, audioItem), new TrackInfoFailedRunnable(this));
                    trackInfoLoader.execute(audioItem.uri);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound after a series of checks: mounted
     * external storage, a valid item, not a live stream, and telephony for the ringtone type. Each
     * failed check shows a toast naming the sound type. The work runs in SetRingtoneService, whose
     * answer SetRingtoneReceiver receives.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Storage not available or read only, user needs to know
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.get(itemIndex);
            }
            if (item != null) {
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    // Item is a live stream, cannot use this
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                   getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Make sure devices that don't have
                // telephony don't try to set the ringtone
                if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this,
                                   getString(R.string
                                                     .unable_to_set_ringtone_on_wifi),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the service that sets the ringtone
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_ITEM",
                                       item);
                serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_FOLDER",
                                       playlist.audioFolder);
                serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_TYPE",
                                       ringtoneType);

                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 the system decides whether the app may write settings; older versions allow it
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Maps a RINGTONE_TYPE constant to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }

            case RINGTONE_TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }

            case RINGTONE_TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores saved state
     * and then picks the playlist source. A busy manager is left to finish, an expandable playlist
     * is loaded from file, and a plain one is built at once from the track arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio329134_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedContent = controlsStub.inflate();
            if (inflatedContent == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        // The layout must contain the RecyclerView; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the info dialog, fetch and refresh state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore the saved state
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(BUNDLE_ITEM_INFO);
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE);
        }

        // Determine whether the playlist is expandable or not
        refreshPending = false;
        // The manager is already loading or expanding, for example after a rotation, so no new
        // request is sent; its broadcast will deliver the playlist. Only a fresh start computes
        // whether the playlist is expandable.
        if (Audio329134_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio329134_track_types,
                                                R.array.Audio329134_track_files);
            }
            // Check for refresh in progress, restore animation
            if (Audio329134_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio329134_track_types,
                                            R.array.Audio329134_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // When the info dialog, or an info fetch, is being restored, 0 is passed as the
                // age limit. Otherwise the limit is one day.
                boolean noTrackInfoRestored = !(showingTrackInfo || gettingTrackInfo);
                // Example: a rotation with the info dialog open gives 0 instead of a day, and is
                // passed to loadPlaylist as the age limit.
                long maxAgeMilliSecs = (noTrackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0);

                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.audioFolder = PLAYLIST_FOLDER;
                playlistBuilder = playlistBuilder.addTracks(this,
                                  R.array.Audio329134_track_files,
                                  R.array.Audio329134_track_titles,
                                  R.array.Audio329134_track_descriptions,
                                  R.array.Audio329134_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        }

        // Allow the user to control the audio stream with the hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a banner ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read once here and kept in screenRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 selects the theme colors; the toolbar swatch may later override them.
        applyThemeColors(-1);
    }


    /**
     * Creates the managed dialogs: an indeterminate progress dialog while info is fetched, and the
     * info dialog built around trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                   @Override
                                                   public final void onCancel(DialogInterface arg0) {
                                                       // Cancelling the progress dialog stops the running
                                                       // fetch and removes the dialog, so the next request
                                                       // builds a fresh one.
                                                       if (trackInfoLoader != null) {
                                                           trackInfoLoader.cancel(true);
                                                           trackInfoLoader = null;
                                                           gettingTrackItem = null;

                                                           removeDialog(DIALOG_GETTING_INFO);
                                                       }
                                                   }
                                               }
                );
                dialog = progDialog;
                break;
            }

            case DIALOG_TRACK_INFO: {
                // The popup dialog with the metadata info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support
                        .v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag, so a later save does
                                // not restore it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * Stops any running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, it
     * continues with the storage permission step; otherwise the pending request is cleared. The
     * result always reaches the superclass too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    // Set the ringtone
                    if (permissionRequestCode != PERMISSION_REQUEST_CODE_NONE &&
                            pendingItemIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode,
                                                  pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
                    pendingItemIndex = -1;
                }
                break;
            }

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing state to the next instance.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        // Layout that holds the list, the controls stub and the ad container looked up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * @see AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @see AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @see AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the swatch has no background color, in which case the control bar keeps its color;
     * the foreground color is passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int activityBackgroundColor,
                                                 int viewForegroundColor) {
        if (activityBackgroundColor != -1) {
            toolbarColor = activityBackgroundColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(viewForegroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show a banner ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play sends the playlist's current index with PLAYER_TYPE 0. Prev and next go through the
     * service while it plays this playlist; otherwise they only move the local index and redraw
     * the list. The shuffle indicator toggles the mode, and the repeat indicator steps through the
     * cycle below.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                                  null, this, audioService.getClass());
                serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.TRACK_INDEX",
                                       playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.bratania.inc.gema.takbir2018.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause the current track
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                                  null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop the current track
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                  null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                // Skip to the previous track
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                                  null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // Move to the previous track
                playlist.previous();

                // Refresh the list to show the new current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                // Skip to the next track
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                                                  null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // Move to the next track
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Refresh the list to show the new current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Get the current repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycle: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    // Brings the service's playlist in line with the newly loaded one and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the two lists differ, they are synced only if the service's list is the
                // same playlist as the new one; otherwise the method returns and the service keeps
                // its own. Example: the service playing another playlist returns here without
                // calling setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Sync current track index position
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URI.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.get(currentTrackIndex),
                                                                      audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves that list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Sync player state
                newPlaylist.playerState = audioService.getState();
            }

            // Update the playlist in the service
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL, and an existing file at the path the
     * service reports for that URL.
     */
    private boolean isCachedFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    // Fixed switches that are checked at several points
    private static boolean isSeekBarUpdateEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isCacheCheckEnabled() {
        return false;
    }

}
