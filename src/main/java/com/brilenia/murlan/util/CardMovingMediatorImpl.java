/*
 * Decides whether a dragged card was dropped close enough to the layout that holds it, and
 * provides a hook for the move itself. The drop point is tested against the parent's bounds,
 * widened by one card width and height on each side. handleMove only logs.
 */
package com.brilenia.murlan.util;

import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brilenia.murlan.log.LocalLog;

/**
 * Mediator handling and validating a move of the card
 */
public class CardMovingMediatorImpl implements CardMovingMediator{

	private static final LocalLog log = new LocalLog(CardMovingMediatorImpl.class);
	
	/**
	 * Checks if the destination is allowed
	 * @param cardView
	 * @param dragEvent
	 * @return
	 */
	@Override
	public boolean isValidMove(View cardView, DragEvent dragEvent) {
		log.debug("[isValidMove] " + "INIT");
		// Starts as true, so if anything below throws (for instance a parent that is not a
		// LinearLayout, which makes the cast fail), the error is logged and the move is still
		// accepted.
		boolean result = true;
		try {
			LinearLayout owner = (LinearLayout) cardView.getParent();
			
			log.debug("[isValidMove] " + "dragEvent.getX(): " + dragEvent.getX()
					+ " owner.getX(): " + owner.getX() + " "
						+ "view width: " + cardView.getWidth());
			log.debug("[isValidMove] " + "dragEvent.getX() > (owner.getX() - view.getWidth()): "
						+ (dragEvent.getX() > (owner.getX() - cardView.getWidth())));
			
			log.debug("[isValidMove] " + "dragEvent.getY(): " + dragEvent.getY()
					+ " owner.getY(): " + owner.getY() + " "
						+ "view height: " + cardView.getHeight());
			log.debug("[isValidMove] " + "dragEvent.getY() > (owner.getY() - view.getHeight()): "
					+ (dragEvent.getY() > (owner.getY() - cardView.getHeight())));
			
			// Accepts only when the drop point lies strictly inside the parent's box grown by one
			// card size on every side. With the parent from x 100 to 400 and a card 50 wide, x
			// must fall between 50 and 450, with both ends excluded.
			result = ((dragEvent.getX() > (owner.getX() - cardView.getWidth())
				&& dragEvent.getY() > (owner.getY() - cardView.getHeight())
				&& dragEvent.getX() < (owner.getRight() + cardView.getWidth())
				&& dragEvent.getY() < (owner.getBottom() + cardView.getHeight())));
			
		} catch (Throwable e) {
			log.error("[isValidMove] ", e);
		} finally {
			log.debug("[isValidMove] " + "END with result: " + result);
		}
		
		return result;
	}

	/**
	 * Handles the card move
	 * @param cardView
	 */
	@Override
	public void handleMove(View cardView) {
		// Only logs entry and exit; no view is changed here.
		log.debug("[handleMove] " + "INIT");
		
		log.debug("[handleMove] " + "END");
	}

}
