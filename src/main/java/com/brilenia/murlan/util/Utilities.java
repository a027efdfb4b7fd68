/*
 * Static helpers for an Android card game: finding where a class was loaded from, looking up
 * drawables by name, decoding small bitmaps, measuring the screen and images in pixels and dp,
 * turning card names into rank numbers, building styled popup dialogs, and calling Google Play
 * Games for leaderboards and achievements. The class keeps no mutable state; the logger and the
 * constants are its only static fields. Every dialog builder follows the same order (create, drop
 * the title, set the layout, make the background transparent, set the pop-in animation) and
 * returns the dialog without showing it. The Play Games helpers take an already built
 * GoogleApiClient, and the leaderboard lookup finishes later in a callback that writes to the
 * given TextView.
 */
package com.brilenia.murlan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.brilenia.murlan.MainActivity;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

public class Utilities {

	private static final LocalLog log = new LocalLog(Utilities.class);
	
	public static final int REQUEST_LEADERBOARD_SNGLPL = 1;
	public static final int REQUEST_LEADERBOARD_MLTPL = 2;
	public static final int REQUEST_LEADERBOARD_SCORE = 3;
	
	public static final String GAME_CLIENT_CONNECTED_FLAG = "gameConectedFlag";
	public static final String SELECTED_ACCOUNT_PREFERENCE_KEY = "com.brilenia.murlan.ACCOUNT.PREFERENCE";
	public static final String SELECTED_EMAIL_PREFERENCE_KEY = "com.brilenia.murlan.EMAIL.PREFERENCE";
	public static final String SELECTED_GOOGLE_DISPLAY_NAME_PREFERENCE_KEY = "com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE";
	public static final String SELECTED_GOOGLE_ID_PREFERENCE_KEY = "com.brilenia.murlan.GOOGLE.ID.PREFERENCE";
	
	public static final String COMING_FROM = "comingFrom";
	public static final String INVITE_ID = "inviteId";
	public static final String INVITE_FROM_EXTERNAL = "inviteFromExt";
	public static final String Y_FLAG = "Y";
	public static final String N_FLAG = "N";
	
	public static final int ACHIEVEMENT_INCREMENT_SIZE = 1;
	
	// Constants for Games
	public static final int COLLECT_5300_POINTS_LIMIT = 5300;
	public static final int TIMEKEEPER_LIMIT = 5;
	
	public static final int DIFFICULTY_LEVEL_NOVICE = 1;
	public static final int DIFFICULTY_LEVEL_NORMAL = 2;
	public static final int DIFFICULTY_LEVEL_EXPERT = 3;

		
	/**
	 * Works from the URL the class loader reports for the class's own .class file. If that
	 * resource is not found, classUrl is null and the call throws; the finally block then logs an
	 * empty directory.
	 */
	public static String getAppDirectory(Class clazz) {
   	    log.debug("[getAppDirectory] " + "INIT" + " with class: " + clazz.getName());
        String directory = "";
        try{
	        URL classUrl = clazz.getResource(clazz.getSimpleName() + ".class");
	        log.debug("[getAppDirectory] " + clazz.getSimpleName() + " resource: " + classUrl);
	        // The class file's path under its package, so what is left is the folder that holds
	        // the packages: "file:/a/b/com/x/Foo.class" becomes "a/b/".
	        String classFilePath = clazz.getName().replace('.', '/') + ".class";
	        log.debug("[getAppDirectory]  classFilePath: " + classFilePath);
	        directory = classUrl.toString().replace(classFilePath, "");
	        // Only the literal "file:/" text is removed, so a URL with any other form keeps its
	        // prefix in the result.
	        directory = directory.replace("file:/", "");
        } finally {
   			log.debug("[getAppDirectory] " + "END" + " with: " + directory);
        }
		return directory;
	}
	
