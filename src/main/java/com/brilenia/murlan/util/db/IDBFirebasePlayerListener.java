package com.brilenia.murlan.util.db;

/**
 * Firebase database listener for players changes
 */
public interface IDBFirebasePlayerListener extends IDbFirebaseListener {

    /**
     * Triggered when player record has been updated
     *
     * @param key player key
     * @param displayName player display name
     * @param isActive true if online
     */
    void onPlayerUpdated(String key, String displayName, boolean isActive);

    /**
     * Triggered when player record has been created
     *
     * @param key player key
     */
    void onPlayerCreated(String key);

    /**
     * Triggered when error happened during database requests
     *
     * @param error ERRORS
     */
    void onPlayerError(DbFirebasePlayersMng.ERRORS error);

}
