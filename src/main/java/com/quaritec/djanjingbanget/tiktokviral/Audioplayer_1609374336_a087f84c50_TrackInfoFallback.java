/*
 * Shows the track info dialog without tags: the title and description come from the item, artist,
 * album, genre and notes are emptied, and the same steps as the listener follow.
 */
package com.quaritec.djanjingbanget.tiktokviral;

final class Audioplayer_1609374336_a087f84c50_TrackInfoFallback implements Runnable {

    final Audioplayer_1609374336_a087f84c50 host;

    final AudioItem item;

    Audioplayer_1609374336_a087f84c50_TrackInfoFallback(Audioplayer_1609374336_a087f84c50 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        host.removeDialog(3);
        host.cancelTrackInfoFallback();
        host.dropTrackInfoRequest();
        host.infoTitle = item.title;
        host.infoArtist = "";
        host.infoAlbum = "";
        host.infoGenre = "";
        host.infoNotes = "";
        host.infoDescription = item.description;
        // Rebuilt only after every field is set, so dialog 2 shows this track's values.
        host.rebuildTrackInfoDialog();
        host.trackInfoLoaded = true;
        host.showDialog(2);
    }

}