	/**
	 * Unlike getAppDirectory, this strips only the simple file name and keeps the package folders,
	 * so "file:/a/b/com/x/Foo.class" becomes "a/b/com/x/".
	 */
	public static String getThisClassDirectory(@SuppressWarnings("rawtypes") Class clazz) {
	    log.debug("[getThisClassDirectory] " + "INIT");
	    String directory = "";
		try{
	        URL classUrl = clazz.getResource(clazz.getSimpleName() + ".class");
	        log.debug("[getThisClassDirectory] " + clazz.getSimpleName() + " resource: " + classUrl);
	        String classFileName = clazz.getSimpleName() + ".class";
	        directory = classUrl.toString().replace(classFileName, "");
	        directory = directory.replace("file:/", "");
        } finally {
   			log.debug("[getThisClassDirectory] " + "END" + " with: " + directory);
        }
		return directory;
	}
		

    /**
     * Resolves a drawable resource id from its file name at run time; getIdentifier returns 0 when
     * no drawable has that name.
     */
    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Feeds the looked-up id straight to ContextCompat, so a name with no matching drawable
     * reaches it as id 0.
     */
    public static Drawable getDrawableObj(Context context, String name) {
    	int drawableResId = getDrawable(context, name);
    	return ContextCompat.getDrawable(context, drawableResId);
    }
		
