/*
 * Pairs a decoded bitmap with the URL it was loaded from, so a listener knows which request
 * answered.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.graphics.Bitmap;

/**
 * A loaded picture and the address it came from.
 */
public class Artwork {
    public final String url;
    public final Bitmap bitmap;

    public Artwork(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }
}
