/*
 * Holds the string keys the app uses for an intent extra, a room message and the node and field
 * names in its database. The keys are grouped by the node they belong to: authorization, invite
 * boxes and their invites, players, and rooms with their players.
 */
package com.brilenia.murlan.util;

public interface Constants {

	/**
	 * Strings Constants
	 */
	public static final String EXTRA_INVITATION = "invitation";
	
	/**
	 * This is a message text rather than a database node or field name.
	 */
	public static final String MESSAGE_STARTER = "STARTER";
	
	/**
	 * Constants referring to the db
	 * structure
	 */
	
	//Root structure
	public static final String AUTHORIZATION_KEY = "authorization";

	/**
	 * A child key that sits under the authorization node.
	 */
	public static final String AUTHORIZATION_AUTH_PLAYERS_KEY = "authorizedPlayers";
	
	public static final String INVITES_BOX_DB_KEY = "invitesBox";
	
	/**
	 * Has the same text as PLAYERS_DB_DISPLAY_NAME_KEY, but the two constants are separate, so
	 * changing one leaves the other as it is.
	 */
	public static final String INVITES_BOX_DB_DISPLAY_NAME_KEY = "displayName";
	
	public static final String INVITES_BOX_DB_ID_KEY = "invitesBoxId";
	

	public static final String INVITES_BOX_INVITES_DB_KEY = "invites";
	
	public static final String INVITES_BOX_INVITES_DB_INVITE_HOST_NAME_KEY = "inviteHostName";
	
	public static final String INVITES_BOX_INVITES_DB_MILLIS_KEY = "inviteTimeMillis";
	
	/**
	 * Its text "roomId" is the same as ROOMS_DB_ID_KEY.
	 */
	public static final String INVITES_BOX_INVITES_DB_ROOM_NAME_KEY = "roomId";
	
	public static final String INVITES_BOX_INVITES_DB_STATUS_KEY = "inviteStatus";
	

	public static final String PLAYERS_DB_KEY = "players";
	
	public static final String PLAYERS_DB_ACCOUNT_ID_KEY = "accountId";
	
	public static final String PLAYERS_DB_DISPLAY_NAME_KEY = "displayName";
	
	public static final String PLAYERS_DB_EMAIL_KEY = "email";
	
	public static final String PLAYERS_DB_PLAYER_ID_KEY = "playerId";
	
	/**
	 * The stored text is "lastActived", which differs from the constant's own name, so search by
	 * that value when tracing stored data.
	 */
	public static final String PLAYERS_DB_LAST_ACTIVE_MILLIS_KEY = "lastActived";
	
	public static final String PLAYERS_DB_ICON_IMAGE_URI_KEY = "iconImageUri";
	
	public static final String PLAYERS_DB_IS_ACTIVE_KEY = "isActive";
	
	public static final String PLAYERS_DB_DISPLAY_NAME_LOWER_KEY = "displayNameLower";
	

	public static final String ROOMS_DB_KEY = "rooms";
	
	public static final String ROOMS_DB_ID_KEY = "roomId";
	
	public static final String ROOMS_DB_TYPE_KEY = "roomType";
	
	public static final String ROOMS_DB_MESSAGE_KEY = "message";
	
	public static final String ROOMS_DB_MESSAGE_STRING_KEY = "messageString";
	
	public static final String ROOMS_DB_INVITE_ACCEPTED_KEY = "inviteAccepted";
	
	public static final String ROOMS_DB_MIN_PLAYERS_KEY = "minPlayersNumber";
	
	public static final String ROOMS_DB_MAX_PLAYERS_KEY = "maxPlayersNumber";
	
	/**
	 * Shares the text "lastUpdate" with DB_LAST_UPDATE_KEY below.
	 */
	public static final String ROOMS_DB_LAST_UPDATE_MILLIS_KEY = "lastUpdate";
	

	/**
	 * Same text as PLAYERS_DB_KEY, and ROOMS_DB_PLAYER_ID_KEY matches PLAYERS_DB_PLAYER_ID_KEY,
	 * but both are listed with the room keys.
	 */
	public static final String ROOMS_DB_PLAYERS_KEY = "players";
	
	public static final String ROOMS_DB_PLAYER_ID_KEY = "playerId";
	
	//Last update key
	public static final String DB_LAST_UPDATE_KEY = "lastUpdate";
	
}
