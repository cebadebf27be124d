/*
 * Shows a Playlist's rows in a RecyclerView and keeps only a reference to that playlist, never a
 * copy. Counts and rows are read from it at bind time, so changes in it show only after a notify
 * call, such as the one in setPlaylist. Each RowHolder sends its tap and long press to the two
 * listeners with its current adapter position.
 */
package com.mivorio.dev710560.app830307;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title and description of each track, the current one marked with
 * the player's state. A tap plays the row; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Swaps the shown playlist; a null playlist shows an empty list, and every row is redrawn.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		// Playlist.getItem returns null for an index outside its rows, so -1 or a stale position
		// also gives null.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A zero count for a null playlist means no row is bound, which is why onBindViewHolder
		// does not check for null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		String mark = "";
		// Only the current row gets a mark: a play sign while Playing, a pause sign while Paused,
		// none when stopped.
		if (playlist.isCurrentIndex(position))
			mark = playlist.playbackState == AudioService.PlaybackState.Playing ? "\u25B6 "
					: playlist.playbackState == AudioService.PlaybackState.Paused ? "\u2016 " : "";
		holder.title.setText(mark + item.title);
		holder.description.setText(item.description);
		// With an empty description the view is gone, not just blank, so the title fills the row.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition gives the row's position now, which may differ from the position
			// it was bound at after inserts or moves.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
