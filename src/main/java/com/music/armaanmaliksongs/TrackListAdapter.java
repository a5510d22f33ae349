/*
 * Binds a Playlist to a RecyclerView, one row per track. The row count and each row's text come
 * from the playlist field, which setPlaylist replaces before asking for a full rebind. Each view
 * holder wires its own click and context-menu listeners and reports its adapter position to the
 * two callbacks given to the constructor. The screen therefore decides what selecting a track or a
 * menu item does.
 */
package com.music.armaanmaliksongs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One row per playlist track: title, description, and a marker on the current track. A tap
 * selects the track; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        /** Fills the menu for the track at position; the items' ids are the track index. */
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * Assigning this field directly does not refresh the rows; setPlaylist does.
     */
    public Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since nothing says which rows changed.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder is never asked for a row
        // without one.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem audioItem = this.playlist.getItem(position);
        boolean current = this.playlist.isCurrentIndex(position);
        holder.titleView.setText(audioItem.title);
        // Both typefaces are set on every bind because holders are reused: a holder that showed
        // the current track must lose its bold when bound to another.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // A null or empty description hides its view with GONE so it takes no space; the text is
        // still set so a reused holder never keeps an old description.
        boolean hasDescription = audioItem.description != null && audioItem.description.length() > 0;
        holder.descriptionView.setText(audioItem.description);
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // INVISIBLE, unlike GONE, keeps the marker's space on rows that are not current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final View marker;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.row_title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            this.marker = itemView.findViewById(R.id.row_current_marker);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time and is RecyclerView.NO_POSITION (-1) while the
            // row is being removed or the data is rebinding.
            TrackListAdapter.this.clickListener.onTrackSelected(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule holds here; the listener fills the menu for that track.
            TrackListAdapter.this.contextListener.onCreateTrackMenu(menu, this.getAdapterPosition());
        }
    }
}
