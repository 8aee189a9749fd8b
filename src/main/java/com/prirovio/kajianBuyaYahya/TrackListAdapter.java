/*
 * Binds a Playlist's AudioItems to rows of a title and a date, and forwards taps and long-presses
 * to the listeners through TrackViewHolder. The playlist is the only mutable state. setPlaylist
 * replaces it and rebinds all rows, and while it is null there are no rows, so onBindViewHolder
 * always has a playlist to read.
 */
package com.prirovio.kajianBuyaYahya;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Lists a podcast playlist, one row per episode with its title and date. Taps and long-presses
 * are handed to the listeners with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    /**
     * The playlist may be null until it has been expanded; setPlaylist supplies it then. Without
     * a context-menu listener the rows have no context menu.
     */
    public TrackListAdapter(final TrackClickListener clickListener, final TrackContextMenuListener contextMenuListener, final Playlist playlist) {
        this.clickListener = clickListener;
        // May be null; TrackViewHolder then skips the context-menu hook, so onCreateContextMenu
        // never runs with a null listener.
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated against parent with attachToRoot false, so the row gets the parent's layout
        // params and RecyclerView attaches it itself.
        return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_row, parent, false));
    }

    /**
     * A date DateParser cannot read is shown as the raw pubDate text, as on the episode screen.
     */
    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        final AudioItem item = this.playlist.getItem(position);
        holder.titleText.setText(item.title);
        // An item with no pubDate keeps "" and the date view is hidden.
        String date = "";
        if (item.pubDate != null && item.pubDate.length() > 0) {
            // DateParser returning null marks text it could not read, which is then shown
            // verbatim.
            final Date published = DateParser.parse(item.pubDate);
            // The form the share text uses.
            date = (published != null) ? DateUtils.formatDateTime(holder.itemView.getContext(), published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.pubDate;
        }
        holder.dateText.setText(date);
        // GONE rather than INVISIBLE, so a row without a date reserves no space for one.
        holder.dateText.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * May be given NO_POSITION (-1); Podcast30936 ignores negative positions.
     */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The listeners read the adapter position when the event happens, so a row that moved still
     * reports its current position. A row already removed reports NO_POSITION (-1).
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView dateText;

        TrackViewHolder(final View view) {
            super(view);
            this.titleText = (TextView) view.findViewById(R.id.title_text);
            this.dateText = (TextView) view.findViewById(R.id.date_text);
            // The holder is its own listener, one per row view. Holders are reused across
            // positions, which is why the position is looked up at each event.
            view.setOnClickListener(this);
            if (TrackListAdapter.this.contextMenuListener != null) {
                view.setOnCreateContextMenuListener(this);
            }
        }

        @Override
        public void onClick(final View view) {
            // clickListener is not checked for null, so one must always be supplied.
            TrackListAdapter.this.clickListener.onTrackClicked(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            TrackListAdapter.this.contextMenuListener.onTrackContextMenu(menu, this.getAdapterPosition());
        }
    }
}
