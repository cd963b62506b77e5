/*
 * A mutable record of one cached download's status, file path, completion flag and progress.
 */
package com.quaritec.djanjingbanget.tiktokviral;

/**
 * One entry of an AudioCacheMap: where the download from a URI is kept and how far it got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String filePath = "";
    public boolean downloaded;
    public int progress;

    /**
     * Gives a new item on each call, so changing it affects no other entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
