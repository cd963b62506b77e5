/*
 * Runs each request on the IntentService worker thread in the foreground, writes a JSON snapshot
 * of the registered map over the file, and answers with a local broadcast. The loader and updater
 * also use its prefix, file writer, foreground notification and reply helper, so all three
 * services answer in the same form.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * private files, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of the extras and broadcast actions for the loader, saver and updater; changing it
     * changes every action their receivers filter on.
     */
    static final String PREFIX = "com.sampledev.djanjingbanget.tiktokviral.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Taken up before any file work, so the service is in the foreground for the whole write.
        startInForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // An unregistered name is turned into an IOException only so it reaches the same ERROR
            // reply as a failed write.
            if (map == null) {
                throw new FileNotFoundException("No cache registered as " + filename);
            }
            write(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(this, "AudioCacheSaver.broadcast." + result, intent);
        // Passing true also removes the notification; the IntentService stops itself once its
        // queue is empty.
        stopForeground(true);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's old contents rather than appending to them.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // toJson runs under the map's lock, so the snapshot is not changed by other threads
            // while it is being built.
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so they
     * must show a notification of their own while they work.
     */
    static void startInForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void reply(Context context, String action, Intent request) {
        // Example: action AudioCacheSaver.broadcast.SAVED is sent as PREFIX followed by that text.
        Intent intent = new Intent(PREFIX + action);
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, filename included, lets a receiver tell which request this
        // answers.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
