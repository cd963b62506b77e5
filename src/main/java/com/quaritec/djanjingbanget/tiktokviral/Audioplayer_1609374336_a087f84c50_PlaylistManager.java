/*
 * Runs playlist work on the single worker thread of an IntentService: loading a playlist from a
 * file, expanding the current playlist with tracks from string array resources, and saving it to a
 * file. onStartCommand acts on a cancel intent at once by setting a flag and cancelling the
 * running loader or expander, while load, expand and save intents queue up for onHandleIntent. A
 * loaded or expanded playlist is handed to AudioService and published in the static
 * currentPlaylist, which save then writes out. Every step records a LoadStatus in the field and in
 * SharedPreferences, where the static getStatus helpers read it, and most outcomes are reported by
 * local broadcasts, with failures all sharing one error broadcast that carries the status name.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one at a time, in arrival order, on its
 * worker thread, so a load, expand and save sent in that order run in that order.
 */
public class Audioplayer_1609374336_a087f84c50_PlaylistManager extends IntentService {
    // actions this service can handle
    private static final String ACTION_LOAD_PLAYLIST = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_ALL_ACTIONS = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.action.CANCEL";

    // broadcasts this service can send
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // a single error broadcast is used instead of broadcasting errors per-action
    private static final String BROADCAST_ERROR = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.broadcast.ERROR";

    // intent extras used by this service
    private static final String EXTRA_FILENAME = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.extra.STATUS";

    // by default, loaded playlists older than 24 hours are considered stale
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Matches the start of the action and broadcast names above; the extra names use a shorter
     * prefix without the Audioplayer segment, so it does not match them.
     */
    public static String getPrefix() {
        return "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager.";
    }

    // the most recently loaded or expanded playlist, shared with the rest of the app
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // status of this service, also saved to the SharedPreferences so it can be read via getStatus()
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // set when a cancel intent arrives
    private volatile boolean cancelled = false;

    // used to send broadcasts within this app
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public Audioplayer_1609374336_a087f84c50_PlaylistManager() {
        super("Audioplayer_1609374336_a087f84c50_PlaylistManager");
    }

