package ae.mivotro.SurahYasinMp3;

/**
 * Status of the playlist managers' last load, expansion or save. The name is stored in the
 * managers' preferences and sent in their broadcasts.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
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
