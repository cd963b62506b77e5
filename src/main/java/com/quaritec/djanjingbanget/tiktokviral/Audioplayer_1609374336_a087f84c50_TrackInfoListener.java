/*
 * Answers a track info request for one item by copying its title, description and any tags into
 * the player activity, cancelling the fallback and showing the rebuilt info dialog.
 */
package com.quaritec.djanjingbanget.tiktokviral;

final class Audioplayer_1609374336_a087f84c50_TrackInfoListener implements TrackInfoListener {

    final Audioplayer_1609374336_a087f84c50 host;

    final AudioItem item;

    Audioplayer_1609374336_a087f84c50_TrackInfoListener(Audioplayer_1609374336_a087f84c50 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Null info clears artist, album and genre to empty strings so values from an earlier track
     * are not shown. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        host.removeDialog(3);
        host.cancelTrackInfoFallback();
        // The title always comes from the item, as TrackInfo carries no title.
        host.infoTitle = item.title;
        if (info != null) {
            host.infoArtist = info.artist;
            host.infoAlbum = info.album;
            host.infoGenre = info.genre;
        }
        else {
            host.infoArtist = "";
            host.infoAlbum = "";
            host.infoGenre = "";
        }
        // Notes stay empty and the description comes from the item, whatever the tags hold.
        host.infoNotes = "";
        host.infoDescription = item.description;
        host.rebuildTrackInfoDialog();
        host.trackInfoLoaded = true;
        host.dropTrackInfoRequest();
        host.showDialog(2);
    }

}
