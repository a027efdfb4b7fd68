package com.brilenia.murlan.game;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;
import com.brilenia.murlan.util.db.model.RoomPlayer;
import com.brilenia.murlan.view.RoundImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack{

	private static final LocalLog log=new LocalLog(MultiPlayerGamePlay.class);

	private String mMyId;
	
	ArrayList<RoomPlayer> mParticipants = null;
	
	protected FrameLayout chronometerFrame_0;
	protected FrameLayout chronometerFrame_1;
	protected FrameLayout chronometerFrame_2;
	protected FrameLayout chronometerFrame_3;
	protected TextView chronometerText_0;
	protected TextView chronometerText_1;
	protected TextView chronometerText_2;
	protected TextView chronometerText_3;
	private CountDownTimer countDownTimer;
	
	protected ImageView[] noneProfileImg;
	
	//Loading variable on start new hand/game
	private Handler lHandler;
	private Runnable lStartingRunable;
	private TextView newHandloadingCountText;
	private int newHandLoadingCount = 10;
	private int newGameLoadingCount = 20;

	private int countTimeElapse = 1000;
	private int winnerPopUpCountdown = 7;

	Button throwBtnMltpl;
	
	boolean throwingauto = false;
	
	
	/**
	 * A null player or photo uri gets the default icon. A round image made earlier is reused.
	 * Otherwise the photo loads asynchronously, and the image view and cache are set later in the
	 * callback.
	 */
	private void setProfileImageFromUri(final Player player, final ImageView imgView){
		log.debug("[setProfileImageFromUri] "+"INIT");
		if(player==null || player.getPlPhotoUri()==null){
			log.debug("[setProfileImageFromUri] "+"Player photo uri is null");
			Bitmap profileBtmp=BitmapFactory.decodeResource(activity.getResources(), R.drawable.none_profile_icon);
			RoundImage roundImg=new RoundImage(profileBtmp);
			imgView.setImageDrawable(roundImg);
			if(player!=null){
        		player.setRoundImage(roundImg);
			}
		}else{
			if(player.getRoundImage()!=null){
				log.debug("[setProfileImageFromUri] "+"Player rounded photo is created before. I'm using it");
				//round image is created.
				setRoundProfileImg(player.getRoundImage(),imgView);
			}else{
				log.debug("[setProfileImageFromUri] "+"Creating rounded photo for player "+player.getName());
				//round image is not created. Let's create it here.
				ImageManager.create(activity).loadImage(new ImageManager.OnImageLoadedListener() {
			        @Override
			        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestDrawable) {
			        	try{
			        	    Bitmap profileBtmp;
							// A failed load returns a null drawable, so the default icon is used
							// and cached instead.
							if(drawable==null){
								log.debug("ImageManager.OnImageLoadedListener:"
										+"[onImageLoaded]"+"drawable is null");
								profileBtmp=BitmapFactory.decodeResource(activity.getResources(),
										R.drawable.none_profile_icon);
								prepareAndSetRoundImage(player, imgView, profileBtmp, true);
							}else{
								log.debug("ImageManager.OnImageLoadedListener:"
										+"[onImageLoaded]"+"drawable is not null");
								profileBtmp=((BitmapDrawable)drawable).getBitmap();
								prepareAndSetRoundImage(player, imgView, profileBtmp, true);
							}
			        	}catch(Exception e){
			        		log.error("onImageLoaded", e);
			        	}
			        }
			    }, player.getPlPhotoUri());
				log.debug("[setProfileImageFromUri] "+"END");
			}
		}

	}
	
	private void prepareAndSetRoundImage(Player player, ImageView imgView, Bitmap profileBtmp, boolean createRoundImg){
		log.debug("[prepareAndSetRoundImage] "+"INIT with profileBtmp = "+profileBtmp);
		// A null bitmap leaves the image view unchanged.
		if(profileBtmp!=null){
        	RoundImage roundImg=new RoundImage(profileBtmp);
        	if(createRoundImg){
        		player.setRoundImage(roundImg);	
        	}
        	setRoundProfileImg(roundImg,imgView);
		}
		log.debug("[prepareAndSetRoundImage] "+"END");
	}
	
	private void setRoundProfileImg(RoundImage roundImg,ImageView imgView){
		log.debug("[setRoundProfileImg] "+"INIT");
		try{
			
			imgView.setImageDrawable(roundImg);
			
		}finally{
			log.debug("[setRoundProfileImg] "+"END");
		}
	}
	
	@Override
	public void changeCards(View v) {
		log.debug("[changeCards] "+"INIT");
		try {
			// Toggles card-swap mode. Buttons hidden on entry are tagged "WAS_VISIBLE", so that on
			// exit only those are shown again. Pass keeps its space (INVISIBLE), while throw
			// collapses (GONE).
			if (!this.canChangeCards) {
				if(bottomLayout!=null){
					bottomLayout.setBackground(activity.getResources().
							getDrawable(R.drawable.border));
				}
				this.changeBtn.setActivated(true);
				this.changeBtn.setText(R.string.btn_play_text);
				if(passBtn.getVisibility()==View.VISIBLE){
					passBtn.setTag("WAS_VISIBLE");
					passBtn.setVisibility(View.INVISIBLE);
				}
				if(throwBtnMltpl.getVisibility()==View.VISIBLE){
					throwBtnMltpl.setTag("WAS_VISIBLE");
					throwBtnMltpl.setVisibility(View.GONE);
				}
										
				this.canChangeCards = true;
				
			} else {
				this.changeBtn.setActivated(false);
				this.changeBtn.setText(R.string.btn_change_cards_text);
				if(bottomLayout!=null){
					bottomLayout.setBackground(null);
				}
				if(passBtn.getTag()!=null && "WAS_VISIBLE".equals(passBtn.getTag())){
					passBtn.setTag("");
					passBtn.setVisibility(View.VISIBLE);
				}
				if(throwBtnMltpl.getTag()!=null && "WAS_VISIBLE".equals(throwBtnMltpl.getTag())){
					throwBtnMltpl.setTag("");
					throwBtnMltpl.setVisibility(View.VISIBLE);
				}
					
				this.canChangeCards = false;
			}
		} finally {
			log.debug("[changeCards] "+"END");
		}

	}
	
	/**
	 * Counts down one step per countTimeElapse ms and reposts itself until the count reaches 0.
	 * The count is decremented before posting, so starting from 10 the label shows 9 down to 0,
	 * and startNewHand runs after about 10 posts (about 10 s).
	 */
	private void countAndStartNewHand(){
		newHandLoadingCount--;
		// lHandler and lStartingRunable are shared with countAndStartNewGame. If one countdown is
		// still running when the other starts, the running runnable is reposted instead of a new
		// one, so the two must not overlap.
		if(lHandler==null){
			lHandler=new Handler();
			lStartingRunable = new Runnable() {

				@Override
				public void run() {
						newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));

						if(newHandLoadingCount<=0){
							startNewHand();
							resetNewHandLoadingCount();
						}else{
							countAndStartNewHand();
						}
				}
			};
		}
		log.debug("countTimeElapse: "+countTimeElapse);
		log.debug("loadingCount: "+newHandLoadingCount);
		lHandler.postDelayed(lStartingRunable, countTimeElapse);					
	}
	
	/**
	 * Counts 20 steps down to a new game. The winner popup countdown runs alongside it, so the
	 * refund dialog is closed once 7 steps (about 7 s) have passed.
	 */
	private void countAndStartNewGame(){
		newGameLoadingCount--;
		winnerPopUpCountdown--;
		if(lHandler==null){
			lHandler=new Handler();
			lStartingRunable = new Runnable() {

				@Override
				public void run() {
						newHandloadingCountText.setText(String.valueOf(newGameLoadingCount));

						// The counter is reset even when billing refuses, so no new game starts
						// and the countdown does not repeat on its own.
						if(newGameLoadingCount<=0){
							if(
								((MultiplRealTimeActivity) activity).mBillUtil!=null
								&& 
								((MultiplRealTimeActivity) activity).mBillUtil.canPlayMultiplayer()
								){
								startNewGame();	
							}
							resetNewGameLoadingCount();
						}else{
							// close the winner's time refund dialog once its countdown is over
							if(
								winnerPopUpCountdown<=0
								&&
								((MultiplRealTimeActivity) activity).mBillUtil!=null
								&&
								((MultiplRealTimeActivity) activity).mBillUtil.dialogWinnerTimeRefund!=null
								){
								try{
									((MultiplRealTimeActivity) activity).mBillUtil.dialogWinnerTimeRefund.dismiss();
									((MultiplRealTimeActivity) activity).mBillUtil.dialogWinnerTimeRefund=null;
								}catch(Exception e){
									log.warn("[countAndStartNewGame] Error dismissing dialog",e);
								}
								
							}
							countAndStartNewGame();
						}
				}
			};
		}
		log.debug("countTimeElapse: "+countTimeElapse);
		log.debug("loadingCount: "+newGameLoadingCount);
		lHandler.postDelayed(lStartingRunable, countTimeElapse);					
	}

	
	private void resetNewHandLoadingCount(){
		newHandLoadingCount=10;
		newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));
		resetLocalRunnable();
	}

	private void resetNewGameLoadingCount(){
		newGameLoadingCount=20;
		winnerPopUpCountdown=7;
		newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));
		resetLocalRunnable();
	}
	
	
	/**
	 * Nulling both fields makes the next countdown build a fresh handler and runnable.
	 */
	private void resetLocalRunnable(){

		if(lHandler!=null){
			lHandler.removeCallbacksAndMessages(lStartingRunable);
		}
		lHandler=null;
		lStartingRunable=null;
	}
	
	public void sendPointsToLeaderboard(){
		log.debug("[sendPointsToLeaderboard] "+"INIT");
		try{
			// A zero total is never submitted.
			if(totScore==0){
				log.debug("[sendPointsToLeaderboard] "+"totScore is 0");
				return;
			}
			
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				
				// pointsSended limits submission to one per game. The 5300-point achievement is
				// checked only on that first submission.
				if(pointsSended){
					log.debug("[sendPointsToLeaderboard] "+"Points sended before.");
				}else{
					log.debug("[sendPointsToLeaderboard] "+"Sending score "+totScore);
					Games.Leaderboards.submitScore( mGoogleApiClient,activity.getString( R.string.multiplayer_ranking_id ), totScore );
					pointsSended=true;
					
					
					if(totScore>=5300){
						Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_collect_5300_points);
					}
					
				}

			}else{
				log.debug("[sendPointsToLeaderboard] "+"mGoogleApiClient not connected.");
			}
		}finally{
			log.debug("[sendPointsToLeaderboard] "+"END");
		}
	}
	
	private void setAutoPlayerInfo(Player autoPlayer,int playerIndex){
		log.debug("[setAutoPlayerInfo] "+"INIT");
		try{
			// The display name is 1-based: index 0 shows "Player 1". The photo and cached image
			// are cleared, so a default image is built later.
			autoPlayer.setName("Player "+(playerIndex+1));
			autoPlayer.setPlPhotoUri(null);
			autoPlayer.setRoundImage(null);
			
			int layoutIndex=determineLayoutIndex(playerIndex);

			playerNamesTxtV[layoutIndex].setText(autoPlayer.getName());
			noneProfileImg[layoutIndex].setVisibility(View.GONE);
			
		}finally{
			log.debug("[setAutoPlayerInfo] "+"END");
		}
	}
	
	@Override
	protected void setActiveLayoutToPlay(int activePlayer) {
		log.debug("[setActiveLayoutToPlay] "+"INIT");
		try{
			// The timer is stopped before the layout changes, so at most one countdown runs and
			// only the active frame is shown.
			stopChronometer();
			super.setActiveLayoutToPlay(activePlayer);
			
			
			// The chronometer is shown only for human players and never while cards are being
			// swapped.
			if(game.getPlayers()[activePlayerIndex].isHuman() && !swapingCards){
				switch (activePlayer) {
					case 0:
						this.chronometerFrame_0.setVisibility(View.VISIBLE);
						startChronometer(chronometerText_0);
						break;
					case 1:
						this.chronometerFrame_1.setVisibility(View.VISIBLE);
						startChronometer(chronometerText_1);
						break;
					case 2:
						this.chronometerFrame_2.setVisibility(View.VISIBLE);
						startChronometer(chronometerText_2);
						break;
					case 3:
						this.chronometerFrame_3.setVisibility(View.VISIBLE);	
						startChronometer(chronometerText_3);
						break;
				}
			}

		}finally{
			log.debug("[setActiveLayoutToPlay] "+"END");
		}

	}
	
	public void stopChronometer(){
		log.debug("[stopChronometer] "+"INIT");
		try{
			if(countDownTimer!=null){
				countDownTimer.cancel();
				countDownTimer=null;
			}
			this.chronometerFrame_1.setVisibility(View.GONE);
			this.chronometerFrame_2.setVisibility(View.GONE);
			this.chronometerFrame_3.setVisibility(View.GONE);	
			this.chronometerFrame_0.setVisibility(View.GONE);
		}finally{
			log.debug("[stopChronometer] "+"END");
		}
	}
	
	private void startChronometer(TextView chrontometerText){
		log.debug("[startChronometer] "+"INIT");
		try{
			final TextView text=chrontometerText;
			// A 30 s turn limit with 1 s ticks. Example: 29500 ms left shows "00:29"; the hours
			// part is subtracted so minutes stay under 60.
			countDownTimer =
				new CountDownTimer(30000, 1000) {
				    public void onTick(long millisUntilFinished) {
				    	text.setText(""+String.format("%02d:%02d", 
				    			TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)-
				    			TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
				    			TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
				    			TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
				    		));
				    }
	
				    public void onFinish() {
				    	// Ticks may stop above zero, so the final value is written here before the
				    	// timeout logic runs.
				    	text.setText("00:00");
				    	chronometerFinished();
				    }
				 }.start();
		}finally{
			log.debug("[startChronometer] "+"END");
		}
	}
	
	private void showMsgNotConnected(){
		log.debug("[showMsgNotConnected] "+"INIT");
		try{
	        final Dialog dialog;    
	        dialog = new Dialog(activity);  
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.custom_msg_popup); 
	        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	        TextView message=(TextView) dialog.findViewById(R.id.msgText);
	        message.setText(activity.getString(R.string.connection_instable_msg));
	        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
	        wmlp.windowAnimations = R.anim.popupanim;
	        dialog.show();
	        // quitGame runs 4 s after the dialog opens, even if dismissing the dialog fails.
	        new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	try{
	            		dialog.dismiss();
	            	}catch(Exception e){
	            		log.warn("[showMsgNotConnected] Error dismissing dialog", e);
	            	}
	                ((MultiplRealTimeActivity) activity).quitGame(null);
	            }
	        }, 4000);
		}finally{
			log.debug("[showMsgNotConnected] "+"END");
		}
	}
	
	private void chronometerFinished(){
		log.debug("[chronometerFinished] "+"INIT");
		try{
			// When disconnected, no card is played. The player sees a message and the game quits.
			if(!amIStillConnectedToRoom()){
				showMsgNotConnected();
				return;
			}
			// The timeout acts only when it is my turn. throwingauto is cleared here only on the
			// pass branch.
			if(activePlayerIndex==myIndex){
				
				throwingauto=true;
				
				// mandatory is throwing one card.
				if(first2StartIndex==myIndex || lastThrownIndex==myIndex){
					passBtn.setVisibility(View.INVISIBLE);
					View childView = bottomLayout.getChildAt(bottomLayout.getChildCount()-1);				
					if(first2StartIndex==myIndex && !(("s03".equals(String.valueOf(childView.getTag()))))){
						for(int i = bottomLayout.getChildCount()-1;i>=0;i--){
							childView=bottomLayout.getChildAt(i);
							if("s03".equals(String.valueOf(childView.getTag()))){
								break;
							}
						}
					}

					if(animatedViews!=null){
						animatedViews.clear();
					}
					throwAuto(String.valueOf(childView.getTag()),false);
					
					// Other players are told about the auto-throw with a "T" message carrying the
					// thrown card's tag.
					sendRealiableMsgToPlayers("T",myIndex,mMyId,String.valueOf(childView.getTag()),null);	
				}
				// pass
				else{
					super.passHand(null);
					throwingauto=false;
				}
			}
		}finally{
			log.debug("[chronometerFinished] "+"END");
		}
	}
	
    // check if I am still connected to room
	private boolean amIStillConnectedToRoom(){
		log.debug("[amIStillConnectedToRoom] "+"INIT");
		RoomPlayer player=null;
		// Stays true when mMyId is not among mParticipants, so an unlisted player counts as
		// connected.
		boolean iAmConnected=true;
		try{
			for (Iterator<RoomPlayer> i = mParticipants.iterator(); i.hasNext(); ) {
				player = i.next();
				if(player.getPlayerId().equals(mMyId)){
					iAmConnected=Utilities.isNetworkAvailable(activity) 
							&& player.isConnectedToRoom() 
							&& player.getStatus()!=6
							&& player.getStatus()!=4;
					return iAmConnected;
				}
			}
		}finally{
			log.debug("[amIStillConnectedToRoom] "+"END with iAmConnected: "+iAmConnected);
		}

		return iAmConnected;
	}
}
