/*
 * Binds AudioplayerActivity to its own PlaylistManager class and string arrays. It holds the
 * fields its helper classes write: the track-info fields filled by the listener or the fallback
 * and read back when dialog 2 is built, and the URL of artwork that failed to load.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Intent;

/**
 * The first audio player screen, with its playlist through Audioplayer_1603771225_0399f3a508_PlaylistManager.
 */
public class Audioplayer_1603771225_0399f3a508 extends AudioplayerActivity {
    /** The artwork that could not be loaded, as its artwork listener records it. */
    String artworkUrl;
    /**
     * Read by trackInfoTitle and trackInfoMessage only when dialog 2 is rebuilt.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;

    @Override
    String actionPrefix() {
        return Audioplayer_1603771225_0399f3a508_PlaylistManager.getKeyPrefix();
    }

    @Override
    String extraPrefix() {
        // Extras use this fixed prefix, while actions use the manager's key prefix.
        return "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1603771225_0399f3a508_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1603771225_0399f3a508_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1603771225_0399f3a508_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // Files, titles, descriptions and track types, in the order buildPlaylist reads them.
        return new int[] {R.array.audioplayer_1603771225_files, R.array.audioplayer_1603771225_titles,
                R.array.audioplayer_1603771225_descriptions, R.array.audioplayer_1603771225_track_types};
    }

    @Override
    String trackInfoTitle() {
        return trackTitle;
    }

    @Override
    String trackInfoMessage() {
        // Five format arguments fill the string's placeholders, in this order.
        return getString(R.string.audioplayer_1603771225_track_info, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }

    @Override
    ArtworkLoader.Listener artworkListener(AudioItem item) {
        // Each call makes a new object bound to the given item, so a late answer still describes
        // the track it was made for.
        return new Audioplayer_1603771225_0399f3a508_ArtworkListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1603771225_0399f3a508_TrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audioplayer_1603771225_0399f3a508_TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audioplayer_1603771225_0399f3a508_TrackInfoFailure(this);
    }
}
