/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem accept a null playlist.
 * onBindViewHolder reads the title, the current index and playerState from the playlist each time
 * a row is bound, and setPlaylist swaps the playlist and rebinds every row. Each TrackViewHolder
 * sets itself as its row's click and context-menu listener and passes the row's adapter position
 * on to the two listener interfaces.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, with its title. The current track's row is activated and
 * tells whether it plays. A tap reports the row's position, and a long press opens a context menu
 * that the TrackMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Changed only through setPlaylist, so the list is always told to rebind; it may be null, and
     * then the list is empty.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row because nothing tells which rows changed; a change of current track or
        // player state inside the same Playlist object shows only after some notify call.
        notifyDataSetChanged();
    }

    /**
     * Returns Object, although onBindViewHolder reads the playlist's items as AudioItem, and
     * returns null when no playlist is set.
     */
    public Object getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(this.context).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Called only for positions below getItemCount, which is 0 without a playlist, so the
        // playlist is not null here.
        AudioItem item = this.playlist.getItem(position);
        // A track without a title shows its uri, so no row is left blank.
        holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = this.playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Rows that are not current get an empty, hidden label, which also clears text a recycled
        // holder kept from the current row.
        holder.stateView.setText(current ? stateLabel(this.playlist.playerState) : "");
        holder.stateView.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    private String stateLabel(AudioService.PlayerState state) {
        // Preparing shows the buffering text, and any state not listed falls through to the
        // stopped label.
        switch (state) {
            case Preparing:
                return this.context.getString(R.string.buffering);
            case Playing:
                return this.context.getString(R.string.cache_state_playing);
            case Paused:
                return this.context.getString(R.string.cache_state_paused);
            default:
                return this.context.getString(R.string.cache_state_stopped);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The row layout must provide android.R.id.text1 and text2, or binding throws a
            // NullPointerException.
            this.titleView = itemView.findViewById(android.R.id.text1);
            this.stateView = itemView.findViewById(android.R.id.text2);
            // Listeners are set once per holder rather than on each bind, and they read the
            // position when the event happens, so a recycled holder reports the row it now shows.
            itemView.setOnClickListener(this);
            // A list without a menu listener offers no context menu.
            if (menuListener != null) {
                itemView.setOnCreateContextMenuListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // The click listener must not be null, unlike the menu listener; while the list has
            // pending changes getAdapterPosition may give RecyclerView.NO_POSITION (-1), which is
            // passed on as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
