/*
 * Receives the outcome of one artwork request for a single track and reports it to the player
 * activity: a loaded image goes to showArtwork together with the item it was requested for, and
 * some failures leave the image URL in the activity's artworkUrl field.
 */
package com.quaritec.djanjingbanget.tiktokviral;

final class Audioplayer_1609374336_a087f84c50_ArtworkListener implements ArtworkLoader.Listener {

    final Audioplayer_1609374336_a087f84c50 host;

    final AudioItem item;

    Audioplayer_1609374336_a087f84c50_ArtworkListener(Audioplayer_1609374336_a087f84c50 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onArtworkLoaded(Artwork art) {
        host.showArtwork(item, art);
    }

    @Override
    public final void onArtworkError(String imageURL, int remoteStatus) {
        // Only the codes -3 and ERROR_LOAD_FAILED store the URL in host.artworkUrl; any other
        // value is ignored.
        switch (remoteStatus) {
            case -3:
            case ArtworkLoader.ERROR_LOAD_FAILED:
                host.artworkUrl = imageURL;
                break;
            default:
                break;
        }
    }

}
