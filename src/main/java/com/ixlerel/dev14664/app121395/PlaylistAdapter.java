/*
 * Shows a playlist's items as RecyclerView rows inflated from a layout the caller supplies. Each
 * row shows the item's title and a marker on the current index. Row clicks and long-press context
 * menus go to the two listeners with the row's adapter position, which is also the playlist index.
 * setPlaylist swaps the data and redraws every row, and a null playlist shows no rows.
 */
package com.ixlerel.dev14664.app121395;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist in the screen's row layout; adapter position = playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or the playlist rejects the index, so a stale
     * position from a menu handler does not throw here.
     */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        // Inflating with attachToRoot false uses the parent's layout params and leaves attaching
        // to RecyclerView.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured here, because the holder is
                // reused for other rows. NO_POSITION is skipped because the holder then has no
                // current adapter position, for example after notifyDataSetChanged and before the
                // next layout.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onTrackClicked(position);
                }
            }
        });
        // a long press opens this context menu; its items go to the activity's onContextItemSelected
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unlike getItem, this has no null or range check. RecyclerView binds only positions below
        // getItemCount, which is zero when the playlist is null.
        AudioItem item = playlist.getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item == null ? null : item.title);
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether or
        // not the row is current.
        holder.itemView.findViewById(R.id.row_current).setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
