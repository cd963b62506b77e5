/*
 * Keeps the cache map of audio items for one selected cache file, keyed by source URI. It starts
 * downloads through FileDownloader and saves or loads maps through AudioCacheSaver and
 * AudioCacheLoader, and each of these reports back by local broadcast to one of four inner
 * receivers registered in onCreate. The receivers update item status, the pending set and
 * activeTaskCount, then send this service's own AudioCache broadcasts. The static cacheMaps
 * registry passes maps by filename between this service and those workers. Change tracking
 * compares lastChangeTime, stamped on each status change, with lastSaveTime, which moves forward
 * only when a save is confirmed.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Apart from the Service lifecycle, callers reach this class through AudioCacheApi's download and
 * cancelDownload and through the public accessors, all of which act on currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry shared by every instance, created lazily by registerMap and keyed by cache
     * filename. getMap returns null for any name until something has been registered under it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity passed to every AudioCacheMap created here. Other classes can read it through
     * getDefaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * SharedPreferences keys are this prefix plus a cache filename, so "a.cache" is flagged under
     * "notfound_a.cache". A true value makes loadAndMerge skip that file.
     */
    private static final String FILE_NOTFOUND_PREFIX = "notfound_";

    /**
     * Counts downloads that called startForegroundNotification and have not yet reported an
     * outcome. Each receiver decrements it once per finished pending download, and it is clamped
     * at zero.
     */
    private int activeTaskCount;
    /**
     * Times in epoch milliseconds. Example: a change at 1000 and a save starting at 1500 give
     * lastSaveTime 1500 once SAVED arrives. A further change at 1800 still leaves hasChanges()
     * true, because 1800 > 1500.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * savingFilename and loadingFilename hold the file of the save or load in flight, or "" when
     * idle. They block duplicate requests, and result broadcasts are matched against them. The
     * saver receiver loads queuedFilename once the current save ends.
     */
    private String currentFilename, savingFilename, loadingFilename, queuedFilename;
    /**
     * Assigned in onCreate. Every broadcast method and listener uses it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download was started here or reported DOWNLOADING. The field is null whenever the
     * set would be empty, so every reader checks for null first.
     */
    private Set<String> pendingFiles;

    /**
     * Map for currentFilename. It is null only after onDestroy.
     */
    private AudioCacheMap currentMap;

    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast when it is non-null.
     */
    private StatusListener listener;

    /**
     * A map exists from construction, so the accessors work before onCreate. Its statusListener is
     * attached only in onCreate, after broadcastManager is set.
     */
    public AudioCacheService() {
        currentFilename = "";
        queuedFilename = "";
        currentMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    }

    /**
     * Package-private access to DEFAULT_CAPACITY for other classes in this package.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * AudioCacheMap calls this after trying to remove an item's file. Instance initializers run
     * before the constructor body, so the map built in the constructor already receives it.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, deleted) -> {
        // When deleted is true, the key and path are broadcast as deleted. Otherwise an error
        // message naming the path is sent.
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Each status change on an attached map stamps lastChangeTime, which makes hasChanges() true
     * until a later save is confirmed. It then broadcasts STATUS_CHANGE with the status enum name
     * and the item key.
     */
    private StatusListener statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.STATUS", status.name());
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives an in-process LocalBinder wrapping this instance. Bound clients therefore
        // call the public methods directly rather than sending intents.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receivers registered below and the statusListener both send
        // through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel stays quiet: hidden on the lock screen, with no badge, lights or
            // vibration, and low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY sentinel, so that the listener below is
        // attached to a map owned by this service.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }

        currentMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null. Because onDestroy
        // nulls these fields after unregistering, a second onCreate registers each receiver once
        // again without doubling up.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djanjingbanget.tiktokviral.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaving call for any filename
                // passes its duplicate check.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first loadCache call for any filename
                // passes its duplicate check.
                loadingFilename = "";
            }
        }

        // Receives the outcome of downloads handed over by requestSetDownloaded for cache files
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djanjingbanget.tiktokviral.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djanjingbanget.tiktokviral.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before currentMap is dropped, because their handlers
        // dereference currentMap without a null check.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentMap is still set. startSaving registers the map in cacheMaps, so the
        // saver can still find it after this service lets go of it.
        saveCurrentIfChanged();

        if (currentMap != null) {
            // A map kept in the static registry must not call back into a destroyed service, so
            // both listeners are detached.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM are accepted but do nothing here.
        String action = intent.getAction();
        if (action.equals("com.sampledev.djanjingbanget.tiktokviral.AudioCache.action.START")) {
        } else if (action.equals("com.sampledev.djanjingbanget.tiktokviral.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // startSaving and loadCache ignore the request.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                file = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasChanges() is true. Without
            // that extra, it always saves.
            if (!intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.sampledev.djanjingbanget.tiktokviral.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                file = currentFilename;
            }
            loadCache(file);
        } else if (action.equals("com.sampledev.djanjingbanget.tiktokviral.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.sampledev.djanjingbanget.tiktokviral.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
            // The OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras go straight to startDownload.
            // AUTOPLAY_INTENT may be absent (null).
            boolean overwrite = intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.sampledev.djanjingbanget.tiktokviral.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
            // Has effect only under deleteCached's conditions, including connectivity. Its boolean
            // result is dropped here.
            deleteCached(fromUri);
        }

        // The system is not asked to recreate the service with a null intent after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Every call must be balanced by exactly one decrement in a receiver, otherwise stopForeground
     * is never reached. The same notification id is reused, so repeated calls replace a single
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty filenames are ignored. A null map removes the entry, and otherwise the map
     * replaces any earlier one under that name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * The flag is written with apply(), so the preference file is updated asynchronously. Reads in
     * the same process see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(FILE_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Hands a finished download that belongs to another cache file over to AudioCacheUpdater
    private void requestSetDownloaded(String filename, String key, String path, Intent source) {
        // All three values must be non-empty. The source download's extras are copied first, so
        // the explicit filename, key and path extras put afterwards win over same-named entries.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.sampledev.djanjingbanget.tiktokviral.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.KEY", key);
            intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // A save for the file already being saved is dropped. A save for a different file replaces
        // savingFilename, and from then on results for the earlier file no longer match in
        // AudioCacheSaverReceiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver is handed only the filename, so the map has to be in the registry under
            // that name before the saver starts.
            AudioCacheService.registerMap(filename, map);
            intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the saver starts, so any change stamped during the save stays newer
            // than the eventual lastSaveTime.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A map already in the registry is reused. It gets this service's listeners, and when merge is
     * true the current map's items are merged into it first. Otherwise an empty map is created,
     * registered under filename and a load is started. In both cases currentFilename becomes
     * filename.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merging is skipped when the registered map already is currentMap, so a map is never
            // merged into itself.
            if (merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Saves currentMap under currentFilename only when some status change has come after the last
     * confirmed save.
     */
    private void saveCurrentIfChanged() {
        if (hasChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the start of a save counts
     * as saved once that save is confirmed.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * One builder is created lazily and shared. Later setContentText and setProgress calls change
     * it in place, so each build() reflects the latest text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentMap, whatever filename is given. onStartCommand can therefore write the
     * current map under another name.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * The set is created lazily. Adding a URI that is already there changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(fromUri);
    }

    void loadCache(String filename) {
        // A request for the file already loading is dropped. loadingFilename stays set until
        // LOADED for the current file, CANCELLED, or a non-merge FILE_NOT_FOUND or ERROR clears
        // it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(intent);
            // Once this load is started, a queued request for the same file has been served, so it
            // is cleared.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * This setter and the ones below forward to currentMap and do nothing once onDestroy has
     * nulled it. Status setters also fire statusListener, which stamps lastChangeTime.
     */
    public void setItemProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    public void setItemStatusAt(String fromUri, int status, CacheItem.Status test) {
        if (currentMap != null) {
            currentMap.setStatusAt(fromUri, status, test);
        }
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    /**
     * Sent both for direct downloads and for downloads completed through AudioCacheUpdater.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public void setItemDownloaded(String fromUri, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when a download is already pending, the file is already cached, or a new
     * download was started. Only the last case raises activeTaskCount and shows the foreground
     * notification.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Without overwrite, an item flagged downloaded whose file still exists is marked
                // READY and reported as already cached. If the file is gone despite the flag, the
                // method goes on to download it again.
                if (!overwrite && currentMap.isDownloaded(fromUri)) {
                    String toPath = currentMap.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }

                // Without connectivity nothing is queued and false is returned.
                if (ConnectivityUtil.isConnected()) {
                    // Setting QUEUED goes through statusListener, so starting a download counts as
                    // a change for hasChanges().
                    currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    File dir = new File(currentMap.getDirectory());
                    // The result of mkdirs is not checked. The call only makes sure the cache
                    // directory exists before the downloader writes into it.
                    dir.mkdirs();

                    // A fresh path is created and stored on the item first. TO_PATH is then read
                    // back from the map, so the downloader and the map agree on the target.
                    String tempPath = currentMap.createFilePath(fromUri);
                    currentMap.setFilePath(fromUri, tempPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);
                    intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH", currentMap.getFilePath(fromUri));
                    intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that was current at the start.
                    // FileDownloaderReceiver uses the tag to decide whether a result belongs to
                    // currentMap or must be handed to AudioCacheUpdater.
                    intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite, whatever the overwrite
                    // argument was. That argument only controls the already-cached check above.
                    intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.OVERWRITE", false);

                    // exclude HTML error pages
                    ArrayList<String> excludeTypes = new ArrayList<>();
                    excludeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.sampledev.djanjingbanget.tiktokviral.extra.UNACCEPTABLE_MIME_TYPES", excludeTypes);

                    // The counter is raised and foreground started before the downloader runs, so
                    // that its first broadcast cannot decrement a count that was never raised.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    this.startService(intent);
                    addPending(fromUri);
                    return true;
                }
            }
        }

        // false means no map, an empty URI, or no connectivity. No foreground notification is
        // started then.
        return false;
    }

    /**
     * Returns "" once currentMap is gone.
     */
    public String getCacheDirectory() {
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell
     * which item failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null, and an empty name does nothing. Files flagged by markNotFound and
     * the current file are skipped. The loader runs with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver finishes the merge.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            // Repeats the outer length check, so this block always runs when reached.
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean(FILE_NOTFOUND_PREFIX + filename, false);
                }
            }
            if (!fileNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME", filename);
                intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Carries the item key in FILE and a readable message in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching to the current file does nothing. With no current filename yet, the target is
     * selected with merge, so items gathered before any file was chosen carry over. Otherwise the
     * current map is registered and saved under its own name before the target is selected without
     * merge. Example: switching from "a" to "b" saves "a", then takes "b" from the registry or
     * loads it.
     */
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerMap(currentFilename, currentMap);
                saveCache(currentFilename);
            }
            // Also reached with currentMap null, which simply selects the target without saving
            // anything.
            selectCache(filename, false);
        }
    }

    /**
     * Null-safe: false for a null id or when no downloads are pending.
     */
    boolean isPending(String fileID) {
        return (pendingFiles != null && fileID != null && pendingFiles.contains(fileID));
    }

    @Override
    public boolean download(String fromUri) {
        // Same as startDownload without overwrite, without autoplay and without an autoplay
        // intent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public void cancelDownload(String fromUri) {
        // Cancels only items that are QUEUED or DOWNLOADING. The outcome arrives later as a
        // FileDownloader CANCELLED broadcast, which releases the pending entry and the foreground
        // count.
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);
                intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public boolean deleteCached(String fromUri) {
        // Requires connectivity and the downloaded flag. Once these hold it returns true, even
        // when the stored path is empty and nothing is done.
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtil.isConnected()
                && currentMap.isDownloaded(fromUri)) {
            String toPath = currentMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // The file is deleted asynchronously. The callback reads currentMap when it
                    // completes, not the map that existed when the delete began.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                currentMap.setDownloaded(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    // When the file is already gone, the flags are reset without a DELETED
                    // broadcast.
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public CacheItem getCacheItem(String key) {
        // With no map, CacheItem.empty() is returned rather than null.
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    public boolean containsItem(String key) {
        return (currentMap != null) && currentMap.contains(key);
    }

    public boolean isDownloaded(String key) {
        return (currentMap != null) && currentMap.isDownloaded(key);
    }

    /**
     * With no map, "" is returned. getTempPath below follows the same rule.
     */
    public String getFilePath(String key) {
        return (currentMap != null) ? currentMap.getFilePath(key) : "";
    }

    public String getTempPath(String key) {
        return (currentMap != null) ? currentMap.getTempPath(key) : "";
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every branch acts only if the download is tagged with currentFilename or currentMap already
     * holds the URI. Results for other cache files are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            // This check stands alone, while the chain below starts at DOWNLOADED. Because each
            // action matches only one branch, the split does not change the result.
            if ("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending, so a repeated startDownload for it returns early
                        // instead of starting a second download.
                        addPending(fromUri);
                        Intent intent2 = new Intent();
                        intent2.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);
                        intent2.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }

            if ("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so a listener
                        // reacting to DOWNLOADED already sees the file as cached.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Fires the caller's PendingIntent when autoplay was requested. A
                        // PendingIntent that has been cancelled is silently skipped.
                        if (intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set, because afterwards
                        // isPending would always be false. A download tagged with the current file
                        // always counts.
                        boolean wasPending = isCurrent || isPending(fromUri);

                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // When the last pending download ends, unsaved changes are saved and the
                        // foreground notification is removed.
                        if (wasPending) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the branch above already handled the result through
                    // currentMap.contains, so the owning cache file is updated as well.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH");
                        requestSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUri)) {
                        // The byte counts are cast to int for the notification's progress bar. A
                        // total of 0 means the size is unknown.
                        long progress = intent.getLongExtra("com.sampledev.djanjingbanget.tiktokviral.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TOTAL_BYTES", 0L);

                        String toPath = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH");
                        // Shows only the last path segment, for example
                        // "/data/files/cache/track.mp3" becomes "track.mp3". A backslash is
                        // searched only when the path has no forward slash.
                        String displayName = "";
                        if (toPath != null) {
                            displayName = toPath;
                            int slash = displayName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = displayName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                displayName = displayName.substring(slash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int)total, (int)progress, false).build();

                        // Uses the same id as startForeground, so the foreground notification
                        // itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUri)) {
                        // Unlike DOWNLOADED, the pending entry is removed here only when
                        // wasPending is true.
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean wasPending = isCurrent || isPending(fromUri);

                        if (wasPending) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent on with the URI. Otherwise the
                        // generic error without a file is sent.
                        if (message != null && message.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.ERROR_MESSAGE", message);
                            intent2.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(intent2);

                        } else {
                            broadcastError();
                        }

                        // The same release step as for CANCELLED. The status stays ERROR and no
                        // retry is made.
                        boolean wasPending = isCurrent || isPending(fromUri);

                        if (wasPending) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results count only when their filename equals savingFilename. Results from a save that a
     * later startSaving replaced are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save clears hasChanges(), and only for changes made before
                    // it started.
                    lastSaveTime = saveStartTime;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.sampledev.djanjingbanget.tiktokviral.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                    savingFilename = "";

                    // Every outcome, SAVED, CANCELLED or ERROR, then starts any load that was
                    // queued behind the save.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both normal loads, which only count for currentFilename, and MERGE_AND_DELETE loads
     * started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under the merged file's
                            // name. If none is found, the LOADED result is dropped.
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // Items of the current map are merged into the loaded one,
                                    // which then becomes currentMap and is registered under
                                    // currentFilename. From then on it holds the entries of both
                                    // files.
                                    if (map != currentMap && currentMap != null) {
                                        map.merge(currentMap);
                                    }
                                    currentMap = map;
                                    registerMap(currentFilename, currentMap);
                                }

                                // The merged file in the app's private files directory is deleted
                                // asynchronously, and the result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagged as not found even before the delete finishes, so
                                // loadAndMerge will never load this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamping a change makes hasChanges() true, so the merged map is
                                // written out under currentFilename on the next save.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load counts only when it matches currentFilename. Loads for a
                        // file that was switched away from are ignored.
                        if (filename.equals(currentFilename)) {
                            // If the registry holds a map for this name other than currentMap,
                            // selectCache merges the items in currentMap into it and makes it
                            // current.
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is flagged so later loadAndMerge calls skip it
                // without any broadcast. A missing file for a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are silent. Only a failure of the load in flight is
                // broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of SET_DOWNLOADED requests sent by requestSetDownloaded. Keys here are
     * source URIs, as in pendingFiles.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.PATH");

                    // Autoplay extras came with the original download intent, because
                    // requestSetDownloaded copied its extras.
                    if (intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.sampledev.djanjingbanget.tiktokviral.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The key is pending only when this service still tracks the download, and
                    // only then are the pending set and the foreground count released. DOWNLOADED
                    // is broadcast in both cases.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, toPath);

                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update sends no broadcast of its own. It only releases the
                    // pending entry and the foreground count.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.djanjingbanget.tiktokviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update is handled like a cancelled one. The item's status in
                    // currentMap is not changed.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
