/*
 * Runs when track info cannot be obtained: it removes dialog 3, as the listener and fallback also
 * do first, and shows a long toast saying the info is unavailable.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.widget.Toast;

final class Audioplayer_1609374336_a087f84c50_TrackInfoFailure implements Runnable {

    final Audioplayer_1609374336_a087f84c50 host;

    Audioplayer_1609374336_a087f84c50_TrackInfoFailure(Audioplayer_1609374336_a087f84c50 host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.removeDialog(3);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
