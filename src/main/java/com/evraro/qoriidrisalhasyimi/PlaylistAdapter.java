/*
 * Binds the Playlist that the caller hands over, reading titles and the current index straight
 * from it at bind time. setPlaylist() swaps the list and redraws every row. A change inside the
 * same Playlist, such as a new current track, shows only after the owner calls a notify method.
 * Clicks and context menus pass the row's adapter position back out through the two listener
 * interfaces.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per track of playlist, showing its title, with the playlist's current
 * track selected (its mark then shows). A tap reports the row to the ItemClickListener; a long
 * press opens a context menu that the ContextMenuListener fills, and the activity receives the
 * choice in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Shared with the caller, not copied, so the rows reflect its state whenever they are bound.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist yields zero rows, so onBindViewHolder never reaches a null playlist.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// An invalid position shows an empty title rather than failing.
		holder.title.setText((item != null) ? item.title : "");
		// Selecting the row selects its children, and the mark's tint shows only when selected.
		holder.itemView.setSelected(position == playlist.getCurrentIndex());
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			row.setOnClickListener(this);
			// The menu is shown by the activity's window, so its choice reaches the activity's
			// onContextItemSelected.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed or rebound, and the listener receives that value as it is.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				// The menu is filled per row by its current adapter position, which has the same
				// NO_POSITION case as a click.
				menuListener.onCreateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
