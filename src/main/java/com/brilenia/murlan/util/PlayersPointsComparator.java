package com.brilenia.murlan.util;

import com.brilenia.murlan.game.Player;

import java.util.Comparator;

/**
 * Comparator for Players points
 */
public class PlayersPointsComparator 
								implements Comparator<Player> {
	
	private Player player;
	
	public PlayersPointsComparator() {
		super();
	}



	/**
	 * @param player
	 */
	public PlayersPointsComparator(Player player) {
		super();
		this.player = player;
	}



	/**
	 * Implementing the comparator for Players points
	 */
	@Override
	public int compare(Player player1, Player player2) {


		
		// Reversed operands sort the highest score first: 30 against 10 gives -20, so the 30-point
		// player leads. Nulls are not checked, unlike the card comparators.
		return player2.getPoints() - player1.getPoints();
	}
	
	/**
	 * Overriding equals for this comparator
	 */
	@Override
	public boolean equals(Object obj) {
		return player.equals(obj);
	}


}
