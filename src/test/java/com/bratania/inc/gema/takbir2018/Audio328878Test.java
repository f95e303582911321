package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Audio328878 screen with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio328878Test
{
	private Application app;
	private AudioService service;
	private ActivityController<Audio328878> controller;
	private Audio328878 screen;
	
	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= 3; i++)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(
					"Audio328878/playlist_809387_633959_328878/track" + i + ".mp3")), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		open();
	}
	
	private void open()
	{
		controller = Robolectric.buildActivity(Audio328878.class).setup();
		screen = controller.get();
		shadowMainLooper().idle();
	}
	
	/** Hands the commands the screen started to the service, as the system would. */
	private void run()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
			{
				service.onStartCommand(intent, 0, 1);
			}
		}
		shadowMainLooper().idle();
	}
	
	private void click(int id)
	{
		screen.findViewById(id).performClick();
		run();
	}
	
	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}
	
	private String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}
	
	private void assertPlaying(AudioService.State state, int index)
	{
		assertEquals(state, service.getState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals("Tahlil " + (index + 1) + " (placeholder)", text(R.id.track_title));
	}
	
	@Test
	public void listsTracksAndTheControlsDrivePlayback()
	{
		assertEquals("Tahlil", screen.getSupportActionBar().getTitle().toString());
		RecyclerView list = list();
		assertEquals(3, list.getChildCount());
		assertEquals("Tahlil 2 (placeholder)", ((TextView)list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		
		list.getChildAt(1).performClick();
		run();
		assertPlaying(AudioService.State.Playing, 1);
		
		click(R.id.pause);
		assertPlaying(AudioService.State.Paused, 1);
		click(R.id.play);
		assertPlaying(AudioService.State.Playing, 1);
		click(R.id.next);
		assertPlaying(AudioService.State.Playing, 2);
		click(R.id.prev);
		click(R.id.prev);
		assertPlaying(AudioService.State.Playing, 0);
		
		shadowOf(screen).clickMenuItem(R.id.stop);
		run();
		assertEquals(AudioService.State.Stopped, service.getState());
	}
	
	@Test
	public void modesCycleAndAreKeptForTheNextVisit()
	{
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		controller.pause().stop().destroy();
		
		// The next visit finds a new service, so its modes come from the screen alone.
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}
	
	@Test
	public void seekBarSeeksAndShareAndUpLeave()
	{
		list().getChildAt(2).performClick();
		run();
		click(R.id.pause);
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		shadowMainLooper().idle();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));
		
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tahlil 3 (placeholder)", share.getStringExtra(Intent.EXTRA_TEXT));
		
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
	
	@Test
	public void dashboardItemOpensTheScreen()
	{
		Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
		RecyclerView grid = (RecyclerView)dashboard.findViewById(R.id.recycler);
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		grid.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertEquals(Audio328878.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
