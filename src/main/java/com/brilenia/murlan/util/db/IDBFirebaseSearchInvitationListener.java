package com.brilenia.murlan.util.db;

import com.brilenia.murlan.util.db.model.Invitation;

import java.util.List;

/**
 * Interact with Firebase Database when searching invitation results are ready
 */
public interface IDBFirebaseSearchInvitationListener extends IDbFirebaseListener {

    /**
     * Triggered when a result of invitation has been found among current player invitations
     *
     * @param invites the list of invitations and/or data related to them
     */
    void onInvitesSearchResult(List<Invitation> invites);

    /**
     * Triggered when an invite has been declined by a player
     *
     * @param roomId room id of the declined invite
     * @param invitesBoxId invites box id of the player declining the invite
     */
    void onInviteDeclined(String roomId, String invitesBoxId);

    /**
     * Triggered when error happened during invite search
     *
     * @param errorCode error code
     * @param errorMsg error message
     */
    void onInvitesSearchError(int errorCode, String errorMsg);
}
