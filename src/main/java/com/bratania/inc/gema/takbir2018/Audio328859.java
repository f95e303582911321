/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. It drives a bound AudioService by sending it start intents, and mirrors the service's
 * state, position, title and error broadcasts back into the controls. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio328859_PlaylistManager, whose
 * broadcasts replace the local playlist and pass it to the service through syncServicePlaylist.
 * Shuffle and repeat modes live in shared preferences and are reread on each use. onStart binds
 * the service and registers the receivers and onStop undoes both, so the screen only follows
 * playback between those calls.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.bratania.inc.gema.takbir2018.Playlist.RepeatMode;
import com.bratania.inc.gema.takbir2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons itself, and serves as both the track-click and the
 * track-menu listener of AudioListAdapter, which refreshPlaylistView creates with this activity in
 * those roles.
 */
public class Audio328859 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
	private static boolean showControls = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable hands
	 * it this activity when asked.
	 */
	private static AndromoActivity.AndromoHelper parentHelper = new AndromoActivity.AndromoHelper();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private AudioCache audioCache;
	private AudioService audioService;
	
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called. onStart binds only when both are false and onStop clears both,
	 * which keeps one binding per start.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private Playlist playlist;
	/**
	 * -1 means no request is pending. The type is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and it is reused as the permission request code, so onRequestPermissionsResult can
	 * tell which sound to set from the code alone.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queuing another.
	 */
	private Toast toast = null;
	
	/**
	 * Stays -1 until onCreate asks AppInfo for the id.
	 */
	int appNameResId = -1;
	/**
	 * Both colors are replaced by applyThemeColors: the active color tints buttons and text, and
	 * the inactive color tints the shuffle and repeat indicators while their mode is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled keeps or removes the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;
    
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in instance state and compared with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo or the file and asset fetch
     * callback fill them, onPrepareDialog reads them, and they are saved and restored with the
     * instance state so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    private SeekBar seekBar;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheCleanupTask cacheCleanupTask;
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
	/**
	 * Handles AudioService broadcasts, and ignores every one of them unless the service currently
	 * holds this activity's playlist, so playback started from another playlist leaves these
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (! isPlaylistPlaying()) return;
			
			if ("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.STATE");
				// valueOf throws if the STATE extra is missing or is not a State name.
				AudioService.State newState = AudioService.State.valueOf(state);
				
				switch (newState)
				{
					// A track is starting: the title comes from the service, pause is shown if
					// this playlist is still the service's, any paused blinking stops with the
					// time left visible, and the time and bar go back to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
						
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					// Pausing swaps the buttons back and starts blinking the current time until
					// the next state change stops it.
					case Paused:
						updatePlayPauseButtons(false);
						
						if (blinkTimer != null) blinkTimer.start();
						
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// On stopping, the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
					default:
						break;
				}
				
				// Rows are redrawn for every state change so each row's play state matches the
				// service; recyclerView is set in onCreate and is taken to be present.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
			}
			else if ("com.bratania.inc.gema.takbir2018.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is in the same unit as getDuration, which updateSeekBar uses as the
				// bar's maximum, so it goes straight into setProgress.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.bratania.inc.gema.takbir2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.bratania.inc.gema.takbir2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no_track string. A non-empty one that arrives while
				// the service is stopped, with the title showing something other than no_track,
				// blanks the title instead, which matches what the Stopped state does.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& ! statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				
				setTrackTitle(text);
			}
			else if ("com.bratania.inc.gema.takbir2018.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to update here
			}
			else if ("com.bratania.inc.gema.takbir2018.broadcast.ERROR".equals(action))
			{
				// An error broadcast without a message leaves the title as it is.
				String error = intent.getStringExtra("com.bratania.inc.gema.takbir2018.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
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

	// Listens for the results of setting a ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (! "com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Set by cacheConnection. Cache actions in onContextItemSelected call this service directly
	 * when it is set, and otherwise send the same request to AudioCacheService as a start intent.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the running service. It is read once here and kept
			// until onDestroy clears it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			// First sync after binding: the bar range, position, times and buttons come from the
			// service right away.
			updateSeekBar();
			
			if (audioService.getState() == AudioService.State.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}
			
			// resync an existing playlist with the service, preferring the service's copy when they match
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// The service has nothing loaded, so it gets this playlist from its start, with
				// autoplay turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The service already holds an equal playlist, so its copy replaces the local
					// one and the adapter is pointed at it; from then on both share one current
					// index and player state.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// needsRefresh asks for playback from track 0 once a service is available; it is
				// cleared after one use.
				if (needsRefresh)
				{
					playTrackAt(0);
					needsRefresh = false;
				}
			}
			
			// The indicators are redrawn from the preference-backed modes now that the service can
			// also be asked.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCache = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			
			cacheServiceBound = true;
			
			// Each connection points the cache service at this activity's own cache data file.
			audioCacheService.switchCache("Audio328859_cache.dat");
		}
	};
	
	/**
	 * The item whose details are being fetched. It is non-null while progress dialog 3 is open,
	 * and it is saved in instance state so onCreate knows a fetch was under way.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because the metadata task's bad-uri callback may set it from the fetch task.
	 */
	volatile String lastBadHtml;
	/**
	 * When set, the resource arrays hold entries that the playlist manager must expand, so the
	 * playlist is loaded or expanded by that service instead of being built directly.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * A refresh progress request made before the options menu existed; onCreateOptionsMenu honors
	 * it once refreshMenuItem is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu. It is set whenever the playlist is expandable
	 * and survives recreation through instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	
	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the view. blinkVisible starts false, so the first tick hides the
				// time and sets the flag true, the second shows the time again, and so on.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so posted runnables run on the UI thread; showTrackInfo and the
	 * track info paths use it to defer dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text for one item. With a title, the non-empty album, artist and year are
	 * joined in that order inside brackets: title Intro, artist Band and year Y give Intro (Band,
	 * Y). URL items get their uri appended after a space. With no title the uri alone is used, and
	 * with neither the name is empty. The name is then formatted into the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String name = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				
				if (showAlbum || showArtist || showYear)
				{
					title += " (";
					
					if (showAlbum)
					{
						title += album;
						if (showArtist) title += ", " + artist;
						if (showYear) title += ", " + year;
					}
					else if (showArtist)
					{
						title += artist;
						if (showYear) title += ", " + year;
					}
					else if (showYear)
					{
						title += year;
					}
					
					title += ")";
				}
				
				name = title;
				if (item.isUrl())
				{
					if (name.length() > 0)
					{
						name += " ";
					}
					name += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				name = item.uri;
			}
		}
		
		return getString(R.string.listening_to, name);
	}
	
	/**
	 * Stores the request before anything else so that a dialog or a permission prompt can finish
	 * it later. From Android 10, or with storage permission granted, the sound is set at once and
	 * the request cleared. Otherwise the user is asked, with an explanation first when the
	 * platform suggests one.
	 */
	private void checkStoragePermissionAndSetRingtone(int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		
		// From Android 10 SetRingtoneService writes through the media store, which needs no storage
		// permission; Android 13 refuses that permission without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Permission has already been granted, or is not needed
			switch (type)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Cleared after the synchronous path so that a later permission or settings result
			// cannot set the same sound again.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestType equals type at this point, so the request
									// code is 1, 2 or 3, and onRequestPermissionsResult maps it
									// back to the sound type.
									ActivityCompat.requestPermissions(Audio328859.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								default:
									// Cancel on the explanation dialog drops the request, just as
									// dismissing the dialog does.
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// The registered callback gets the result of the request.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds. The outcome arrives later as a PlaylistManagerReceiver broadcast:
	 * PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.LOAD",
				null, this, Audio328859_PlaylistManager.class);
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", "Audio328859_playlist.json");
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
		startService(intent);
	}
	
	/**
	 * Finishes a stream info fetch. The task and pending item are cleared first, so a save of
	 * instance state no longer records a fetch. The dialog work is then posted to the handler,
	 * where the progress dialog is removed and dialog 2 opens with the given item.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingAudioItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					String shoutcast = "";
					
					// The empty info instance is recognised by identity. Only real stream info
					// adds the song title, two line separators below the item title, and the
					// listener and bitrate summary; a status of 0 counts as offline.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle += newLine + newLine + info.getSongTitle();
						}
						
						String onlineStatus = (info.status != 0
								? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						
						shoutcast = onlineStatus + newLine + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners,
								info.peakListeners) + newLine + getString(R.string.metadata_max_listeners,
								info.maxListeners) + newLine + getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so that onPrepareDialog hides those
					// sections for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the message if there is
	 * one. A null or empty message skips the toast, as the options menu calls do.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// When the service's list already has the local list's order, as it can right
				// after the local shuffle, it is left as is so both keep one order; a service list
				// with its own order is shuffled as well.
				boolean isDifferent = true;
				if (playlist != null)
				{
					isDifferent = ! servicePlaylist.hasSameOrder(playlist);
				}
				if (isDifferent) servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon and tints it with the active color, while SEQUENTIAL resets
	 * the icon and uses the inactive color. Any other value resets the icon, tints it inactive and
	 * returns early.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			int color = 0;
			
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF uses the plain repeat icon in the inactive color. ONE_TRACK swaps to the repeat-one icon
	 * and ALL_TRACKS uses the plain icon, and both end with the active color from the final SRC_IN
	 * filter.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			int color = 0;
			
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the mode on the service first, then on the local playlist, redraws the indicator and
	 * stores the mode under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Both buttons share one listener, so callers branch on which: BUTTON_POSITIVE carries on and
	 * any other value drops the request. Back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	/**
	 * A request to show playing is honored only when the service holds this playlist, so another
	 * screen's playback never flips these buttons. Exactly one of play and pause is visible when
	 * both exist, and missing views are looked up again on each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying)
		{
			isPlaying = isPlaylistPlaying();
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True for a non-null uri that differs from the last one reported bad. With lastBadHtml equal
	 * to uri A, A gives false, so the fetch is skipped, and B gives true.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && ! uri.equals(lastBadHtml);
	}
	
	/**
	 * The view is looked up lazily and cached. playTrackAt and onStop null the cache, and
	 * updateSeekBar treats a null cache as its cue to reload the title from the service.
	 */
	private void setTrackTitle(String message)
	{
		statusText = message;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}
	
	/**
	 * Stores the request, then offers the system write-settings page for this package. The page is
	 * started with request code 50, which onActivityResult watches for so it can resume the
	 * request once the user returns.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bratania.inc.gema.takbir2018"));
							startActivityForResult(intent, 50);
							
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0) return;
		
		if (this.toast == null)
		{
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null)
		{
			this.toast.setText(message);
			this.toast.show();
		}
	}
	
	/**
	 * -1 means no toolbar swatch, so the active color comes from the toolbar theme's primary text
	 * color. The inactive color falls back to the active one when there is no toolbar theme.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColor(this, themeId));
			}
		}
		else
		{
			this.activeColor = swatchColor;
		}
		
		// Without a toolbar theme the inactive color stays equal to the active one.
		this.inactiveColor = this.activeColor;
		
		// get inactive color
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), this.activeColor);
		}
		
		// Views are looked up fresh on each call because this runs from onCreate and again from
		// onToolbarSwatchReady. Shuffle and repeat start with the inactive tint, and their update
		// methods then tint them by mode.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(this.activeColor);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(this.activeColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for ringtones, that the device has a
	 * phone. When all pass, SetRingtoneService receives the item, the playlist's audio folder and
	 * the RingtoneManager type. Each failed check shows a long toast instead. The type must be one
	 * of the three RingtoneManager sound types, since getRingtoneTypeName throws for others when a
	 * failure toast is built.
	 */
	@SuppressWarnings("deprecation")
	private void setAsRingtone(int trackIndex, int type)
	{
		if (! "mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.get(trackIndex);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean canSet = true;
					// Same test as the menu builder: a ringtone is refused when hasTelephony() is
					// false, while notification and alarm sounds are not affected.
					if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						canSet = false;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					if (canSet)
					{
						Intent intent = new Intent(Audio328859.this, SetRingtoneService.class);
						intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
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
	}
	
	private void setTotalTimeText(String total)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(total);
		}
	}
	
	/**
	 * Sets the local current index and takes the item at that index from the adapter. Only when
	 * both the item and a service exist does it hand the service this playlist and start it with
	 * the play action and TRACK_INDEX.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio328859.this, audioService.getClass());
				intent.putExtra("com.bratania.inc.gema.takbir2018.extra.TRACK_INDEX", index);
				
				startService(intent);
				
				// Nulling the cached title view makes the next updateSeekBar pull the new title
				// from the service.
				trackTitleView = null;
				
				// Binding with the same intent covers a service that is not yet connected; once
				// bound, the controls are refreshed at once.
				if (! serviceBound)
				{
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}
	
	private void setCurrentTimeText(String current)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(current);
		}
	}
	

	/**
	 * Lowercases the fixed name and adds a suffix, which gives audio_event.
	 */
	private static String getAnalyticsEventName()
	{
		String name = "Audio";

		return name.toLowerCase() + "_event";
	}
	

	
	/**
	 * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If
	 * writing is now allowed and a request with both a type and an index is pending, it continues
	 * with the storage check; if writing is still not allowed, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Result from Settings.ACTION_MANAGE_WRITE_SETTINGS
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermissionAndSetRingtone(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Routes control clicks by view id. Play hands the service this playlist and asks for the
	 * playlist's current index, or 0 with no playlist; pause and stop only send their actions.
	 * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF. Play, pause and stop do nothing before the service connects.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		
		Intent intent = null;
		
		boolean doLogging = false;
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				intent =
						new Intent(audioService.getPlayAction(), null, Audio328859.this, audioService.getClass());
				
				int requestedTrackIndex = 0;
				
				if (playlist != null)
				{
					requestedTrackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.bratania.inc.gema.takbir2018.extra.TRACK_INDEX", requestedTrackIndex);
				intent.putExtra("com.bratania.inc.gema.takbir2018.extra.PLAYER_TYPE", 0);
				
				startService(intent);
				
				doLogging = true;
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent =
						new Intent(audioService.getPauseAction(), null, Audio328859.this, audioService.getClass());
				
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, Audio328859.this, audioService.getClass());
				
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next are the service's job;
			// isPlaylistPlaying is only true with audioService set, so audioService is non-null
			// below.
			if (isPlaylistPlaying())
			{
				intent = new Intent(audioService.getPreviousAction(), null, Audio328859.this, audioService.getClass());
				
				startService(intent);
			}
			else
			{
				// Otherwise only the local index moves and the rows are redrawn; nothing starts
				// playing.
				if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				intent = new Intent(audioService.getNextAction(), null, Audio328859.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			ShuffleMode mode = getShuffleMode();
			
			if (mode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode mode = getRepeatMode();
			
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
		
		if (doLogging)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * A context menu item's group picks the action and its id is the track position. Groups 1 to 3
	 * set a sound, going through the write-settings page first when that right is missing. Group 4
	 * shares, 6 opens track info, 11 and 12 download with and without autoplay, 19 deletes the
	 * cached file, 13 cancels a download, 18 resets the saved position, 16 and 17 pause and stop,
	 * and 14 and 15 play.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		// -1 is the id of an item not built by onCreateTrackContextMenu, so the framework handles it.
		if (id == -1) return super.onContextItemSelected(item);
		
		int group = item.getGroupId();
		
		Intent intent = null;
		
		// A disabled sound type still consumes the item without doing anything.
		if (group == 1)
		{
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSetRingtone(1, id);
				}
				else
				{
					requestWriteSettingsPermission(1, id);
				}
			}
			
		}
		else if (group == 2)
		{
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSetRingtone(2, id);
				}
				else
				{
					requestWriteSettingsPermission(2, id);
				}
			}
			
		}
		else if (group == 3)
		{
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSetRingtone(3, id);
				}
				else
				{
					requestWriteSettingsPermission(3, id);
				}
			}
			
		}
		else if (group == 6)
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.get(id);
				if (trackItem != null)
				{
					pendingAudioItem = trackItem;
					
					// Dialog 3 shows progress, and its onPrepareDialog case starts the fetch for
					// pendingAudioItem.
					showDialog(3);
				}
			}
		}
		else if (group == 11)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.get(id);
				
				// Downloads are only started for downloadable items that are not live streams.
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true);
					}
					else
					{
						intent =
								new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD", null,
										Audio328859.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.bratania.inc.gema.takbir2018.extra.AUTOPLAY", true);
						startService(intent);
					}
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			
		}
		else if (group == 12)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.get(id);
				
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, false);
					}
					else
					{
						intent =
								new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DOWNLOAD", null,
										Audio328859.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.bratania.inc.gema.takbir2018.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			
		}
		else if (group == 19)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.get(id);
				
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						intent =
								new Intent("com.bratania.inc.gema.takbir2018.AudioCache.action.DELETE", null,
										Audio328859.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bratania.inc.gema.takbir2018.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			
		}
		else if (group == 13)
		{
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.get(id);
				
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			
		}
		else if (group == 18)
		{
			boolean requestRefresh = false;
			
			if (audioService != null && playlist != null)
			{
				// For the track the service is on, playback seeks to 0 and the cached progress is
				// reset too. For any other track only the cached progress is reset, which needs
				// the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					audioService.seekTo(0);
					
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(id), 0);
					}
					
					requestRefresh = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(id), 0);
						requestRefresh = true;
					}
				}
				
				if (requestRefresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			
		}
		else if (group == 16)
		{
			if (audioService != null && playlist != null)
			{
				// Pause and stop act only on the service's current track of this playlist; for any
				// other track the item is consumed with no effect.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					intent =
							new Intent(audioService.getPauseAction(), null, Audio328859.this,
									audioService.getClass());
					startService(intent);
				}
			}
			
		}
		else if (group == 17)
		{
			if (audioService != null && playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					intent =
							new Intent(audioService.getStopAction(), null, Audio328859.this, audioService.getClass());
					startService(intent);
				}
			}
			
		}
		else if (group == 14
				|| group == 15)
		{
			// Play items return at once after starting the track.
			playTrackAt(id);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			return true;
		}
		else if (group == 4)
		{
			if (shareEnabled)
			{
				String listeningText = null;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(id);
					
					if (audioItem != null)
					{
						listeningText = buildListeningText(audioItem);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (listeningText != null)
				{
					// An empty listening text falls back to the app name in the same listening_to
					// format.
					if (listeningText.length() == 0)
					{
						String appName = AppInfo.getAppName(Audio328859.this, appNameResId);
						listeningText = getString(R.string.listening_to, appName);
					}
					
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningText);
					
					startActivity(intent);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Builds the screen. It inflates the music controls, wires the buttons to onClick, sets up the
	 * list, restores saved dialog and title state, and then gets a playlist: built from resources
	 * when nothing needs expanding, requested from the playlist manager otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio328859_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list has a fixed size and a vertical LinearLayoutManager; savePlaylistState and
		// refreshPlaylistView use this manager to store and restore the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// appNameResId holds the value from AppInfo.getAppNameResId and is passed back to
		// AppInfo.getAppName when sharing.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		boolean gettingTrackInfo;
		
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			
			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingAudioItem =
					savedInstanceState
							.getParcelable("GettingTrackInfo");
			
			// A saved pending item means a fetch was running, which counts as getting track info
			// for the playlist age limit below.
			if (pendingAudioItem != null)
			{
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		needsRefresh = false;
		
		// When the manager is idle, this activity decides how to get its playlist; when the
		// manager is loading or expanding, its broadcasts deliver the result instead.
		if (! Audio328859_PlaylistManager.isLoadingOrExpanding(Audio328859.this))
		{
			playlistExpandable = Playlist.isExpandable(Audio328859.this,
					R.array.Audio328859_track_types, R.array.Audio328859_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
			}
			
			if (! playlistExpandable)
			{
				// all items are defined in the resource arrays, so build the playlist from them directly
				
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.audioFolder = "Audio328859/playlist_809387_633959_328859";
				
				Playlist.PlaylistBuilder trackBuilder = builder
						.addTracks(this, R.array.Audio328859_track_files,
								R.array.Audio328859_track_titles,
								R.array.Audio328859_track_descriptions,
								R.array.Audio328859_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerName = this.getClass().getName();
				playlist = trackBuilder.build();
				
				refreshPlaylistView();
			}
			else
			{
				// the playlist has to be loaded by the playlist manager
				long maxAgeMillisecs = (! showingTrackInfo && ! gettingTrackInfo) ? 1000 * 60 * 60 * 24 : 0;
				// The age limit is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, unless track info
				// is showing or being fetched, in which case 0 is passed.
				loadPlaylist(maxAgeMillisecs);
			}
		}
		else
		{
			// After recreation, playlistExpandable and needRefreshAction are already restored from
			// the bundle, so they are only computed on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(Audio328859.this,
						R.array.Audio328859_track_types, R.array.Audio328859_track_files);
				
				if (playlistExpandable)
				{
					needRefreshAction = true;
				}
			}
			
			// An expansion already under way shows the refresh progress, or marks it to start once
			// the options menu exists.
			if (Audio328859_PlaylistManager.isExpanding(Audio328859.this))
			{
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 means there is no toolbar swatch yet, so theme colors are used until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}
	
	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while that info
	 * is fetched. The info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Audio328859.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio328859.this.showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// When a fetch is running, cancelling the progress dialog cancels it and
						// drops the pending item, so the fetch is not restarted after recreation.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							Audio328859.this.removeDialog(3);
						}
					}
				});
				
				return gettingInfoDialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * refreshMenuItem is kept only when the refresh action is wanted, and a progress request made
	 * before this point starts now. The extra arguments go to the parent class's own menu
	 * handling.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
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
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info fetch and drops the service reference, so later callbacks see no
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		
		audioService = null;
	}
	
	/**
	 * Shuffle choices also pass to the parent handler. Repeat choices need a playlist; without one
	 * they go to the parent handler unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, Audio328859.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				break;
			}
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				break;
			
			case R.id.share:
			{
				String listeningText = "";
				
				// With a track loaded, the share text comes from the service: its now-playing text
				// unless that is the no_track string, plus the track's uri for URL items.
				// Otherwise the local current item is used, and an empty result falls back to the
				// app name.
				if (audioService != null && audioService.hasTrack())
				{
					String artistTrackName = audioService.getNowPlayingText();
					
					if (artistTrackName != null && artistTrackName.length() > 0)
					{
						if (! artistTrackName.equals(getString(R.string.no_track)))
						{
							listeningText = getString(R.string.listening_to, artistTrackName);
						}
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isUrl()) {
							if (listeningText.length() > 0)
							{
								listeningText += " "; // if title was added, separate it from the URL
							}
							listeningText += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					
					listeningText = buildListeningText(audioItem);
				}
				
				if (listeningText.length() == 0)
				{
					String appName = AppInfo.getAppName(Audio328859.this, appNameResId);
					listeningText = getString(R.string.listening_to, appName);
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				
				startActivity(intent);
				
				break;
			}
			
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					break;
				}
				return super.onOptionsItemSelected(item);
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					break;
				}
				return super.onOptionsItemSelected(item);
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					break;
				}
				return super.onOptionsItemSelected(item);
			
			default:
				// ignore this menu item and let the framework handle it
				
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Saves the list scroll position, player state and current track each time the screen leaves
	 * the front.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
				// There is nothing to fill when the dialog is not meant to be showing or its view
				// was never built.
				if (! showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String title = trackInfoTitle;
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.track_has_no_title);
					}
					
					titleTextView.setText(title);
				}
				
				// Each section's heading, divider line and text are hidden together when its value
				// is null or empty, and shown together otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is restored after layout, hence the post;
							// trackInfoScrollY comes from saved state, or is 0 for new info.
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
				
				break;
			
			case 3:
				// With nothing to fetch, the progress dialog is removed in a posted runnable that
				// runs after this method returns.
				if (pendingAudioItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					return;
				}
				
				final AudioItem audioItem = pendingAudioItem;
				
				// A fetch that fails closes the progress dialog and says so.
				Runnable trackInfoFailed = new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Audio328859.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				};
				
				// Live streams fetch stream metadata by uri, local assets open a descriptor under
				// the playlist's audio folder, and anything else is read as a file by uri. Each
				// task's success callback ends in dialog 2, and a failure runs trackInfoFailed.
				if (audioItem.type.isLiveStream())
				{
					// The metadata fetch is skipped when this uri equals the last value reported
					// as bad to onTrackInfo(info, badUri), and the dialog opens with no stream details.
					if (isNewBadHtml(audioItem.uri))
					{
						pendingAudioItem = audioItem;
						
						MetadataTrackInfoTask task =
								new MetadataTrackInfoTask(new TrackInfoTaskCallback()
						{
							@Override
							public void onTrackInfo(ShoutcastInfo info)
							{
								showTrackInfo(audioItem, info);
							}
							
							@Override
							public void onTrackInfo(ShoutcastInfo info, String badUri)
							{
								lastBadHtml = badUri;
							}
						}, trackInfoFailed);
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingAudioItem = audioItem;
					
					TrackInfoTaskCallback listener = new TrackInfoTaskCallback()
					{
						@Override
						public void onTrackInfo(String title, String album, String artist, String year)
						{
							trackInfoTask = null;
							pendingAudioItem = null;
							
							removeDialog(3);
							
							trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					
					if (audioItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener, trackInfoFailed);
						trackInfoTask = task;
						try
						{
							String assetFileToUse = audioItem.uri;
							String audioFolder = playlist.audioFolder;
							if (audioFolder != null && ! "".equals(audioFolder))
							{
								// With a folder of Audio328859/playlist_809387_633959_328859 and a
								// uri of track.mp3, this gives that folder followed by /track.mp3;
								// a null or empty folder leaves the uri as is.
								assetFileToUse = audioFolder + "/" + assetFileToUse;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileToUse)});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still opens dialog 2, with the item's
							// own title and description.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingAudioItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						FileTrackInfoTask task = new FileTrackInfoTask(listener, trackInfoFailed);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
				
				break;
		}
	}
	
	/**
	 * Each time the menu is shown, checks the submenu entry that matches the stored shuffle and
	 * repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem mode = null;
				
				ShuffleMode specificMode = getShuffleMode();
				if (specificMode == ShuffleMode.SEQUENTIAL)
				{
					mode = submenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					mode = submenu.findItem(R.id.shuffle_mode_on);
				}
				
				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem mode = null;
				
				RepeatMode specificMode = getRepeatMode();
				switch (specificMode)
				{
					case ONE_TRACK:
						mode = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						mode = submenu.findItem(R.id.repeat_mode_all);
						break;
					case OFF:
					default:
						mode = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				
				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1, 2 and 3 are the sound types used in checkStoragePermissionAndSetRingtone. A
	 * grant sets the pending track, while a denial or an empty result does nothing. The pending
	 * request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only expandable playlists are refreshed on return. The manager's status decides: EXPANDED
	 * runs a new expansion, SAVED reloads with the one-day limit, and other states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (! playlistExpandable) return;
		
		AdHelper.refresh();
		
		PlaylistStatus status = Audio328859_PlaylistManager.readStatus(Audio328859.this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(1000 * 60 * 60 * 24);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the dialog and title state that onCreate reads back. The info dialog's scroll offset
	 * is captured only while it is showing; otherwise no offset is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (this.pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService with its START action unless a binding is in place or requested, then
	 * registers receivers for playback, ringtone and playlist manager broadcasts. Each receiver is
	 * created only when its field is null and onStop nulls them, so each start registers one of
	 * each.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.bratania.inc.gema.takbir2018.audio.action.START", null, Audio328859.this, AudioService.class);
            intent.putExtra("com.bratania.inc.gema.takbir2018.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.bratania.inc.gema.takbir2018.broadcast.STATE_CHANGED");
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.bratania.inc.gema.takbir2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bratania.inc.gema.takbir2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is written out on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && ! Audio328859_PlaylistManager.isSavingOrExpanding(Audio328859.this))
		{
			savePlaylist();
		}
		
		if (this.cacheCleanupTask != null)
		{
			this.cacheCleanupTask.cancel(true);
			this.cacheCleanupTask = null;
		}
		
		// unbind from the service
		if (serviceBound || bindRequested)
		{
			// A binding still waiting for its connection is unbound too, and both flags are reset
			// so onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}
	
	private int toolbarColor;
	
	/**
	 * A background color of -1 means no swatch and leaves the controls' background untouched; the
	 * foreground color goes to applyThemeColors, where -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(fgColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Stores the first fully visible row under listIndex, plus the playlist's player state and
	 * current index, in this activity's private preferences, where refreshPlaylistView reads
	 * listIndex back.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null) return;
		
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		// When no row is completely visible, NO_POSITION is stored as 0, the top of the list.
		if (firstVisibleItem == RecyclerView.NO_POSITION)
		{
			firstVisibleItem = 0;
		}
		
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null)
				{
					editor.putString("playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True when the service holds this activity's playlist, whether that playlist is playing,
	 * paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		if (audioService == null || playlist == null) return false;
		
		return playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * One preference file holds both REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.bratania.inc.gema.takbir2018.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			// valueOf throws on a name that is not a RepeatMode and never returns null, so the
			// fallbacks below run only when getPrefs gives null.
			mode = RepeatMode.valueOf(modeName);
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
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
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
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Reconciles cache records with the playlist on a background thread. For each item with a
	 * cache record, it clears the downloaded flag when caching is off or the file is gone, starts
	 * a download for QUEUED items when auto-download is on, and resets PLAYING or STREAMING
	 * records to STOPPED unless the item is the service's current track. The current track of this
	 * playlist gets PLAYING, STREAMING or PAUSED from the service. The result says whether
	 * anything changed.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio328859 activity;
		
		@Override
		protected void onCancelled()
		{
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean isChanged = false;
			
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				return isChanged;
			}
			
			int i = 0;
			
			boolean cacheEnabled = DownloadPrefs.isCacheEnabled();
			boolean autoDownload = DownloadPrefs.isAutoDownloadEnabled();
			
			if (activity.audioService != null)
			{
				boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				
				// When another playlist is playing, isPlaylistPlaying is false, and that alone
				// marks every PLAYING or STREAMING record for reset and skips the status update
				// for the current track.
				AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				boolean isThis = false;
				
				int count = activity.playlist.size();
				for (i = 0; i < count; i++)
				{
					// Cancellation is checked before each item, so a cancelled task stops part way
					// and returns what it changed so far.
					if (isCancelled()) break;
					
					AudioItem item = activity.playlist.get(i);
					if (item != null)
					{
						String URI = item.uri;
						isThis = item.isSameAs(currentItem);
						
						if (activity.audioCacheService.hasItem(URI))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(URI);
							
							if (cacheItem.downloaded)
							{
								boolean exists = (cacheEnabled
										&& activity.audioCacheService != null
										&& URI != null && URI.length() > 0
										&& new File(activity.audioCacheService.getFilePath(URI)).exists());
								if (! exists)
								{
									activity.audioCacheService.setDownloaded(URI, false);
									
									isChanged = true;
								}
							}
							
							CacheItem.Status status = cacheItem.status;
							
							if (autoDownload && status == CacheItem.Status.QUEUED)
							{
								if (item.isDownloadable() && ! item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri, false, false);
								}
							}
							else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
							{
								if (! isPlaylistPlaying || ! isThis)
								{
									activity.audioCacheService.setStatus(URI, CacheItem.Status.STOPPED);
									
									isChanged = true;
								}
							}
						}
						
						if (isPlaylistPlaying && isThis)
						{
							if (activity.audioService.isPlaying())
							{
								CacheItem.Status status = CacheItem.Status.PLAYING;
								if (activity.audioService.isStreaming())
								{
									status = CacheItem.Status.STREAMING;
								}
								
								activity.audioCacheService.setStatus(URI, status);
								
								isChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								CacheItem.Status status = CacheItem.Status.PAUSED;
								
								activity.audioCacheService.setStatus(URI, status);
								
								isChanged = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a service, only the downloaded flags are checked.
				boolean exists = false;
				
				int count = activity.playlist.size();
				for (i = 0; i < count; i++)
				{
					if (isCancelled()) break;
					
					AudioItem item = activity.playlist.get(i);
					if (item != null)
					{
						String URI = item.uri;
						
						if (activity.audioCacheService.hasItem(URI))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(URI);
							
							if (cacheItem.downloaded)
							{
								exists = (cacheEnabled
										&& activity.audioCacheService != null
										&& URI != null && URI.length() > 0
										&& new File(activity.audioCacheService.getFilePath(URI)).exists());
								if (! exists)
								{
									activity.audioCacheService.setDownloaded(URI, false);
									
									isChanged = true;
								}
							}
						}
					}
				}
			}
			
			return isChanged;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task leaves the list alone; any change redraws every row.
			if (isCancelled()) return;
			
			if (result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Looks the bar up again on each call because onStop nulls it. The bar is enabled only while
	 * the service holds this playlist. It then takes the track duration as its maximum, the
	 * current position or 0 when that is -1, and matching time labels. The listener is set afresh
	 * on each call, and the play and pause buttons follow the service.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// A null title view cache, set by playTrackAt and onStop, is the signal to
					// reload the title from the service.
					if (trackTitleView == null)
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					String currentTime;
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					
					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}
					else
					{
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);
					
					// If the service is playing, kick off the update thread, this thread will
					// continue to reschedule itself.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Add a listener to the seek bar, so when the user changes it we can adjust where
				// we are in the playback of the file
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// This is triggered when the user stops touching the seek bar.
						// We're going to do nothing.
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Triggered when the user starts touching the seek bar.
						// We will do nothing.
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// This is triggered when the user changes the position of the seek bar.
						// We are going to pass this infomation along to the audio service, and ask
						// it to update the current media location to match.
						if (fromUser && audioService != null)
						{
							// A drag seeks the service only when it holds this playlist, but the
							// time label follows the thumb either way.
							if (isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// disable the seekbar if the service is not playing
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Updates the bar and the time label once, then posts itself again after 1000 ms while the
	 * service is playing; once playback stops, the chain ends until updateSeekBar starts it again.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			
			if (seekBar != null)
			{
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					// An unknown position of -1 still goes to the bar, while the label shows 0:00.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				
				// if the audio is still playing, do another update in a second time.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};
	
	// hands a newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;
		
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			Playlist.prepare();
			
			// If the service's list differs from the local one but is the same playlist, the
			// service's current track is carried over; a different playlist leaves the service
			// untouched. The old index is kept when it still points at the service's current item.
			// Otherwise the item is searched in the new list, then its uri: with the service on
			// item X, the old index 2 now holding something else, and X at index 4 in the new
			// list, the result is index 4.
			if (! oldPlaylist.isEqualTo(playlist))
			{
				if (! oldPlaylist.isSameAs(newPlaylist)) return;
				
				int newIndex = oldPlaylist.getCurrentIndex();
				if (newIndex == -1 || ! AudioItem.areSame(oldPlaylist.get(newIndex), audioService.getCurrentItem()))
				{
					AudioItem oldItem = audioService.getCurrentItem();
					if (oldItem != null)
					{
						newIndex = newPlaylist.indexOf(oldItem);
						if (newIndex == -1)
						{
							newIndex = newPlaylist.indexOf(oldItem.uri);
						}
					}
					else
					{
						newIndex = -1;
					}
				}
				
				if (newPlaylist.isValidIndex(newIndex))
				{
					newPlaylist.setCurrentIndex(newIndex);
				}
			}
			// The new list takes the service's player state, so the rows show the right playback
			// state.
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
	
	/**
	 * Handles playlist manager results. LOADED and EXPANDED both install the manager's playlist
	 * with the stored modes, sync it to the service, and redraw the list and indicators. LOADED
	 * also saves the list back and restarts the paused blink, while EXPANDED hides the refresh
	 * progress. NOT_LOADED starts an expansion, and of the errors only an expansion error hides
	 * the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the local playlist is replaced: the service gets the new list
				// directly only when it exists and holds either no playlist or one that is the
				// same as the old local one.
				boolean needSync = true;
				if (audioService != null)
				{
					if (audioService.getPlaylist() != null
							&& ! audioService.getPlaylist().isSameAs(playlist))
					{
						needSync = false;
					}
				}
				else
				{
					needSync = false;
				}
				
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio328859_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					savePlaylist();
					
					// Hands the new list to the service directly when the service was on this
					// screen's previous playlist or had none.
					if (needSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateSeekBar();
					
					if (audioService != null)
					{
						if (isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
						{
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}
			else if ("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needSync = true;
				if (audioService != null)
				{
					if (audioService.getPlaylist() != null
							&& ! audioService.getPlaylist().isSameAs(playlist))
					{
						needSync = false;
					}
				}
				else
				{
					needSync = false;
				}
				
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio328859_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (needSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				hideRefreshProgress();
			}
			else if ("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status is not a PlaylistStatus name.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Creates the adapter on first use, with this activity as context and as both listeners, or
	 * points the existing one at the current playlist. It then scrolls to the row saved by
	 * savePlaylistState. With needsRefresh set, playback from track 0 starts when the service is
	 * stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio328859));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// restore the last item in the list they were viewing
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (needsRefresh && playlist != null && audioService != null)
		{
			boolean isThePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isThePlaylist))
			{
				playTrackAt(0);
			}
			needsRefresh = false;
		}
	}
	
	/**
	 * Before Android 6.0, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without a
	 * cellular radio, returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Accepts only the three RingtoneManager sound types and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		int name;
		
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				name = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				name = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(name);
	}
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise it remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh view if one is present, and always drops any remembered request.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent is sent,
	 * so the service works on the list that is current at this call.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.SAVE",
				null, Audio328859.this, Audio328859_PlaylistManager.class);
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME",
				"Audio328859_playlist.json");
		Audio328859_PlaylistManager.setPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Starts a fresh expansion. An empty playlist carrying the folder, modes and owner is placed
	 * with the manager, and the resource array ids tell the manager where the entries are. The
	 * manager saves the result to the JSON file and reports PLAYLIST_EXPANDED; the refresh
	 * progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio328859_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.audioFolder = "Audio328859/playlist_809387_633959_328859";
		
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = this.getClass().getName();
		
		Audio328859_PlaylistManager.setPlaylist(builder.build());
		
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio328859_track_files);
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio328859_track_titles);
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio328859_track_descriptions);
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio328859_track_types);
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME", "Audio328859_playlist.json");
		intent.putExtra("com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshProgress();
	}
	
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrackAt(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds a track's context menu with the action as the group and the track position as the id,
	 * the pair that onContextItemSelected reads back. The info entry is added only when an item
	 * exists at that position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		
		if (! playlist.isValidIndex(position)) return;
		
		AudioItem audioItem = playlist.get(position);
		
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6,
					position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is only offered when hasTelephony() is true. setAsRingtone refuses
		// TYPE_RINGTONE under the opposite condition, so the two checks must stay aligned.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1,
					position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	

	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio328859_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Parent screen class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
