/*
 * Immutable value for one playlist entry; AudioService parses path as a URI when the track plays,
 * and title labels both the track list and the artwork.
 */
package com.quaritec.djanjingbanget.tiktokviral;

/**
 * One track of a playlist: what it is called, where it is played from, and what kind it is.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
