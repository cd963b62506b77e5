/*
 * Told each new download status of a cache entry, identified by its key.
 */
package com.quaritec.djanjingbanget.tiktokviral;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
