/*
 * Ends a failed track-info read by closing the progress dialog and showing a long toast; the
 * activity has already cancelled the fallback and dropped the request.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.widget.Toast;

final class Audioplayer_1603771225_0399f3a508_TrackInfoFailure implements Runnable {
	final Audioplayer_1603771225_0399f3a508 audioplayer;

	Audioplayer_1603771225_0399f3a508_TrackInfoFailure(Audioplayer_1603771225_0399f3a508 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
