/*
 * Drives its PlaylistManager through intents and local broadcasts: a not-loaded answer triggers an
 * expand request, and a loaded or expanded answer shows the manager's current playlist. Subclasses
 * supply the prefixes, intents, arrays, dialog texts and listener objects. Track-info reads race a
 * timeout on the main-thread handler, and the trackInfoRequest field decides which answer still
 * counts.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * What the two audio player screens share. The playlist comes through the screen's own
 * PlaylistManager: loaded from its file, or, when there is none or it is too old, built from the
 * screen's string arrays and saved. Its tracks are listed in a column grid; a tapped track plays
 * in AudioService with the playlist's artwork shown, and a long-pressed one shows its tags
 * (dialog 2) once they are read in the background (dialog 3 meanwhile).
 */
public abstract class AudioplayerActivity extends AppCompatActivity {
    /**
     * 10000 ms, so the fallback fires ten seconds after a long press.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Created on the main thread, so both the timeout and the worker's posted answers run there.
     */
    private final Handler handler = new Handler();
    private ImageView artworkView;
    private DetachingRecyclerView trackList;
    /**
     * The playlist on screen, read by the adapter and play; it is null until the first
     * showPlaylist, and until then the list has no adapter to click.
     */
    private Playlist playlist;
    private Runnable trackInfoFallback;
    /**
     * The thread whose answer is still wanted; when it is null or a newer thread, a late answer is
     * ignored.
     */
    private Thread trackInfoRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded both take the manager's current playlist and ignore anything in
            // the intent.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                buildPlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    /** The prefix of the PlaylistManager's actions and broadcasts. */
    abstract String actionPrefix();

    /** The prefix of the PlaylistManager's extras. */
    abstract String extraPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The string arrays of the tracks' files, titles, descriptions and types. */
    abstract int[] trackArrays();

    abstract String trackInfoTitle();

    abstract String trackInfoMessage();

    abstract ArtworkLoader.Listener artworkListener(AudioItem item);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    abstract Runnable trackInfoFallback(AudioItem item);

    abstract Runnable trackInfoFailure();

    String playlistFilename() {
        // Example: Audioplayer_1603771225_0399f3a508 stores its playlist in
        // Audioplayer_1603771225_0399f3a508.playlist.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        artworkView = findViewById(R.id.artwork);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));

        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // A filter with CATEGORY_DEFAULT matches broadcasts that carry that category as well as
        // those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Without its max age extra, the manager applies its own limit of one day.
        Intent load = createLoadIntent(playlistFilename());
        // The preference defaults to off; when it is on, the subclass's max age is dropped and the
        // manager's default applies.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_refresh_daily), false)) {
            load.removeExtra(extraPrefix() + "extra.MAX_AGE_MILLISECS");
        }
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removes the pending fallback and any answers the worker has already queued.
        handler.removeCallbacksAndMessages(null);
        // A worker that finishes later then matches nothing, so its answer is dropped.
        trackInfoRequest = null;
        super.onDestroy();
    }

    /**
     * Expanding works on the manager's current playlist, so an empty one is made current first.
     */
    private void buildPlaylist() {
        // Named after the class's simple name, the same stem as playlistFilename.
        Playlist empty = new Playlist(getClass().getSimpleName(), getTitle().toString(), new ArrayList<AudioItem>());
        // An android.resource URI to the drawable named artwork, in the form ArtworkLoader passes
        // to Glide.
        empty.artwork = "android.resource://" + getPackageName() + "/drawable/artwork";
        setCurrentPlaylist(empty);
        // Indexes 0 to 3 are files, titles, descriptions and types, in the order trackArrays
        // returns them.
        int[] arrays = trackArrays();
        // The load intent already names the manager and the playlist's file.
        startService(createLoadIntent(playlistFilename())
                .setAction(actionPrefix() + "action.EXPAND")
                .putExtra(extraPrefix() + "extra.FILES_RES_ID", arrays[0])
                .putExtra(extraPrefix() + "extra.TITLES_RES_ID", arrays[1])
                .putExtra(extraPrefix() + "extra.DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(extraPrefix() + "extra.TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(extraPrefix() + "extra.SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist shown) {
        playlist = shown;
        trackList.setAdapter(new TrackAdapter());
        // An empty playlist loads no artwork; otherwise the first track describes it.
        if (!shown.tracks.isEmpty()) {
            ArtworkLoader.load(this, shown.artwork, artworkListener(shown.tracks.get(0)));
        }
    }

    private void play(int position) {
        AudioService.play(this, playlist, position);
        // Every track shows the same playlist artwork; only the track used as its description
        // changes.
        ArtworkLoader.load(this, playlist.artwork, artworkListener(playlist.tracks.get(position)));
    }

    /**
     * The tags are read on a thread of their own. Their answer counts only while this request is
     * the current one: the fallback, after TRACK_INFO_TIMEOUT_MILLIS, drops it.
     */
    private void requestTrackInfo(final AudioItem item) {
        // Dialog 3 is the progress dialog, closed by whichever of the listener, fallback or
        // failure runs first.
        showDialog(3);
        trackInfoFallback = trackInfoFallback(item);
        // Armed before the thread starts, so even a thread that never returns ends in dialog 2.
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        final TrackInfoListener listener = trackInfoListener(item);
        final Runnable failure = trackInfoFailure();
        final Context context = getApplicationContext();
        // Assigned before start, so the posted checks below compare against this thread.
        trackInfoRequest = new Thread() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(context, item.path);
                    handler.post(() -> {
                        // Every write to trackInfoRequest happens on the main thread, where this
                        // check also runs; a newer long press or the fallback makes it false.
                        if (trackInfoRequest == this) {
                            // The listener cancels the fallback and drops the request itself.
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (Exception e) {
                    handler.post(() -> {
                        if (trackInfoRequest == this) {
                            // Cancelled and dropped here because the failure runnable only closes
                            // dialog 3 and shows a toast.
                            cancelTrackInfoFallback();
                            dropTrackInfoRequest();
                            failure.run();
                        }
                    });
                }
            }
        };
        trackInfoRequest.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Title and message are read from the subclass only when the dialog is built, so the
        // fields must be filled and rebuildTrackInfoDialog called before showDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle())
                    .setMessage(trackInfoMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Shows loaded artwork, described by the track it was loaded for. */
    void showArtwork(AudioItem item, Artwork art) {
        artworkView.setImageBitmap(art.bitmap);
        artworkView.setContentDescription(item.title);
    }

    /** Makes dialog 2 be built again, with the track info now in the fields. */
    void rebuildTrackInfoDialog() {
        // removeDialog discards the cached dialog, so the next showDialog(2) calls onCreateDialog
        // again.
        removeDialog(2);
    }

    /** Stops the pending track info fallback. */
    void cancelTrackInfoFallback() {
        if (trackInfoFallback != null) {
            handler.removeCallbacks(trackInfoFallback);
            trackInfoFallback = null;
        }
    }

    /** Drops the track info request, whose answer is no longer wanted. */
    void dropTrackInfoRequest() {
        trackInfoRequest = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(playlist.tracks.get(position).title);
            // The position is read at click time, so it follows rows that moved after binding.
            holder.itemView.setOnClickListener(view -> play(holder.getAdapterPosition()));
            holder.itemView.setOnLongClickListener(view -> {
                requestTrackInfo(playlist.tracks.get(holder.getAdapterPosition()));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return playlist.tracks.size();
        }
    }
}
