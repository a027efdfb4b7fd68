/*
 * Counts down a turn and, when the time runs out, passes the hand on the game play it was given.
 * Ticks only log.
 */
package com.brilenia.murlan.util;

import android.os.CountDownTimer;

import com.brilenia.murlan.game.MultiPlayerGamePlay;
import com.brilenia.murlan.log.LocalLog;

import java.util.concurrent.TimeUnit;

/**
 * Counter Class to manage the Timer
 */
public class CounterClass extends CountDownTimer {

	private static final LocalLog log = new LocalLog(CounterClass.class);
	
	private MultiPlayerGamePlay gamePlay;
	
	public CounterClass(long millisInFuture, long countDownInterval, 
			MultiPlayerGamePlay gamePlay) {
        super(millisInFuture, countDownInterval);
        // onFinish calls this game play, so it must not be null.
        this.gamePlay = gamePlay;
    }

	@Override
	public void onTick(long millisUntilFinished) {
		
		log.debug("[onTick] execute");
		int counter = new Long(TimeUnit.MICROSECONDS.toSeconds(millisUntilFinished) 
        - TimeUnit.MINUTES.toSeconds(millisUntilFinished)).intValue();

	}


	@Override
	public void onFinish() {
		// Passing with a null argument is the action taken when the countdown ends.
		log.debug("[onFinish] execute");
		
		//Calling the pass, which is the neutral action
		gamePlay.passHand(null);
    }
	
}
