/*
 * Adapts a nullable Playlist to a RecyclerView: the item count and items come from the playlist,
 * and rows are inflated from the given layout. Each RowHolder forwards taps and context menu
 * creation to the screen's listeners, together with the row's current adapter position.
 * setPlaylist swaps the data and redraws every row.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallarix.dancehallsoundeffects.AudioItem;
import com.tallarix.dancehallsoundeffects.Playlist;
import com.tallarix.dancehallsoundeffects.R;

/**
 * One row per playlist item, inflated from the row layout the screen passes; the playlist's current
 * item shows activated. A tap and a context menu report the row's position to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null until a playlist is given; getItem and getItemCount then answer null and 0.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, which also refreshes which row shows as
        // activated.
        notifyDataSetChanged();
    }

    /** The row's item, null out of range or without a playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here: with none, getItemCount is 0 and no row is bound.
        holder.title.setText(playlist.getItem(position).title);
        // The activated state is worked out on each bind, so after the current index changes, rows
        // must be rebound to show it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            // Both listeners are set once per holder rather than on each bind, since the holder
            // looks up its position when an event arrives.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so a row moved since binding reports its
            // present index; it is -1 (RecyclerView.NO_POSITION) while the row is being removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
