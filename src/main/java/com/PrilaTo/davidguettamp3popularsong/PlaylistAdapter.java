/*
 * Feeds a RecyclerView from a Playlist that can be swapped at any time with setPlaylist, which
 * rebinds every row. Each row is inflated from the layout id given to the constructor. Its
 * RowHolder looks up the title and description views once, so binding only sets text, typeface,
 * visibility and the activated state. While no playlist is set, the list is empty and getItem
 * returns null. Either listener may be null, in which case taps or menu requests on rows do
 * nothing.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (title and description); the current track's
 * title is bold. A tap reports the row's position to the ItemClickListener, a long press opens the
 * row's context menu, which the ItemContextMenuListener fills for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Positions are passed straight to the playlist; null comes back when no playlist is set.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        // The current row is marked both by the activated state on the whole row and by a bold
        // title. Both are also reset for every other row, because holders are reused and could
        // still carry the marks of an earlier current track.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        row.itemView.setActivated(current);
        // Either view may be missing from the row layout, in which case findViewById gave null and
        // that part of the binding is skipped.
        if (row.title != null) {
            row.title.setText((item != null) ? item.title : null);
            row.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        if (row.description != null) {
            String description = (item != null) ? item.description : null;
            row.description.setText(description);
            // A null or empty description hides the view with GONE, so it takes no space; for
            // example "" gives GONE and "Live" gives VISIBLE.
            row.description.setVisibility((description != null) && (description.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.audio_row_title);
            description = (TextView) view.findViewById(R.id.audio_row_description);
            view.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition reflects pending data changes and is RecyclerView.NO_POSITION
                // (-1) while the row is being removed, so listeners may receive -1.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
