package com.brilenia.murlan.util;

import android.view.DragEvent;
import android.view.View;

/**
 * Mediator handling and validating a move of the card
 */
public interface CardMovingMediator {

	/**
	 * Checks if the destination is allowed
	 * @param cardView
	 * @param dragEvent
	 * @return
	 */
	public boolean isValidMove(View cardView, DragEvent dragEvent);
	
	/**
	 * Handles the card move
	 * @param cardView
	 */
	public void handleMove(View cardView);
}
