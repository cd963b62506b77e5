package com.quaritec.djanjingbanget.tiktokviral;

/**
 * Bound to one audio item. Loaded artwork is handed to the player together with that item.
 */
final class Audioplayer_1603771225_0399f3a508_ArtworkListener implements ArtworkLoader.Listener {
  final Audioplayer_1603771225_0399f3a508 audioplayer;
   final AudioItem audioItem;

  Audioplayer_1603771225_0399f3a508_ArtworkListener(Audioplayer_1603771225_0399f3a508 paramAudioplayer_1603771225_0399f3a508, AudioItem paramAudioItem)
  {
    this.audioplayer = paramAudioplayer_1603771225_0399f3a508;
	 audioItem = paramAudioItem;
  }

  @Override
  public final void onArtworkLoaded(Artwork art)
  {
	  this.audioplayer.showArtwork(audioItem, art);
  }

	@Override
	public final void onArtworkError(final String imageURL, int remoteStatus)
	{
	  // Only statuses -3 and -1 record the URL. Any other error leaves artworkUrl unchanged.
	  if ((remoteStatus == -3) || (remoteStatus == -1)) {
		  this.audioplayer.artworkUrl = imageURL;
	  }
	}
}
