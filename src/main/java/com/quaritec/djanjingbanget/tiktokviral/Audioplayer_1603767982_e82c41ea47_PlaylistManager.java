/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, driven by the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a LoadStatus both
 * in a volatile field and in private SharedPreferences under "STATUS", so the static isLoading,
 * isExpanding and isSaving checks can read progress from other components. A successful load or
 * expand stores the result as the static current playlist, tells AudioService and announces it by
 * a LocalBroadcastManager broadcast, while failures send BROADCAST_ERROR or
 * BROADCAST_PLAYLIST_NOT_LOADED carrying the status name. EXPAND and SAVE work on the stored
 * current playlist, so a load (or setCurrentPlaylist) must come first. CANCEL is acted on in
 * onStartCommand on the main thread.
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

public class Audioplayer_1603767982_e82c41ea47_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1603767982_e82c41ea47.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.quaritec.djanjingbanget.tiktokviral.Audioplayer_1603767982_e82c41ea47.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * on the worker thread; volatile makes those cross-thread writes and reads visible.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; sendError and the not-loaded broadcast read this
	 * field.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so the playlist outlives any single service instance and is what EXPAND and SAVE
	 * operate on.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1603767982_e82c41ea47_PlaylistManager() {
		super(Audioplayer_1603767982_e82c41ea47_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(
		final Context context
		, final String path
	) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603767982_e82c41ea47_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		// Published to the field before reading starts, so a CANCEL arriving mid-read can flag
		// this loader.
		final Playlist.PlaylistLoader playlistLoader = loader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long tnow = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// A cancelled read that did not fail sets no status here and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillisecs = tnow - playlistLoader.timestamp;
					// A non-positive maxAge accepts any age; otherwise the age must lie in
					// 0..maxAge. With the one-day default of 86,400,000 ms, a file stamped two
					// hours ago (age 7,200,000) is FRESH, while a timestamp in the future gives a
					// negative age and is STALE.
					if (maxAge <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAge) {
						playlist = playlistLoader.createPlaylist(this);

						setStatus(LoadStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; the stored name must match a LoadStatus
	 * constant because valueOf rejects any other.
	 */
	static LoadStatus readStatus(ContextWrapper cw) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null) return status;
		if (preferences.contains("STATUS")) {
			status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Ends either SAVING then SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast when the playlist is null, the path is null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(LoadStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist to write; onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, path);
				setStatus(LoadStatus.SAVED);
				sendPlaylistSaved(path);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		sendError(path, null);
	}

	/**
	 * Updates both copies: the field used by this service's broadcasts and the preferences read by
	 * the static checks. commit writes synchronously, so the value is stored before the next step
	 * runs.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String filepath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, LoadStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}

	/**
	 * Reports the current status field, so every caller sets the failure status before calling
	 * this.
	 */
	private void sendError(String filepath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filepath  != null) intent.putExtra(EXTRA_FILENAME, filepath);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		LoadStatus st = readStatus(cw);
		return st == LoadStatus.LOADING || st == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		LoadStatus st = readStatus(cw);
		return st == LoadStatus.SAVING || st == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Needed before any intent is handled, because every result is reported through this
		// process-local broadcaster.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading/expanding if we're still doing so...
		if (status != LoadStatus.SAVING			// a save reuses the loader and is not cancelled
			&& loader != null)
			if  (loader.isPending() || loader.isRunning()) {
				// The loader is cancelled by setting its state directly.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				String path = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day is treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (path != null && !"".equals(path)) {
					Playlist playlist = loadPlaylist(path, maxAge);
					// Checked after the load returns: a CANCEL that arrived meanwhile turns the
					// outcome into CANCELLED_LOADING and an error broadcast instead of a loaded or
					// not-loaded one.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// set currentPlaylist and broadcast playlist loaded
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);

								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								Audioplayer_1603767982_e82c41ea47_PlaylistManager.setCurrentPlaylist(playlist);
								intent2.putExtra(EXTRA_FILENAME, path);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(intent2);
							}
						} else {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded, using the status loadPlaylist
							// left, such as STALE, NOT_FOUND or ERROR_LOADING.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, path);
							localBroadcastManager.sendBroadcast(intent2);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendError(path, null);
					}
				} else {
					// A missing or empty filename fails before any read is attempted.
					setStatus(LoadStatus.ERROR_LOADING);
					sendError(path, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist expanded = null;
				final Playlist currentPlaylist = Audioplayer_1603767982_e82c41ea47_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;

					// IDs of four parallel string-array resources holding the tracks to add.
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename other than empty; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before expanding starts ends the request here without
					// touching the playlist.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// A new expander is stored in the field so CANCEL can reach it; it
								// copies the current playlist's id, name and metadata and builds a
								// new playlist with the tracks from the arrays.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									// expand the current playlist with the tracks from the string array resources
									String[] files = resources.getStringArray(filesResourceID);
									String[] titles = resources.getStringArray(titlesResourceID);
									String[] descriptions = resources.getStringArray(descriptionsResourceID);
									String[] trackTypes = resources.getStringArray(trackTypesResourceID);

									final Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.genre = currentPlaylist.genre;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.artwork = currentPlaylist.artwork;
									expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation takes precedence over a built result, so a playlist expanded
					// after a cancel is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylistId);
					} else if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						// Order: AudioService first, then the current playlist and broadcast, then
						// the optional save.
						AudioService.playlistExpanded(expanded);

						if (expanded != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							Audioplayer_1603767982_e82c41ea47_PlaylistManager.setCurrentPlaylist(expanded);
							intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(intent2);
						}

						if (saveAfterExpanding) {
							// The save moves the status on from EXPANDED through SAVING and
							// reports through savePlaylist's own broadcasts.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand.
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				// savePlaylist sets SAVING again itself; a null current playlist or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(Audioplayer_1603767982_e82c41ea47_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService handles intents one at a time on its worker, so a CANCEL queued there would
	 * only be seen after the running job ends; acting on it here, on the main thread, reaches the
	 * loader or expander mid-job. The super call still queues the intent, which onHandleIntent
	 * then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;}
				if (expander != null) {expander.cancel();}
				// Stopping leads to onDestroy, which repeats the cancel for any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
