/*
 * Runs in the foreground on the worker thread, like the saver. It uses the map registered under
 * the filename when there is one, or else reads the file, or else starts an empty map. It marks
 * the key downloaded and writes the whole map back.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: KEY is
 * marked downloaded to PATH in AUDIO_CACHE_FILENAME, and the answer, SAVED or ERROR, carries the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this);
        String filename = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // A registered map is changed in place, so the service's copy sees the new state too;
            // a map read from disk or made fresh is only written out, never registered.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is no error: the key becomes the first entry, and write
                    // creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // For a new key, item() adds it here and may evict the oldest entry.
            map.setFilePath(key, intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.PATH"));
            map.setDownloaded(key, true);
            // A map read from disk or made fresh has no statusListener, so this change notifies
            // nothing for it.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
