/*
 * Callbacks a screen implements to follow invitations: sending and removing them, receiving one,
 * seeing one accepted or declined, a player's invitation database being created, and errors
 * reported as DbFirebaseInvitationsMng.ERRORS values.
 */
package com.brilenia.murlan.util.db;

/**######################################################
 * IDBFirebaseInvitationListener Interface
 * Send/receive invitations.
 #######################################################*/

public interface IDBFirebaseInvitationListener extends IDbFirebaseListener {

    public void onInvitationSent(String playerId, String playerName, String invitationId);

    public void onInvitationRemoved(String invitationId);

    public void onInviteError(DbFirebaseInvitationsMng.ERRORS error);

    public void onInviteDBCreated(String userId);

    public void onInvitationReceived(String roomId, String inviterName);

    public void onInviteAccepted(String roomId, String invitesBoxId);

    public void onInviteDeclined(String roomId, String invitesBoxId);

}
