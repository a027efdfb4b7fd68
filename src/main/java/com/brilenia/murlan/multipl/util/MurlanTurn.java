/*
 * Converts one turn, made of a free string and a turn counter, to UTF-8 JSON bytes and back.
 * persist writes both fields; unpersist builds a new turn and fills only the fields present in the
 * JSON.
 */
package com.brilenia.murlan.multipl.util;

import com.brilenia.murlan.log.LocalLog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MurlanTurn {
    private static final LocalLog log = new LocalLog(MurlanTurn.class);


    /**
     * This stays the empty string when a persisted turn has no data key.
     */
    public String data="";
    public int turnCounter;
	
    public MurlanTurn() {
    }

    public byte[] persist() {
		final String logPrefix = "[persist] ";
		log.debug(logPrefix + "INIT");
		String jsonGameStatusStr = "";

		try {
	        // We need to convert the information to a JSON object for sending
			JSONObject jsonGameStatus = new JSONObject();

	        try {
				jsonGameStatus.put("data", data);
				jsonGameStatus.put("turnCounter", turnCounter);
			} catch (JSONException e) {
				log.error(logPrefix, e);
			}
			
			// Return the representation of this turn as a byte[] in UTF-8 encoding
			jsonGameStatusStr = jsonGameStatus.toString();
			log.debug(logPrefix + "==== PERSISTING\n" + jsonGameStatusStr);
			
	        // The bytes are a JSON object with the keys data and turnCounter, for example data "x"
	        // and counter 3.
	        return jsonGameStatusStr.getBytes(Charset.forName("UTF-8"));
		} finally {
			log.debug(logPrefix + "END");
		}
    }

    public static MurlanTurn unpersist(byte[] byteArray) {

		final String logPrefix = "[unpersist] ";
		log.debug(logPrefix + "INIT");

		try {
	        if (byteArray == null) {
	            log.debug(logPrefix + "Empty array---possible bug.");
	            // Null input gives a default turn, with empty data and counter 0, rather than
	            // null.
	            return new MurlanTurn();
	        }

			// Try to convert the byte array into a UTF-8 string
			String jsonGameStatusStr;
			try {
				jsonGameStatusStr = new String(byteArray, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(logPrefix, e);
				return null;
			}
			log.debug(logPrefix + "====UNPERSIST \n" + jsonGameStatusStr);
			
	        MurlanTurn murlanTurn = new MurlanTurn();
	        JSONObject jsonData;
			try {
				jsonData = new JSONObject(jsonGameStatusStr);
				// A missing key leaves its default, so a JSON object holding only turnCounter 3
				// yields empty data and counter 3.
				if (jsonData.has("data")) {
					murlanTurn.data = jsonData.getString("data");
				}
		        if (jsonData.has("turnCounter")) {
		        	murlanTurn.turnCounter = jsonData.getInt("turnCounter");
		        }
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse error the turn keeps whatever fields were read before the exception.
				return murlanTurn;
			}

	        return murlanTurn;
		} finally {
			log.debug(logPrefix + "END");
		}
    }
}