	/**
	 * Decodes an image file at a reduced size to save memory, reading the file twice: once for its
	 * bounds, once for the pixels.
	 */
	public static Bitmap decodeFile(File f){
		log.debug("[decodeFile] " + "INIT");
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // Only the dimensions are read into o here and no bitmap is allocated; the stream is
	        // used up, so a fresh one is opened for the real decode.
	        o.inJustDecodeBounds = true;
	        try (FileInputStream in = new FileInputStream(f)) {
	            BitmapFactory.decodeStream(in, null, o);
	        }
	        //Find the correct scale value. It should be the power of 2.
	        final int REQUIRED_SIZE = 70;
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	        int scale = 1;
	        // Doubles scale while halving again would still leave both sides at least 70. For a
	        // 500x300 image: scale 1 tests 250 and 150, so scale becomes 2; 125 and 75 pass, so it
	        // becomes 4; then 62 is under 70 and the loop stops, giving a 125x75 bitmap.
	        while(true){
	            // If the bounds could not be read, the sizes are not above 70 and the loop stops
	            // at once with scale 1.
	            if(width_tmp/scale/2 < REQUIRED_SIZE || height_tmp/scale/2 < REQUIRED_SIZE) {
	                break;
	            }
	            scale *= 2;
	        }
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        try (FileInputStream in = new FileInputStream(f)) {
	            return BitmapFactory.decodeStream(in, null, o2);
	        }
	    } catch (IOException e) {
	    	log.error("[decodeFile] ", e);
	    } finally {
	    	log.debug("[decodeFile] " + "END");
	    }
	    // Reached only when the file cannot be opened or read, so callers get null rather than an
	    // exception.
	    return null;
	}
	
    /**
     * @param context
     * @return The first number corresponds to the display width, the second is the display height
     */
	public static int[] getDisplayDimensions(Activity context) {
	    log.debug("[getDisplayDimensions] " + "INIT");
	    int[] displayDimensions = new int[2];
		try{
		    Display display = context.getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    int width = size.x;
		    int height = size.y;
		    displayDimensions[0] = width;
		    displayDimensions[1] = height;
        } finally {
 		log.debug("[getDisplayDimensions] " + "END");
        }
		return displayDimensions;
	}
	
	@SuppressWarnings("deprecation")
	/**
     * @param context
     * @return The first number corresponds to the display width, the second is the display height - in DP units
     */
	public static int[] getDpDisplayDimensions(Activity context) {
	    log.debug("[getDpDisplayDimensions] " + "INIT");
	    int[] displayDimensions = new int[2];
		try{
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			log.debug("[getDpDisplayDimensions] displayMetrics.density: " + displayMetrics.density);
			float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
			float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
			displayDimensions[0] = Math.round(dpWidth);
			displayDimensions[1] = Math.round(dpHeight);
		} finally {
 			log.debug("[getDpDisplayDimensions] " + "END" + " with display width: " + displayDimensions[0] + " and height: " + displayDimensions[1]);
		}
		return displayDimensions;
	}
	
    /**
     * The starting value of 1 is never what callers receive when the lookup throws, since the
     * exception still leaves the method.
     */
    public static float getDisplayDensity(Activity context){
	    log.debug("[getDisplayDensity] " + "INIT");
	    float returnObj = 1;
		try{
		    returnObj = context.getResources().getDisplayMetrics().density;
        } finally {
 				log.debug("[getDisplayDensity] " + "END" + " with density: " + returnObj);
        }
	    return returnObj;
   }

	/**
     * @param context
     * @param imageObj
     * @return The first number corresponds to the image width, the second is the image height
     */
	public static int[] getImageViewDimensions(Activity context, ImageView imageObj) {
	    log.debug("[getImageViewDimensions] " + "INIT");
		try{
		    return getImageViewDimensions(context, imageObj.getDrawable());
        } finally {
 			log.debug("[getImageViewDimensions] " + "END");
        }
	}
	
	/**
     * @param context
     * @param imageDrawable
     * @return The first number corresponds to the image width, the second is the image height
     */
	@SuppressWarnings("deprecation")
	public static int[] getImageViewDimensions(Activity context, Drawable imageDrawable) {
	    log.debug("[getImageViewDimensions] " + "INIT");
	    int[] imageViewDimensions = new int[2];
		try{
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			float height = imageDrawable.getIntrinsicHeight();
			float width = imageDrawable.getIntrinsicWidth();
			imageViewDimensions[0] = Math.round(width);
			imageViewDimensions[1] = Math.round(height);
		} finally {
 			log.debug("[getImageViewDimensions] " + "END");
		}
		return imageViewDimensions;
	}
	
	/**
     * @param context
     * @param imageObj
     * @return The first number corresponds to the image width, the second is the image height
     */
	@SuppressWarnings("deprecation")
	public static int[] getDPImageViewDimensions(Activity context, ImageView imageObj) {
	    log.debug("[getDPImageViewDimensions] " + "INIT");
	    int[] imageViewDimensions = new int[2];
		try{
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			float px2dp = displayMetrics.density;
			float dpHeight = imageObj.getDrawable().getIntrinsicHeight() / px2dp;
			float dpWidth = imageObj.getDrawable().getIntrinsicWidth() / px2dp;
			imageViewDimensions[0] = Math.round(dpWidth);
			imageViewDimensions[1] = Math.round(dpHeight);
		} finally {
 			log.debug("[getDPImageViewDimensions] " + "END" + " with ImageView width: " + imageViewDimensions[0] + " and height: " + imageViewDimensions[1]);
		}
		return imageViewDimensions;
	}
	
	/**
	 * Maps a card's name to its number. Only the exact names "jb", "jr" and "scaleCards" have
	 * fixed values; every other name must end in digits after a known prefix.
	 */
	public static int getCardNFromName(String cardName, boolean isAceLow){
		log.debug("[getCardNFromName] " + "INIT" + " with cardName: " + cardName);
		int cardNr = 0;
		try{	
			
			// A null cardName throws here, before any branch is chosen.
			if (cardName.equals("jb")){
				cardNr = 16;
			} else if (cardName.equals("jr")){
				cardNr = 17;
			} else if ("scaleCards".equals(cardName)){
				cardNr = 18;
			} else {
				// contains() picks the branch, but substring() always cuts the first 10 or 9
				// characters, so the prefix must sit at the start: "groupCards5" leaves "5",
				// "quadCards12" leaves "12".
				if (cardName.contains("groupCards")){
		    		cardName = cardName.substring(10);
		    	} else if (cardName.contains("quadCards")){
		    		cardName = cardName.substring(9);
		    	} else {
		    		// Any other name loses just its first character, e.g. "h7" leaves "7".
		    		cardName = cardName.substring(1);	
		    	} 
				// A remainder that is not a whole number throws NumberFormatException; the finally
				// block still logs cardNr as 0.
				cardNr = Integer.valueOf(cardName);
				// When aces are not low, 1 and 2 are moved above the other ranks: "h1" gives 14
				// and "h2" gives 15, while with isAceLow they stay 1 and 2.
				if (cardNr == 1 && !isAceLow){
					cardNr += 13;
				} else if (cardNr == 2 && !isAceLow){
					cardNr += 13;
				}
			}
		} finally {
 			log.debug("[getCardNFromName] " + "END" + " with cardNr: " + cardNr);
		}
		return cardNr;
	}
	
    /**
     * Computes the screen diagonal in inches by dividing each pixel side by densityDpi and taking
     * the hypotenuse. A 1080x1920 screen at 480 dpi is 2.25 by 4.0 inches, so the result is about
     * 4.59.
     */
    public static double getScreenInches(Activity context){
    	log.debug("[getScreenInches] " + "INIT");
    	double screenInches = 0;
    	try{
    		double width, height, density;
        
    		DisplayMetrics metrics = new DisplayMetrics();
    		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		width = metrics.widthPixels;
    		height = metrics.heightPixels;
    		density = metrics.densityDpi;
        
    		width /= density;
    		height /= density;
        
    		screenInches = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

    	} finally {
 			log.debug("[getScreenInches] " + "END" + " with screenInches: " + screenInches);
		}
    	return screenInches;
    }
    
    /**
     * Returns the density bucket in dots per inch, not the scale factor that getDisplayDensity
     * returns.
     */
    public static int getDensity(Activity context){
	    log.debug("[getDensity] " + "INIT");
	    int returnObj = 0;
		try{
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			returnObj = metrics.densityDpi;
        } finally {
 			log.debug("[getDensity] " + "END" + " with density: " + returnObj);
        }
	    return returnObj;
   }
	
	/**
	 * Builds, but does not show, a message dialog from the yes/no layout with the given text in
	 * its msgText view.
	 */
	public static Dialog prepareYesNoPopup(Activity context, String text){
		log.debug("[prepareYesNoPopup] " + "INIT");
		Dialog msgDialog = null;
		try{
        	msgDialog = new Dialog(context);
            
            // Remove the title
            msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
            // Add some formatting attributes to the popup window
            msgDialog.setContentView(R.layout.custom_yes_no_msg_popup);
		    // The transparent window background lets the layout's own shape and edges show instead
		    // of the default dialog frame.
		    msgDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		    
		    // Set the popup message
		    TextView msgTextView = msgDialog.findViewById(R.id.msgText);
		    msgTextView.setText(text);
		    
		    LinearLayout linearView = msgDialog.findViewById(R.id.msgListView);
		    
		    // Add the animation
			msgDialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
        } finally {
 			log.debug("[prepareYesNoPopup] " + "END");
        }
        return msgDialog;
   }
	
	/**
	 * Builds the leaderboard popup with no text of its own; the caller fills its views, for
	 * example through prepareLeaderboardHighScore.
	 */
	public static Dialog prepareLeaderBoardsPopup(Activity context){
		log.debug("[prepareLeaderBoardsPopup] " + "INIT");
		Dialog msgDialog = null;
		try{
        	msgDialog = new Dialog(context);
            
            // Remove the title
            msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
            // Add some formatting attributes to the popup window
            msgDialog.setContentView(R.layout.leader_board_popup);
		    msgDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		    
		    // Add the animation
			msgDialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
        } finally {
 			log.debug("[prepareLeaderBoardsPopup] " + "END");
        }
        return msgDialog;
   }
	
	/**
	 * Uses the same yes/no layout and steps as prepareYesNoPopup; only the log tag differs.
	 */
	public static Dialog prepareMlplInvitePopup(Activity context, String text){
		log.debug("[prepareMlplInvitePopup] " + "INIT");
		Dialog msgDialog = null;
		try{
		    msgDialog = new Dialog(context);
        	
            // Remove the title
            msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            // Add some formatting attributes to the popup window
            msgDialog.setContentView(R.layout.custom_yes_no_msg_popup);
		    msgDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		    
		    // Set the popup message
		    TextView msgTextView = msgDialog.findViewById(R.id.msgText);
		    msgTextView.setText(text);
		    
		    LinearLayout linearView = msgDialog.findViewById(R.id.msgListView);
		    
		    // Add the animation
			msgDialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
        } finally {
 			log.debug("[prepareMlplInvitePopup] " + "END");
        }
        return msgDialog;
   }
	
	/**
	 * Builds the sign-in popup from login_popup with the shared title, background and animation
	 * steps.
	 */
	public static Dialog preparesignInPopup(Activity context) {
		log.debug("[preparesignInPopup] " + "INIT");
		Dialog signInDialog = null;
		try{
        	signInDialog = new Dialog(context);

            // Remove the title
        	signInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
            // Add some formatting attributes to the popup window
        	signInDialog.setContentView(R.layout.login_popup);
        	signInDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		    
		    // Add an animation when the popup appears
			signInDialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
        } finally {
 			log.debug("[preparesignInPopup] " + "END");
        }
        return signInDialog;
	}
	
	/**
	 * Builds the sign-out popup; its player section is hidden unless the activity is a
	 * MainActivity whose Play Games client is connected.
	 */
	public static Dialog preparesignOutPopup(Activity context) {
		log.debug("[preparesignOutPopup] " + "INIT");
		Dialog signOutDialog = null;
		try{
        	signOutDialog = new Dialog(context);
     	
            // Remove the title
        	signOutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
            // Add some formatting attributes to the popup window
        	signOutDialog.setContentView(R.layout.logout_popup);
        	
        	// Hidden first so the popup falls back to a plain sign-out dialog whenever the
        	// connection check below fails.
        	signOutDialog.findViewById(R.id.player_info).setVisibility(View.GONE);
        	
        	if ((context instanceof MainActivity) && (((MainActivity)context).getMGoogleApiClient() != null)
        			&& ((MainActivity)context).getMGoogleApiClient().isConnected()){ // has been connected, so play services are installed
        		
        		signOutDialog.findViewById(R.id.player_info).setVisibility(View.VISIBLE);
        		
        		// Extract player's information
                final Activity infoActivity = context;
        		// getCurrentPlayer is only reached after isConnected() returned true, since it
        		// needs a connected client.
        		Player player = Games.Players.getCurrentPlayer(((MainActivity)context).getMGoogleApiClient());
        		String displayName = player.getDisplayName();
        		TextView profileIdTextView = signOutDialog.findViewById(R.id.profile_id);
        		profileIdTextView.setText(displayName);
        		Uri imageUri = player.getIconImageUri();
        		
        		// Wire up the img in the player info section so that it goes directly to PlayGames screen
        		signOutDialog.findViewById(R.id.profile_info).setOnClickListener(new View.OnClickListener() {
 			       public void onClick(View v) { 
			    	   ((MainActivity)infoActivity).openPlayServicesGame(v);
			       }
        		});

        		// Put the image in the right element from popup
        		final Dialog dlg = signOutDialog;
        		// The icon loads asynchronously, so this listener may run after the method has
        		// returned; it reaches the dialog through the final dlg copy.
        		ImageManager.OnImageLoadedListener imgLoaderListener = new ImageManager.OnImageLoadedListener() {  
        			   @Override  
        			   public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {  
        				   try{
        					   // No drawable means no image could be loaded, so the image view is
        					   // hidden instead of leaving an empty frame.
        					   if (drawable == null){
        						   dlg.findViewById(R.id.profile_image).setVisibility(View.GONE);
        					   } else {
                                   log.debug("ImageManager.OnImageLoadedListener:[onImageLoaded]" + "drawable is not null");
        						   ((ImageView)dlg.findViewById(R.id.profile_image)).setImageDrawable(drawable);
        						   dlg.findViewById(R.id.profile_image).setVisibility(View.VISIBLE);
        					   }
        				   } catch (Exception any) {
        					   log.error("onImageLoaded", any);
        				   }
        			   }
        		};
        		ImageManager.create(context).loadImage(imgLoaderListener, imageUri); 
        	}
 
        	signOutDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		    
		    // Add an animation when the popup appears
        	signOutDialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
		} finally {
 			log.debug("[preparesignOutPopup] " + "END");
        }
        return signOutDialog;
   }	
	
	/**
	 * Builds the shopping popup and stretches its window to fill the screen.
	 */
	public static Dialog prepareShoppingPopup(Activity context){
		log.debug("[prepareShoppingPopup] " + "INIT");
		Dialog shopping_popup = null;
		try{
        	shopping_popup = new Dialog(context);

            // Remove the title
        	shopping_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
            // Add some formatting attributes to the popup window
        	shopping_popup.setContentView(R.layout.shoping_cart_popup);
        	shopping_popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        	
            // Add an animation when the popup appears
        	shopping_popup.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
        	// The animation is set before the copy so copyFrom carries it into the new parameters
        	// along with everything else; only width and height are then changed to MATCH_PARENT.
        	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        	layoutParams.copyFrom(shopping_popup.getWindow().getAttributes()); 
        	layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT; 
        	layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT; 
        	shopping_popup.getWindow().setAttributes(layoutParams);
		} finally {
 			log.debug("[prepareShoppingPopup] " + "END");
        }
        return shopping_popup;
	}
	
	/**
	 * Asks Play Games for the top 5 all-time public scores of the leaderboard whose id is the
	 * string resource requestClient. The method returns right away, and the END log line comes
	 * before the result.
	 */
	public static void prepareLeaderboardHighScore(final Activity context, GoogleApiClient mGoogleApiClient, int requestClient, final TextView textItem){
	    log.debug("[prepareLeaderboardHighScore] " + "INIT");
		try {
			Games.Leaderboards.loadTopScores(mGoogleApiClient, context.getString(requestClient), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 5).setResultCallback(
					  new ResultCallback<Leaderboards.LoadScoresResult>() {
				        @Override
				        public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
				               log.debug("[prepareLeaderboardHighScore] loadScoresResult: " + loadScoresResult);
				               String topPlayer,topPlayerValue;
				               Uri topPlayerHiResImageUri;
							   // A null result, null score buffer or empty board all show "0" in
							   // textItem.
							   if ((loadScoresResult == null) || (loadScoresResult.getScores() == null) 
									   || (loadScoresResult.getScores().getCount() <= 0)){
					        		   topPlayer = "";
					        		   topPlayerValue = "0";
					        		   topPlayerHiResImageUri = null;
					        	   } else {
					        		   // Scores arrive best first, so entry 0 holds the top score;
					        		   // its formatted display score is what gets shown.
					        		   LeaderboardScore topScore = loadScoresResult.getScores().get(0);
					        		   topPlayer = topScore.getScoreHolderDisplayName();
					        		   topPlayerValue = topScore.getDisplayScore();
					        		   topPlayerHiResImageUri = topScore.getScoreHolderHiResImageUri();
					        	   }
								   // set the high score
					        	   textItem.setText(topPlayerValue);
						    }
					  });
		} finally {
 			log.debug("[prepareLeaderboardHighScore] " + "END");
        }
	}
	
	/**
	 * Increment the incrementNo given as a parameter for the achievement
	 */
	public static void incrementAchievement(Activity context, GoogleApiClient mGoogleApiClient, int achievementConstant, int incrementNo) {
	    log.debug("[incrementAchievement] " + "INIT");
	    try {
		    // With no client the call is skipped and only logged, so callers may pass null when
		    // the player is not signed in.
		    if (mGoogleApiClient == null){
		       	log.debug("[incrementAchievement] " + "mGoogleApiClient is null! Returning.");
		    	return;
		    }
	        // Catching Throwable means any failure from Play Games is logged as a warning and
	        // never stops the caller's game flow.
	        Games.Achievements.increment(mGoogleApiClient, context.getString(achievementConstant), incrementNo);
	    } catch (Throwable any) {
	        // Log the failure and carry on
	       	log.warn("[incrementAchievement] " + "Error unlocking timekeeper achievement", any);
	    } finally {
	       	log.debug("[incrementAchievement] " + "END");
	    }
	}
	
	/**
	 * Unlock an achievement
	 */
	public static void unlockAchievement(Activity context, GoogleApiClient mGoogleApiClient, int achievementConstant) {
	    log.debug("[unlockAchievement] " + "INIT");
	    try {
		    if (mGoogleApiClient == null){
		       	log.debug("[unlockAchievement] " + "mGoogleApiClient is null! Returning.");
		    	return;
		    }
	        Games.Achievements.unlock(mGoogleApiClient, context.getString(achievementConstant));
	    } catch (Throwable any) {
	        // Log the failure and carry on
	       	log.warn("[unlockAchievement] " + "Error unlocking timekeeper achievement", any);
	    } finally {
	       	log.debug("[unlockAchievement] " + "END");
	    }
	}
    
    /**
     * getActiveNetworkInfo returns null when there is no default network, so both the null test
     * and isConnected() must pass for true.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
