/*
 * Adapts ArtworkLoader's callbacks for the first player screen: loaded artwork goes to showArtwork
 * with the bound item, and an error only records the URL on the screen.
 */
package com.quaritec.djanjingbanget.tiktokviral;

/**
 * Bound to one audio item. Loaded artwork is handed to the player together with that item.
 */
final class Audioplayer_1603771225_0399f3a508_ArtworkListener implements ArtworkLoader.Listener {
  final Audioplayer_1603771225_0399f3a508 audioplayer;
   final AudioItem audioItem;

  Audioplayer_1603771225_0399f3a508_ArtworkListener(Audioplayer_1603771225_0399f3a508 audioplayer, AudioItem audioItem)
  {
    this.audioplayer = audioplayer;
	 this.audioItem = audioItem;
  }

  @Override
  public final void onArtworkLoaded(Artwork art)
  {
	  this.audioplayer.showArtwork(audioItem, art);
  }

	@Override
	public final void onArtworkError(final String imageURL, int remoteStatus)
	{
	  // Only statuses -3 and ERROR_LOAD_FAILED record the URL. Any other error leaves artworkUrl
	  // unchanged.
	  if ((remoteStatus == -3) || (remoteStatus == ArtworkLoader.ERROR_LOAD_FAILED)) {
		  this.audioplayer.artworkUrl = imageURL;
	  }
	}
}
