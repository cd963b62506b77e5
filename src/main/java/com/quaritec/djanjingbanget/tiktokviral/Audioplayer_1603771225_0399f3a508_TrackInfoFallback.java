/*
 * Runs on the main handler once the track-info timeout passes, so the user still gets dialog 2,
 * filled only from the audio item.
 */
package com.quaritec.djanjingbanget.tiktokviral;

final class Audioplayer_1603771225_0399f3a508_TrackInfoFallback implements Runnable {
  final Audioplayer_1603771225_0399f3a508 audioplayer;
   final AudioItem audioItem;

  Audioplayer_1603771225_0399f3a508_TrackInfoFallback(Audioplayer_1603771225_0399f3a508 audioplayer, AudioItem audioItem) {
    this.audioplayer = audioplayer;
	 this.audioItem = audioItem;
  }

  /**
   * Fills the same fields as the track-info listener, but with artist, album, year and comment
   * always blank, then shows dialog 2.
   */
  @Override
  public final void run() {
	// Closing dialog 3 first keeps the progress dialog from staying up under dialog 2.
	this.audioplayer.removeDialog(3);
	this.audioplayer.cancelTrackInfoFallback();
	// The worker's later answer, success or failure, then matches no request and is ignored.
	this.audioplayer.dropTrackInfoRequest();
	// Title and path come from the audio item, so the dialog still shows which track this is.
	this.audioplayer.trackTitle = audioItem.title;
	this.audioplayer.trackArtist = "";
	this.audioplayer.trackAlbum = "";
	this.audioplayer.trackYear = "";
	this.audioplayer.trackComment = "";
	this.audioplayer.trackPath = audioItem.path;
    // Without this the cached dialog 2 would show the previous track's text.
    this.audioplayer.rebuildTrackInfoDialog();
	this.audioplayer.trackInfoShown = true;

	audioplayer.showDialog(2);
}
}
