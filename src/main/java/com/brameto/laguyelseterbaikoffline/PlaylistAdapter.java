/*
 * Binds each position of the current playlist to a row with a title, and highlights the row whose
 * index is the playlist's current one. Taps and context-menu requests go to the two listeners with
 * the row's adapter position. The highlight is worked out only at bind time, so a change of
 * current track shows only after the rows are rebound, for example through setPlaylist.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track showing its title, the current track in bold and highlighted. A tap selects the
 * track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because both the row count and the highlighted row may have
        // changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is never asked for a row.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.get(position);
        // An index outside the playlist shows an empty title instead of failing.
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The current row gets a translucent ARGB background; 0 makes the other rows transparent,
        // so a recycled row loses an earlier highlight.
        holder.title.setBackgroundColor(current ? 0x331565C0 : 0);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and that value is passed on unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu listener gets the same adapter position a tap would report, and with the
            // same -1 case.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
