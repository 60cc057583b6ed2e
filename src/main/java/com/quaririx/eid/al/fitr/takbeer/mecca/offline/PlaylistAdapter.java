/*
 * Rows are built per position from the current Playlist and rebuilt as a whole when setPlaylist
 * swaps it in. Each inflated row gets a TrackHolder that looks up its two text views once, and
 * later binds only reuse them. The playlist may be null: the count is then 0, so onBindViewHolder,
 * which reads it without a check, is not called. Clicks and context menus pass on the position of
 * the bind that set them.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout, with its title and
 * description; the current track's row is marked while it plays or is paused. A tap on a row and
 * its context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's title and description views so each rebind skips the findViewById lookups.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must hold views with ids row_title and
     * row_description, or binding throws a NullPointerException on setText.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, OnTrackContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The Playlist offers no change detail here, so every row is marked changed and rebound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        AudioItem track = playlist.getItem(position);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
        // GONE rather than INVISIBLE, so a row with a null or empty description takes no space for
        // it.
        holder.description.setVisibility(track.description == null || track.description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped);
        // Both listeners are replaced on each bind, so a recycled row never reports the position
        // it showed before.
        holder.itemView.setOnClickListener(view -> clickListener.onItemClick(position));
        holder.itemView.setOnCreateContextMenuListener((menu, view, info) -> menuListener.onCreateTrackContextMenu(menu, position));
    }
}
