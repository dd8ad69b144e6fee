/*
 * Names every step and outcome of loading, saving and expanding a playlist, as status values.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * The last thing PlaylistManager did or is doing.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING
}
