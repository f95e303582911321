package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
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

import java.io.IOException;
import java.time.Duration;

/** The first audio screen with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio328859Test
{
	private Application app;
	private AudioService service;
	private ActivityController<Audio328859> controller;
	private Audio328859 screen;
	
	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= 3; i++)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(
					"Audio328859/playlist_809387_633959_328859/track" + i + ".mp3")), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		open(new Intent(app, Audio328859.class));
	}
	
	private void open(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio328859.class, intent).setup();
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
	
	private static void layOut(View view)
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}
	
	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		layOut(list);
		return list;
	}
	
	private String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}
	
	private boolean bold(int row)
	{
		Typeface typeface = ((TextView)list().getChildAt(row).findViewById(R.id.row_title)).getTypeface();
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}
	
	private void assertPlaying(AudioService.State state, int index)
	{
		assertEquals(state, service.getState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals("Takbir " + (index + 1) + " (placeholder)", text(R.id.track_title));
	}
	
	@Test
	public void tapPlaysAndTheControlsDrivePlayback()
	{
		list().getChildAt(1).performClick();
		run();
		assertPlaying(AudioService.State.Playing, 1);
		assertTrue(bold(1));
		assertFalse(bold(0));
		
		click(R.id.pause);
		assertPlaying(AudioService.State.Paused, 1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertPlaying(AudioService.State.Playing, 1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertPlaying(AudioService.State.Playing, 2);
		click(R.id.prev);
		click(R.id.prev);
		assertPlaying(AudioService.State.Playing, 0);
		
		shadowOf(screen).clickMenuItem(R.id.stop);
		run();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
	}
	
	@Test
	public void modesCycleAreKeptAndRuleTheTrackEnd()
	{
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		controller.pause().stop().destroy();
		
		open(new Intent(app, Audio328859.class));
		list().getChildAt(2).performClick();
		run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		AudioItem item = service.getCurrentItem();
		shadowMainLooper().idleFor(Duration.ofMillis(3100));
		assertEquals(item, service.getCurrentItem());
		assertEquals(AudioService.State.Playing, service.getState());
		
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		shadowMainLooper().idleFor(Duration.ofMillis(3100));
		assertEquals(AudioService.State.Stopped, service.getState());
	}
	
	@Test
	public void seekBarSeeksAndShareSendsTheNowPlayingText()
	{
		list().getChildAt(0).performClick();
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
		assertEquals("Listening to Takbir 1 (placeholder)", share.getStringExtra(Intent.EXTRA_TEXT));
	}
	
	@Test
	public void aTrackThatCannotBeOpenedIsReported() throws IOException
	{
		ShadowMediaPlayer.addException(DataSource.toDataSource(app.getAssets().openFd(
				"Audio328859/playlist_809387_633959_328859/track3.mp3")), new IOException("unreadable"));
		list().getChildAt(2).performClick();
		run();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Unable to play Takbir 3 (placeholder)", text(R.id.track_title));
	}
	
	@Test
	public void dashboardItemOpensTheScreenWithItsTracksAndUpLeadsBack()
	{
		controller.pause().stop().destroy();
		Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
		RecyclerView grid = (RecyclerView)dashboard.findViewById(R.id.recycler);
		layOut(grid);
		grid.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Audio328859.class.getName(), intent.getComponent().getClassName());
		
		open(intent);
		RecyclerView list = list();
		String[] titles = app.getResources().getStringArray(R.array.Audio328859_track_titles);
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
