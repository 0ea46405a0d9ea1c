/*
 * The adapter binds each row to the playlist item at its position, looking up that item's status
 * in the cache by its uri. setPlaylist and setCache swap the data and redraw every row. Either may
 * be null: a null playlist gives an empty list, and a null cache gives rows with no status. Each
 * row holds its two text views and passes its adapter position, not the view, to the listeners, so
 * callers look the item up through getItem.
 */
package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's track list: each shows its track's title and its cache or player status.
 * A tap hands the row to the TrackClickListener; a long press builds the row's context menu through
 * the TrackContextListener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * The layout resource inflated for each row; it must contain title_text and status_text views.
     */
    private final int rowLayout;
    private Playlist playlist;
    private AudioCache cache;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
            Playlist playlist, AudioCache cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AudioCache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null instead of throwing when the playlist is null or the playlist reports the
        // index as invalid.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Assumes a non-null playlist; when it is null, getItemCount returns 0, so no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        CacheItem.Status status = cache != null ? cache.getItemStatus(item.uri) : null;
        // A missing cache, a null status and NONE all show empty text, which also clears text left
        // on a recycled row.
        holder.status.setText(status != null && status != CacheItem.Status.NONE ? status.getDisplayText(context) : "");
        // Set on every bind, true or false, so a recycled row does not keep the highlight of the
        // current track.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            status = row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is negative while the row is being removed or before layout
            // catches up, so such taps and long presses are dropped.
            int position = getAdapterPosition();
            if (position >= 0) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position >= 0) {
                contextListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
