package com.brilenia.murlan.multipl.vo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.brilenia.murlan.util.db.model.RealTimeMessage;
import com.brilenia.murlan.util.db.model.RoomPlayer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Bundles a real-time message with the room it belongs to: the participants, the local player's
 * id, the API client, the room id and an operation name.
 */
public class MessageContainerVo implements Serializable {

	private RealTimeMessage rtm;
	private ArrayList<RoomPlayer> mParticipants;
	// The Murlan participants in this room.

	private String mMyId;
	private GoogleApiClient mGoogleApiClient;
	private String mRoomId;

	private String operation;

	/**
	 * @return the mParticipants
	 */
	public ArrayList<RoomPlayer> getMParticipants() {
		// Returns the stored list itself, so changes made by the caller show up here.
		return mParticipants;
	}

	/**
	 * @param players
	 *            the mParticipants to set
	 */
	public void setMParticipants(ArrayList<RoomPlayer> players) {
		// Keeps the reference it is given, so later changes to that list are seen here.
		mParticipants = players;
	}

	/**
	 * @return the rtm
	 */
	public RealTimeMessage getRtm() {
		return rtm;
	}

	/**
	 * @param rtm
	 *            the rtm to set
	 */
	public void setRtm(RealTimeMessage rtm) {
		this.rtm = rtm;
	}

	/**
	 * @return the mMyId
	 */
	public String getMMyId() {
		return mMyId;
	}

	/**
	 * @param myId
	 *            the mMyId to set
	 */
	public void setMMyId(String myId) {
		mMyId = myId;
	}

	/**
	 * @return the mGoogleApiClient
	 */
	public GoogleApiClient getMGoogleApiClient() {
		return mGoogleApiClient;
	}

	/**
	 * @param googleApiClient
	 *            the mGoogleApiClient to set
	 */
	public void setMGoogleApiClient(GoogleApiClient googleApiClient) {
		mGoogleApiClient = googleApiClient;
	}

	/**
	 * @return the mRoomId
	 */
	public String getMRoomId() {
		return mRoomId;
	}

	/**
	 * @param roomId
	 *            the mRoomId to set
	 */
	public void setMRoomId(String roomId) {
		mRoomId = roomId;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * @param operation
	 *            the operation to set
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

}
