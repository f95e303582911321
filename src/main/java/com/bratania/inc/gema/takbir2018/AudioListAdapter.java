/*
 * Binds the tracks of a Playlist to RecyclerView rows and passes row taps and context-menu
 * requests back to the screen by position. The playlist may be null, which shows no rows.
 * setPlaylist replaces it and redraws every row. The bold row follows the playlist's current index
 * and the player state that AudioService writes into the playlist.
 */
package com.bratania.inc.gema.takbir2018;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, in the screen's row layout (row_title, row_description). The row
 * of the track being played or paused shows its title in bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}
	
	public interface OnTrackMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}
	
	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;
	
	public AudioListAdapter(Context c, OnTrackClickListener click, OnTrackMenuListener menu, Playlist p, int rowLayoutRes)
	{
		this.context = c;
		this.clickListener = click;
		this.menuListener = menu;
		this.playlist = p;
		this.rowLayoutRes = rowLayoutRes;
	}
	
	public void setPlaylist(Playlist p)
	{
		playlist = p;
		notifyDataSetChanged();
	}
	
	public AudioItem getItem(int position)
	{
		return (playlist != null) ? playlist.get(position) : null;
	}
	
	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}
	
	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}
	
	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (item == null) return;
		
		// An untitled track shows its uri instead: a null or empty title with uri "b.mp3" shows
		// "b.mp3".
		holder.title.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
		holder.description.setText(item.description);
		
		// Only the current index counts, and only while the state is Preparing, Playing or Paused.
		// A null state, as before any service has set one, stays normal.
		boolean playing = playlist.isCurrentIndex(position) && playlist.playerState != null
				&& playlist.playerState != AudioService.State.Stopped;
		// The typeface is set in both cases because holders are reused, so a recycled row could
		// otherwise keep its bold.
		holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
	}
	
	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		
		TrackHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
			// and the listener receives it unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
