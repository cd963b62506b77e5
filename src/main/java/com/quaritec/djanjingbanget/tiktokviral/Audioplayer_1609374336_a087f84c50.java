/*
 * Adapts the shared audio player activity to one playlist: prefixes, the load intent and the
 * current playlist all come from Audioplayer_1609374336_a087f84c50_PlaylistManager, and the track
 * list comes from four string-array resources. Artwork and track-info work goes to small helper
 * objects that keep a reference to this activity and write their results into its package-private
 * fields. The track info dialog then reads those fields back through trackInfoTitle and
 * trackInfoMessage, so the fields are filled before the dialog is rebuilt.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Intent;

/**
 * The second audio player screen, with its playlist through Audioplayer_1609374336_a087f84c50_PlaylistManager.
 */
public class Audioplayer_1609374336_a087f84c50 extends AudioplayerActivity {
    /** The artwork that could not be loaded, as its artwork listener records it. */
    String artworkUrl;
    /**
     * Set, with the fields below, by the track info listener or its fallback just before the
     * dialog is rebuilt; read back by trackInfoTitle and trackInfoMessage.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoDescription;
    /**
     * Set true by both the listener and the fallback once the fields are filled and the dialog
     * rebuilt.
     */
    boolean trackInfoLoaded;

    @Override
    String actionPrefix() {
        return Audioplayer_1609374336_a087f84c50_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609374336_a087f84c50_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609374336_a087f84c50_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609374336_a087f84c50_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // The order files, titles, descriptions, types matches the parameters of
        // PlaylistExpander.addTracks.
        return new int[] {R.array.audioplayer_1609374336_files, R.array.audioplayer_1609374336_titles,
                R.array.audioplayer_1609374336_descriptions, R.array.audioplayer_1609374336_track_types};
    }

    @Override
    String trackInfoTitle() {
        return infoTitle;
    }

    @Override
    String trackInfoMessage() {
        // Filled in format order artist, album, genre, notes, description; the helpers shown
        // always leave notes empty.
        return getString(R.string.audioplayer_1609374336_track_info, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription);
    }

    @Override
    ArtworkLoader.Listener artworkListener(AudioItem item) {
        return new Audioplayer_1609374336_a087f84c50_ArtworkListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1609374336_a087f84c50_TrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audioplayer_1609374336_a087f84c50_TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audioplayer_1609374336_a087f84c50_TrackInfoFailure(this);
    }
}
