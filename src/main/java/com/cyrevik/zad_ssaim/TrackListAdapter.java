package com.cyrevik.zad_ssaim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, titled by the track. The current track's row is activated
 * and, while it plays, selected; the row background shows both. A tap selects the track, a long
 * press opens the row's context menu. Each context item has the action as group id and the
 * track's position as item id.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    Playlist playlist;

    TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                     OnCreateItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        view.setBackgroundResource(R.drawable.track_row_background);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.toString() : "");
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current && playlist.playbackState == AudioService.State.Playing);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Adds the actions the screen handles beyond its own groups 1 to 4: track info (6), the
     * download actions for downloadable tracks (11, 12, 13, 19), play (14) and reset progress
     * (18), and pause (16) and stop (17) for the current track.
     */
    void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        if (item.isDownloadable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
