package com.bratania.inc.gema.takbir2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.bratania.inc.gema.takbir2018.Playlist.RepeatMode;
import com.bratania.inc.gema.takbir2018.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the Playlist a screen hands it with one MediaPlayer. The screens bind it to read its
 * state and start it with the play, pause, stop, previous and next actions; each change is
 * broadcast to them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum State { Preparing, Playing, Paused, Stopped }
	
	private static final String PREFIX = "com.bratania.inc.gema.takbir2018.";
	
	/**
	 * Where the next track that is loaded starts, in ms. The screens set 0 before each command.
	 */
	public int startPosition;
	
	private Playlist playlist;
	private State state = State.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private Playlist currentPlaylist;
	private boolean autoPlay;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int playerType;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (action == null) return START_NOT_STICKY;
		
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		
		if (action.equals(getPlayAction()))
		{
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		}
		else if (action.equals(getPauseAction()))
		{
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}
		else if (action.equals(getStopAction()))
		{
			stop();
		}
		else if (playlist != null && playlist.size() > 0)
		{
			if (action.equals(getPreviousAction()))
			{
				playlist.previous();
				load(playlist.getCurrentIndex());
			}
			else if (action.equals(getNextAction()))
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				load(playlist.getCurrentIndex());
			}
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}
	
	/**
	 * A paused track resumes and a playing one goes on; any other index is loaded from
	 * startPosition. An index outside the playlist means its current track, or the first.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0) return;
		
		if (! playlist.isValidIndex(index))
		{
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		
		// Tracks of other screens may share a file name, so the playlist must match as well.
		if (state != State.Stopped && playlist.isSameAs(currentPlaylist) && currentItem.isSameAs(playlist.get(index)))
		{
			if (state == State.Paused)
			{
				player.start();
				setState(State.Playing);
			}
			return;
		}
		
		load(index);
	}
	
	private void load(int index)
	{
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.get(index);
		currentPlaylist = playlist;
		
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		
		try
		{
			if (currentItem.isAsset())
			{
				// Folder "a" and uri "b.mp3" give the asset "a/b.mp3".
				String path = currentItem.uri;
				if (playlist.audioFolder != null && playlist.audioFolder.length() > 0)
				{
					path = playlist.audioFolder + "/" + path;
				}
				
				AssetFileDescriptor fd = getAssets().openFd(path);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					player.setDataSource(fd);
				}
				else
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				fd.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			fail();
			return;
		}
		
		setState(State.Preparing);
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		send(intent);
		
		player.prepareAsync();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (startPosition > 0) mp.seekTo(startPosition);
		
		mp.start();
		setState(State.Playing);
	}
	
	/**
	 * ONE_TRACK plays the track again; otherwise the next one of the play order follows, and after
	 * the last the round starts over (shuffled anew) for ALL_TRACKS or stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (getRepeatMode() != RepeatMode.ONE_TRACK)
		{
			if (playlist.isLastOfRound())
			{
				if (getRepeatMode() != RepeatMode.ALL_TRACKS)
				{
					stop();
					return;
				}
				
				if (getShuffleMode() == ShuffleMode.SHUFFLE) playlist.shuffle();
				// No current track: next() goes to the first of the play order.
				playlist.setCurrentIndex(-1);
			}
			playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		
		startPosition = 0;
		load(playlist.getCurrentIndex());
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
		send(intent);
	}
	
	private void fail()
	{
		String text = getNowPlayingText();
		stop();
		
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, text));
		send(intent);
	}
	
	private void stop()
	{
		release();
		setState(State.Stopped);
		stopSelf();
	}
	
	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	
	private void setState(State newState)
	{
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		send(intent);
	}
	
	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	public State getState()
	{
		return state;
	}
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	/**
	 * The playlist is shared by reference with the screen that hands it over.
	 */
	public void setPlaylist(Playlist p)
	{
		// A playlist that is let go is no longer played.
		if (playlist != null && playlist != p) playlist.playerState = State.Stopped;
		playlist = p;
		if (p == null) return;
		
		p.playerState = state;
		if (autoPlay && state == State.Stopped && p.isValidIndex(p.getCurrentIndex()))
		{
			load(p.getCurrentIndex());
		}
	}
	
	/**
	 * True lets a playlist handed over while stopped start its current track by itself.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}
	
	public String getPlayAction()
	{
		return PREFIX + "audio.action.PLAY";
	}
	
	public String getPauseAction()
	{
		return PREFIX + "audio.action.PAUSE";
	}
	
	public String getStopAction()
	{
		return PREFIX + "audio.action.STOP";
	}
	
	public String getPreviousAction()
	{
		return PREFIX + "audio.action.PREVIOUS";
	}
	
	public String getNextAction()
	{
		return PREFIX + "audio.action.NEXT";
	}
	
	public void setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}
	
	public RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}
	
	public ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}
	
	/**
	 * Seeks the loaded track; while it is still preparing, it will start there.
	 */
	public void seekTo(int ms)
	{
		if (state == State.Playing || state == State.Paused)
		{
			player.seekTo(ms);
		}
		else if (state == State.Preparing)
		{
			startPosition = ms;
		}
	}
	
	public boolean hasTrack()
	{
		return player != null;
	}
	
	/**
	 * The title (or the uri of an untitled track) with album, artist and year in parentheses;
	 * empty before the first track. A stopped player keeps its last text.
	 */
	public String getNowPlayingText()
	{
		if (currentItem == null) return "";
		
		String text = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
		String details = "";
		for (String part : new String[] { currentItem.album, currentItem.artist, currentItem.year })
		{
			if (part != null && part.length() > 0)
			{
				details += (details.length() > 0 ? ", " : "") + part;
			}
		}
		
		return (details.length() > 0) ? text + " (" + details + ")" : text;
	}
	
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}
	
	public int getDuration()
	{
		return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
	}
	
	public int getCurrentPosition()
	{
		return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
	}
	
	public boolean isPlaying()
	{
		return state == State.Playing;
	}
	
	public boolean isPaused()
	{
		return state == State.Paused;
	}
	
	public boolean isStopped()
	{
		return state == State.Stopped;
	}
	
	/**
	 * The track comes over the network rather than from the app's assets or a file.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isUrl();
	}
}
