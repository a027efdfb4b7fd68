package com.brilenia.murlan.util.db;

import com.brilenia.murlan.util.db.model.Player;

import java.util.List;

/**
 * Firebase database listener for players search results changes
 */
public interface IDBFirebaseSearchPlayerListener extends IDbFirebaseListener {

    /**
     * Triggered when player search is finished successfully
     *
     * @param results the list of players objects found
     */
    void onSearchResult(List<Player> results);

    /**
     * Triggered when error happened during player search
     *
     * @param error error code
     * @param errorMsg error message
     */
    void onSearchError(int error, String errorMsg);

}
