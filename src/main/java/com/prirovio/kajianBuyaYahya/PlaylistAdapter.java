/*
 * Turns a Playlist into RecyclerView rows and passes taps and long-presses back out by adapter
 * position. The playlist field is the only mutable state. setPlaylist replaces it and rebinds
 * every row, and getItemCount returns 0 while it is null, so onBindViewHolder only runs once a
 * playlist is set.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. The row of the playlist's current item is
 * activated, which its background marks. Rows are rebound when the owner calls
 * notifyDataSetChanged after a playback change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gets the position read at the moment of the tap, which can be RecyclerView.NO_POSITION (-1)
     * for a row being removed; the adapter passes it on unchecked.
     */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /**
     * Called while the menu is being built, so any items the listener adds appear in this row's
     * menu.
     */
    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final TrackClickListener clickListener;

    private final TrackContextMenuListener menuListener;

    private Playlist playlist;

    /** The playlist may be null until it is loaded; the list is empty until then. */
    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist) {
        // The inflater is taken once from the context and reused for every row created.
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at that position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * A tap reports the row's position. A long press opens a context menu that the menu listener
     * fills; its items carry the position as item id, so the activity's onContextItemSelected
     * knows the row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.audio_list_row, parent, false);
        // A bare anonymous holder is enough, because the row view is itself the TextView bound
        // later; it is final so the listeners below can ask it for its position.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is created,
                // because holders are recycled across rows.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast requires audio_list_row's root view to be a TextView.
        TextView row = (TextView) holder.itemView;
        row.setText(playlist.getItem(position).title);
        // At most one row is activated: with current index 2, only position 2 gets true and every
        // other bound row gets false.
        row.setActivated(position == playlist.getCurrentIndex());
    }
}
