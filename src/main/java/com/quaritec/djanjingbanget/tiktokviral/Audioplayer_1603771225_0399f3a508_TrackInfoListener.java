/*
 * Receives the worker's tag result on the main thread, only while its request is still current,
 * and turns it into dialog 2. It closes the progress dialog, stops the timeout, and copies artist,
 * album and year into the screen's fields. It then rebuilds and shows the dialog.
 */
package com.quaritec.djanjingbanget.tiktokviral;

final class Audioplayer_1603771225_0399f3a508_TrackInfoListener
        implements TrackInfoListener {
	final Audioplayer_1603771225_0399f3a508 audioplayer;
	final AudioItem audioItem;

	Audioplayer_1603771225_0399f3a508_TrackInfoListener(Audioplayer_1603771225_0399f3a508 audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	/**
	 * Title and path always come from the audio item, not from songInfo.
	 */
	@Override
	public final void onTrackInfo(TrackInfo songInfo) {
		this.audioplayer.removeDialog(3);
		// Stopping the timeout here keeps the fallback from replacing the tags with blanks ten
		// seconds later.
		this.audioplayer.cancelTrackInfoFallback();
		this.audioplayer.trackTitle = audioItem.title;
		// A null songInfo blanks artist, album and year, so values from a previous track never
		// carry over.
		if (songInfo != null) {
			this.audioplayer.trackArtist = songInfo.artist;
			this.audioplayer.trackAlbum = songInfo.album;
			this.audioplayer.trackYear = songInfo.year;
		} else {
			this.audioplayer.trackArtist = "";
			this.audioplayer.trackAlbum = "";
			this.audioplayer.trackYear = "";
		}
		// The comment is always cleared, whatever songInfo holds.
		this.audioplayer.trackComment = "";
		this.audioplayer.trackPath = audioItem.path;
		// Must come before showDialog(2), or the dialog built for an earlier track is shown again.
		this.audioplayer.rebuildTrackInfoDialog();
		// All track fields are filled before this flag is set and before dialog 2 is shown.
		this.audioplayer.trackInfoShown = true;
		// The request is answered, so it stops being current and nothing else is accepted for it.
		this.audioplayer.dropTrackInfoRequest();
		this.audioplayer.showDialog(2);
	}

}
