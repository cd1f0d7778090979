package com.brameto.laguyelseterbaikoffline;

/** Where the playlist manager is with a playlist; stored by name in its preferences. */
public enum LoadStatus {
    /**
     * Because statuses are stored by name, renaming a constant makes saved values unreadable.
     */
    UNKNOWN,
    LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
