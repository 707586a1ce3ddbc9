package com.mivorio.dev717264.app887920;

/**
 * The state of a playlist manager's last request. Stored by name() in the manager's preferences,
 * so renaming a constant breaks statuses that were already stored.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
