package com.quaritec.djanjingbanget.tiktokviral;

final class Audioplayer_1609374336_a087f84c50_ArtworkListener implements ArtworkLoader.Listener {

    final Audioplayer_1609374336_a087f84c50 host;

    final AudioItem item;

    Audioplayer_1609374336_a087f84c50_ArtworkListener(Audioplayer_1609374336_a087f84c50 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onArtworkLoaded(Artwork info) {
        host.showArtwork(item, info);
    }

    @Override
    public final void onArtworkError(String callbackHandleId, int callbackArgArraySize) {
        // Only the codes -3 and -1 store the given string in host.statusMessage; any other value
        // is ignored.
        switch (callbackArgArraySize) {
            case -3:
            case -1:
                host.statusMessage = callbackHandleId;
                break;
            default:
                break;
        }
    }

}
