package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

/**
 * Stand-in for a Play Games room invitation, as read from a sign-in's connection hint. The local
 * sign-in gives no hint, so none is ever made.
 */
public interface Invitation extends Parcelable {

    String getInvitationId();
}
