/*
 * Holds the artist, album, year and genre tags of a track, read once through Android's
 * MediaMetadataRetriever; missing tags become empty strings.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags of the track at path, a file path or a URI; null when it has none. It takes
     * a while, so it is called off the main thread. A track that cannot be read throws.
     */
    static TrackInfo read(Context context, String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // path is parsed as a URI, so a plain file path becomes a URI with no scheme.
            retriever.setDataSource(context, Uri.parse(path));
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null only when all four tags are missing; with just an artist present, the other
            // three become "".
            if (artist == null && album == null && year == null && genre == null) {
                return null;
            }
            return new TrackInfo(blankIfNull(artist), blankIfNull(album), blankIfNull(year), blankIfNull(genre));
        } finally {
            // Released in finally, so the retriever is freed also when reading throws.
            retriever.release();
        }
    }

    private static String blankIfNull(String value) {
        return (value != null) ? value : "";
    }
}
