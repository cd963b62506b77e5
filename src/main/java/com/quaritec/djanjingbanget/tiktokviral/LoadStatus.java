/*
 * Lists the stages of loading, expanding and saving a playlist, each with its in-progress,
 * finished and failure outcomes.
 */
package com.quaritec.djanjingbanget.tiktokviral;

/**
 * Where a PlaylistManager's last request stands. The managers store it by name.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
