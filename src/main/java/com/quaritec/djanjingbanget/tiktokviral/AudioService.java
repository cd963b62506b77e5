/*
 * Holds the current playlist in a static field that callers set before starting the service, while
 * PLAY intents carry only a position. onStartCommand resolves that position against whatever
 * playlist is current when the intent arrives. One MediaPlayer is created lazily, reset for each
 * track, and starts itself when asynchronous preparation ends. The service is started, not bound,
 * and is not recreated after the system kills it.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the PlaylistManagers hand it: a PLAY intent names the
 * track by its position in that playlist.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.quaritec.djanjingbanget.tiktokviral.AudioService.action.PLAY";
    static final String EXTRA_POSITION = "com.quaritec.djanjingbanget.tiktokviral.AudioService.extra.POSITION";

    /**
     * volatile, so a playlist set from another thread is seen by onStartCommand on the main
     * thread.
     */
    private static volatile Playlist playlist;

    private MediaPlayer mediaPlayer;

    /**
     * A PlaylistManager loaded this playlist: it is the one played from now on.
     */
    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * A PlaylistManager expanded a playlist into this one: it is the one played from now on.
     */
    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Plays the track at position of the given playlist, which becomes the one played.
     */
    static void play(Context context, Playlist from, int position) {
        // Set before the intent is sent, so the position refers to this playlist.
        playlist = from;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_POSITION, position));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Playlist current = playlist;
        // -1 stands for no position, and the range check below rejects it.
        int position = (intent != null) ? intent.getIntExtra(EXTRA_POSITION, -1) : -1;
        // Example: with 5 tracks, positions 0 to 4 play, and 5 or -1 is ignored; a null intent
        // also does nothing.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && current != null
                && position >= 0 && position < current.tracks.size()) {
            play(current.tracks.get(position));
        }
        return START_NOT_STICKY;
    }

    private void play(AudioItem track) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Start is left to the prepared callback, because prepareAsync returns before the
            // player is ready.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        }
        // reset returns the player to idle so a new data source can be set, even during playback
        // or preparation.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(this, Uri.parse(track.path));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened is only logged, and nothing plays.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind.
        return null;
    }
}
