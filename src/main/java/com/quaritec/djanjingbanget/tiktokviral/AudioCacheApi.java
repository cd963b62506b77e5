/*
 * Lets a bound client start or cancel caching the audio at a source URI.
 */
package com.quaritec.djanjingbanget.tiktokviral;

/**
 * What a bound client asks of the audio download cache.
 */
public interface AudioCacheApi {
    boolean download(String fromUri);

    void cancelDownload(String fromUri);
}
