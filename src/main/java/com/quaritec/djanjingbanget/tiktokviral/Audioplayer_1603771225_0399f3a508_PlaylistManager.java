/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader and rejects it
 * when older than a maximum age. An expand adds tracks from four string-array resources to the
 * current playlist through Playlist.PlaylistExpander. A save writes the current or newly expanded
 * playlist back to a file. Every step records a LoadStatus both in a field and in shared
 * preferences, so the static helpers can answer from any context. The static currentPlaylist is
 * shared with callers and replaced when a load or expand succeeds.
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
 * Each request is queued and handled one at a time on the IntentService worker thread, except
 * ACTION_CANCEL, which acts at once on the main thread in onStartCommand.
 */
public class Audioplayer_1603771225_0399f3a508_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =                "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =              "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =                "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =              "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =      "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =       "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =    "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =                "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =                 "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =                   "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =              "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =     "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =        "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =             "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =            "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =      "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =       "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it is shared by every instance of the service and by callers using the static
     * getters and setters; expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Adds a trailing dot to the preferences name, e.g. for callers that build keys under the same
     * prefix.
     */
    public static String getKeyPrefix() { return KEY_PREFIX + "."; }
    private static final String KEY_PREFIX = "com.exampledev.djanjingbanget.tiktokviral.Audioplayer_1603771225_0399f3a508.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; the persisted copy in preferences is what the static helpers read.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from the main thread by ACTION_CANCEL and checked by the worker; it is never reset, so
     * it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1603771225_0399f3a508_PlaylistManager() {
        super("Audioplayer_1603771225_0399f3a508_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603771225_0399f3a508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check in loadPlaylist off, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast method sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that belongs to a save (status SAVING) is left alone, so destroying the service
        // does not mark an in-progress write as cancelled.
        if (status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // The expander is cancelled only while it is running or pending.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the worker's loader
     * and expander while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Flags are set rather than the work being stopped directly; the worker sees them
            // through the volatile fields and the loader and expander state.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action; every path ends by setting a status and, apart from a successful
     * save, which sends its own broadcast, sending exactly one outcome broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
                // always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename fails before any loader is created, with status
                // ERROR_LOADING and no filename extra in the error broadcast when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the read so a cancel that arrived during it wins over any result,
                // including a fresh playlist; an expander cancelled by an earlier request also
                // counts here.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Read once into a local so the whole expand works from one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalId = originalPlaylist.id;
                // Each of the four extras must name a string-array resource; the default of 0 is
                // passed straight to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both a non-empty filename and the flag; a missing filename passes this
                // test, e.g. null with the flag set, and then savePlaylist reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(expandFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the tracks are added so a cancel or onDestroy
                        // on the main thread can reach it during the work.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the original playlist's metadata onto the expander, then
                            // builds the expanded playlist from the added tracks.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = originalPlaylist.description;
                            expander.genre = originalPlaylist.genre;
                            expander.author = originalPlaylist.author;
                            expander.artwork = originalPlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even when
                // a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast makes
                    // it current.
                    AudioService.playlistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving comes after the broadcast, so the status ends as SAVED or
                    // ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, expandFilename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or missing filename is
                // reported by savePlaylist as ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file is read completely and is young enough. The status records why,
     * except for a cancelled read, which leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so ACTION_CANCEL and onDestroy can mark it cancelled while read runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long timeDiff = now - playlistLoader.timestamp;
                    // A timestamp in the future also counts as stale; e.g. with the 86,400,000 ms
                    // default, a file stamped 90,000,000 ms ago gives STALE and null.
                    if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                // A missing file is told apart from other I/O errors so receivers can treat it
                // separately.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects bad input before creating a loader, so the loader field is left unchanged in
        // that case.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // A loader built from the playlist does the writing, and is stored in the field where
        // onDestroy checks status before cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.write(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and the persisted copy together so they always match.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // Written synchronously on each call, so a status read right after this returns sees it.
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver that calls getCurrentPlaylist gets the playlist
            // named by the broadcast id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, e.g. CANCELLED_EXPANDING, so one action
        // covers every kind of failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, LoadStatus status) {
        // The preferences file is named by KEY_PREFIX, the same name readStatus opens.
        SharedPreferences prefs = getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, unlike apply, so the status is
                // stored before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the last value written, which
     * outlives any one service instance.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
        // The stored string is turned back into the enum by its name, matching what putStatus
        // wrote.
        if (prefs != null)
            if (prefs.contains(KEY_STATUS))
                status = LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the shared static playlist, which may be null before the first successful load or
     * expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it also answers when called from a context other than this
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * True during an expand as well as a save, since an expand may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
}