    /**
     * Because this intent always carries a max age, DEFAULT_MAX_AGE_MILLISECS never applies to
     * loads started through it; it applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1609374336_a087f84c50_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 loads the playlist regardless of its age
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        //noinspection UnnecessaryLocalVariable
        return result;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only FRESH,
     * STALE, NOT_FOUND and ERROR_LOADING are set here; on cancel the caller's status is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // a maxAgeMilliseconds of zero or less loads the playlist regardless of its age
        Playlist result = null;

        // Stored in the field rather than a local so that a cancel arriving in onStartCommand, or
        // onDestroy, can reach the loader while read() is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before the read, so the age is measured against the moment loading
                // began.
                long loadingTimeMilliSecs = System.currentTimeMillis();

                this.loader.read(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // age of the loaded playlist file
                    long savedAtMillis = loader.timestamp;
                    // Example with the 24 hour default of 86,400,000 ms: a file stamped 90,000,000
                    // ms before loading has an age above the limit and is STALE, with null
                    // returned.
                    long ageMillis = loadingTimeMilliSecs - savedAtMillis;

                    // A negative age means the stored timestamp lies after the load time, and it
                    // is treated as stale too; with a max age of zero or less neither test is
                    // applied.
                    if ((maxAgeMilliseconds > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliseconds))) {
                        this.setStatus(LoadStatus.STALE);
                    } else {
                        // The Playlist is only built once the file is known to be fresh, and
                        // AudioService is told before onHandleIntent publishes it and broadcasts.
                        result = loader.createPlaylist(this);

                        this.setStatus(LoadStatus.FRESH);

                        AudioService.playlistLoaded(result);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                this.setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
     * broadcast; success returns early after the saved broadcast, and an IOException falls through
     * to the same error tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(LoadStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy skips cancelling the loader
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(LoadStatus.SAVED);

                sendSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        this.setStatus(LoadStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    /**
     * Reads the preferences file and STATUS key that saveStatus writes, so any component can poll
     * the status without binding to the service; a missing key gives UNKNOWN, and a stored string
     * that is not a LoadStatus name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            result = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Static, so it outlives any one service instance and is shared with the rest of the app for
     * as long as the process lives.
     */
    static Playlist getCurrentPlaylist() {
        // return the most recently loaded or expanded playlist
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // update the most recently loaded or expanded playlist
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not a live service, so after the service stops they
     * still report the last status it wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);

        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);

        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled; every broadcast the service sends goes through it,
        // so it reaches only receivers within this app.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we're saving, don't cancel the loader
        if ((status != LoadStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
            // Cancelling is done by setting the loader's state directly; onHandleIntent later sees
            // it through isCancelled().
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // cancel the expander, if it's still busy
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel intent is handled here, as onHandleIntent() only runs once earlier intents have finished
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL_ALL_ACTIONS.equals(action)) {
                cancelled = true;

                // cancel the loader, if there is one
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // cancel the expander, if there is one
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // super.onStartCommand still runs below, so the cancel intent is also queued for
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                this.setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // playlists older than this at load time are reported as stale
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // "".equals(null) is false, so a null filename gets past the first test and is
                // caught by the second, ending in ERROR_LOADING.
                if (!"".equals(filename) && (filename != null)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // && binds tighter than ||, so this reads: the cancel flag is set, or the
                    // loader is cancelled, or the expander is cancelled.
                    if (cancelled || (this.loader != null) && loader.isCancelled() || (this.expander != null) && expander.isCancelled())
                    {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            // currentPlaylist is set before sending, so a receiver that calls
                            // getCurrentPlaylist() gets the playlist whose id is in the broadcast.
                            Intent loadedBroadcastIntent = new Intent();
                            loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set the global current playlist, and send its id
                            Audioplayer_1609374336_a087f84c50_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedBroadcastIntent);
                        }
                        else
                        {
                            // broadcast that a new playlist was not loaded, along with the status
                            Intent notLoadedBroadcastIntent = new Intent();
                            notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, for example STALE or
                            // NOT_FOUND, so receivers can tell why no playlist came back.
                            notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                        }
                    }
                } else {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);

                // Expansion works on whatever load or an earlier expand last published; with none,
                // it ends in ERROR_EXPANDING without a playlist id.
                Playlist playlistToExpand = Audioplayer_1609374336_a087f84c50_PlaylistManager.getCurrentPlaylist();
                if( playlistToExpand != null ) {
                    final String playlistIdToExpand = playlistToExpand.id;

                    // A missing extra gives resource id 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveItAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent ran stops the expansion before any
                    // expander is created.
                    if (cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            // expand the current playlist with the tracks from the given string array resources
                            Resources res = this.getResources();
                            if (res != null) {
                                // The expander is kept in the field so a cancel can reach it, and
                                // it takes the id, name, description, author, artwork and genre of
                                // the current playlist, so the expanded playlist keeps them.
                                this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId), descriptions = res.getStringArray(descriptionsResId), trackTypes = res.getStringArray(trackTypesResId);

                                    this.expander.description = playlistToExpand.description;
                                    this.expander.author = playlistToExpand.author;
                                    this.expander.artwork = playlistToExpand.artwork;
                                    this.expander.genre = playlistToExpand.genre;
                                    // addTracks takes the four resource arrays in this order:
                                    // files, titles, descriptions, track types.
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // the expander was cancelled while it was running
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // Checked before expandedPlaylist, so a cancel during the run is reported
                        // as CANCELLED_EXPANDING even if build() returned a playlist.
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistIdToExpand);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(LoadStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast is sent.
                        AudioService.playlistExpanded(expandedPlaylist);

                        // send broadcast if the playlist was expanded
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // the expanded playlist becomes the global current playlist
                            Audioplayer_1609374336_a087f84c50_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            // Unlike the loaded broadcast, this one carries only the playlist id
                            // and no filename.
                            expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedBroadcastIntent);
                        }

                        if (saveItAfterExpanding) {
                            // The save sets its own status, SAVED or ERROR_SAVING, which then
                            // replaces EXPANDED in the stored status.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        // Reached when resources were unavailable or build() returned null; the id
                        // is that of the playlist that was meant to be expanded.
                        this.sendErrorBroadcast(null, playlistIdToExpand);
                    }
                } else{
                    // there is no current playlist to expand
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    // No playlist id is sent, since there was no current playlist to take one
                    // from.
                    this.sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                this.setStatus(LoadStatus.SAVING);

                // Saves whichever playlist load or expand published last; if none exists,
                // savePlaylist ends in ERROR_SAVING.
                final Playlist playlist = Audioplayer_1609374336_a087f84c50_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL_ALL_ACTIONS.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedBroadcastIntent = new Intent();
        savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedBroadcastIntent);
    }

    /**
     * The status is read from the field, so callers call setStatus first, and the filename and
     * playlist id are only added when not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Keeps the field and the stored value in step, so getStatus from other components matches
     * what this service last set.
     */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        saveStatus("STATUS", this.status);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1609374336_a087f84c50.PlaylistManager", MODE_PRIVATE);

        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the following
                // broadcast goes out; this runs on the worker thread or the main thread depending
                // on the caller.
                editor.commit();
            }
        }
    }
}
