/*
 * Runs each request on the IntentService worker thread and always ends with exactly one local
 * broadcast.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers its map with
 * AudioCacheService under that name, and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            // When read throws, registerMap is never called, so nothing is registered under this
            // name by this request.
            AudioCacheService.registerMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "AudioCacheLoader.broadcast." + result, intent);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (Scanner in = new Scanner(context.openFileInput(filename), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty file has no token, the text is empty, and JSON parsing
            // then fails as ERROR.
            String text = in.useDelimiter("\\A").hasNext() ? in.next() : "";
            // Scanner swallows read errors and just ends the input, so the stored exception is
            // rethrown here; otherwise a cut-off read would be parsed as if it were the whole
            // file.
            if (in.ioException() != null) {
                throw in.ioException();
            }
            return AudioCacheMap.fromJson(text, AudioCacheService.getDefaultCapacity());
        }
    }
}
