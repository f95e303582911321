/*
 * Runs playlist load, expand, save and cancel requests on a background worker, one queued intent
 * at a time, and reports each outcome as a broadcast. Progress is kept in two places: the volatile
 * status field, which broadcasts copy into EXTRA_STATUS, and private shared preferences, which the
 * static status helpers read for other components. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, while expand and save read it, so a playlist must be
 * loaded or set before either runs. Cancel requests are caught in onStartCommand before they are
 * queued, and they set flags that the worker checks between steps.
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

public class Audio328859_PlaylistManager extends IntentService {
	public static final String PREFS_NAME = "com.example.gema.takbir2018.Audio328859.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.broadcast.ERROR";
	/**
	 * ACTION_LOAD: input = FILENAME; MAX_AGE_MILLISECS [opt]; broadcasts either
	 * BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED
	 */
	public static final String ACTION_LOAD =
		"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.LOAD";
	/**
	 * ACTION_SAVE: input = currentPlaylist; FILENAME; broadcasts
	 * BROADCAST_PLAYLIST_SAVED
	 */
	public static final String ACTION_SAVE =
		"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.SAVE";
	/**
	 * ACTION_EXPAND: input = currentPlaylist; FILES_RES_ID, TITLES_RES_ID,
	 * DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID; SAVE_AFTER_EXPANDING [opt];
	 * FILENAME [only if SAVE_AFTER_EXPANDING is true]; broadcasts
	 * BROADCAST_PLAYLIST_EXPANDED
	 */
	public static final String ACTION_EXPAND =
		"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
			"com.bratania.inc.gema.takbir2018.Audio328859.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME =
		"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.bratania.inc.gema.takbir2018.PlaylistManager.extra.STATUS";

	/**
	 * Shared by every intent and by setPlaylist/getPlaylist callers. It is null until a load
	 * succeeds or a playlist is set, and expand reports ERROR_EXPANDING while it is null.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile. The loader is replaced for both loading and saving, so it holds whichever
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored value is the enum
	 * name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public Audio328859_PlaylistManager() {
		super("Audio328859_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled and a running or pending expansion is cancelled. The
		// loader is not touched while status is SAVING, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				p = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel can arrive through onStartCommand while
				// loadPlaylist runs. A cancelled request reports CANCELLED_LOADING even when a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					bi.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bi);
					return;
				}
				// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, also when the loader reported an error without throwing.
				Intent bi = new Intent();
				bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_STATUS, status.name());
				bi.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bi);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// All four ids must name string-array resources; an absent extra gives 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The flag is forced false only for an empty filename. A missing (null) filename
				// with the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist p = null;

				// Read once into a local so the whole expansion works on one playlist even if
				// setPlaylist replaces the static field meanwhile.
				Playlist current = currentPlaylist;
				String id = null;

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				id = current.id;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander starts from the current id and title plus these copied
							// fields, and build returns a new playlist that later replaces
							// currentPlaylist.
							expander.description = current.description;
							expander.annotation = current.annotation;
							expander.creator = current.creator;
							expander.info = current.info;
							p = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand or onDestroy can land during addTracks; it takes
				// priority over a playlist that was already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
					sendBroadcast(bi);
					// The EXPANDED broadcast goes out before saving, so receivers get it first and
					// then either a SAVED or an ERROR broadcast.
					if (saveAfterExpanding)
						savePlaylist(p, filename);
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

	/**
	 * Stores the field first because broadcastError and the NOT_LOADED broadcast read this.status.
	 * commit writes synchronously, so the preference is updated before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREFS_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Carries the status set just before it, so callers must call setStatus first. The filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bi.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			bi.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(bi);
	}

	/**
	 * Returns null on cancel, loader error, stale data, missing file or IOException. Each case
	 * except cancel leaves its own status, and a cancel leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				boolean loadingCancelled = loader.isCancelled();
				boolean loadingError = loader.hasError();
				if (loadingError)
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loadingCancelled || loadingError)
					return null;
				long age = timestamp - loader.timestamp;
				// With the default maxAge of 86,400,000 ms, a file saved 36 hours earlier gives an
				// age of 129,600,000 and is STALE. A maxAge of 0 or less skips the check. A
				// negative age, meaning a stored timestamp later than now, also counts as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Every failure, including a null playlist, an empty filename or an IOException, falls through
	 * to ERROR_SAVING and an error broadcast. Success returns early after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bi = new Intent();
				bi.setAction(BROADCAST_PLAYLIST_SAVED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bi);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
