/*
 * Wraps one Glide bitmap request per call and turns Glide's two outcomes into calls on the
 * caller's Listener. Success arrives wrapped in an Artwork that keeps the requested URL. Failure
 * reports that URL with ERROR_LOAD_FAILED as the status.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads artwork through Glide and answers on the main thread.
 */
public final class ArtworkLoader {
    /** The status onArtworkError gets when the picture cannot be fetched or decoded. */
    public static final int ERROR_LOAD_FAILED = -1;

    public interface Listener {
        void onArtworkLoaded(Artwork art);

        void onArtworkError(String imageURL, int remoteStatus);
    }

    /**
     * Holds only a static helper, so no instance is ever made.
     */
    private ArtworkLoader() {
    }

    public static void load(Context context, final String url, final Listener listener) {
        // The URL is captured by the anonymous target, so each callback can report which request
        // it answers.
        Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                listener.onArtworkLoaded(new Artwork(url, bitmap));
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // The exception and error drawable are dropped; the listener learns only the URL
                // and the fixed status.
                listener.onArtworkError(url, ERROR_LOAD_FAILED);
            }
        });
    }
}
