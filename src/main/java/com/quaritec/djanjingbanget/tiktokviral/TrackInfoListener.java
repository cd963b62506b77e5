/*
 * Callback that receives the result of one track info request.
 */
package com.quaritec.djanjingbanget.tiktokviral;

/**
 * Answers a track info request; info is null when the track has no tags.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
