/*
 * Shared base for the app's screens. It builds a Google Play Games client and reacts to its
 * connect, suspend and fail callbacks by switching the sign-in, sign-out and leaderboard icons,
 * caching the player's id and name in preferences, and creating the Firebase player and invitation
 * managers. It also holds startup behind a countdown or a banner-ad load, spaces interstitial ads
 * at least five minutes apart, and uses ACTIVITY_REQUEST_ID to decide which screen opens when an
 * interstitial closes. Shop and rules popups are built in startApp and toggled through boolean
 * flags that their dismiss listeners also clear. Subclasses supply start, onCrateInit and
 * onCreateStart, and onCrateInit runs before super.onCreate.
 */
package com.brilenia.murlan;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.firebase.database.FirebaseDatabase;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.multipl.util.BaseGameUtils;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.bill.ActivityInappBillUtil;
import com.brilenia.murlan.util.bill.util.Inventory;
import com.brilenia.murlan.util.db.DbFirebaseInvitationsMng;
import com.brilenia.murlan.util.db.DbFirebasePlayersMng;
import com.brilenia.murlan.util.db.DbFirebaseRoomUpdatesMng;
import com.brilenia.murlan.util.db.IDBFirebaseInvitationListener;
import com.brilenia.murlan.util.db.IDBFirebasePlayerListener;
import com.brilenia.murlan.util.db.model.Room;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The class is its own listener for Firebase player and invitation events, for Games client
 * connection results and for clicks on the small sign icons, so every screen that extends it
 * inherits these handlers.
 */
public abstract class BaseActivity extends Activity implements IDBFirebasePlayerListener, IDBFirebaseInvitationListener, 
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
	, View.OnClickListener {

	private static final LocalLog log = new LocalLog(BaseActivity.class);
	
	/**
	 * Values of ACTIVITY_REQUEST_ID: doOnInterstitioalClose starts single-player play for 10 and
	 * multiplayer for 20, and after either one stores 30; the next close then resets 30 to 0.
	 */
	public static final int ACTIVITY_REQUEST_SINGLE_PLAYER_ID = 10;
	
	public static final int ACTIVITY_REQUEST_MULTI_PLAYER_ID = 20;
	
	public static final int ACTIVITY_PLAY_GAME_WAS_OPENED_ID = 30;
	
	/**
	 * Preference key holding the epoch millis when onStart last showed the sign-in popup; onStart
	 * reads it back and shows the popup again only after more than 12 hours.
	 */
	public static final String TIME_MILLIS_OPENED_POPUP_SINGIN = "com.brilenia.murlan.TimeMillisOpenedSigninPopup";
	
	/**
	 * Preference key set true by signInGoogleApiCl and false by signOutGoogleApiCl; onStart
	 * connects automatically only while it is true.
	 */
	public static final String CONNECT_AUTOMATIC_G_PLUS = "com.brilenia.murlan.ConnectAutoGPlus";
	
	/**
	 * Device ids passed to addTestDevice, together with the emulator, on every banner and
	 * interstitial request built in this class.
	 */
	private static final String MD5_TEST_DEVICE_ID = "258D27B9E4D2F67B726C8E3898569F2D";

	private static final String MY_SAMSUNG_S_3_TEST_DEVICE_ID = "3B81589ADFDC566F55F02276367B7496";
	
	private static final String MY_LG_TEST_DEVICE_ID = "BDD3AEB1D350877D745115113545D2B6";
	
	// 1000 = 1 second
	private static final int LOADING_COUNT_INIT = 7;
	/**
	 * Delay in ms between countdown ticks. With LOADING_COUNT_INIT at 7 the countdown takes 7
	 * ticks, about 7 seconds, unless an ad callback ends it sooner. Both delays are 1000, so
	 * network availability does not change the pace.
	 */
	private static final int NO_NETWORK_LOAD_TIME_ELAPSE = 1000;
	private static final int AD_LOAD_TIME_ELAPSE = 1000;
	
	private boolean popUpLoginOpenedBefore = false;
	
	// Request code used to invoke sign in user interactions.
	private static final int RC_SIGN_IN = 9001;

	// Client used to interact with Google APIs.
	protected GoogleApiClient mGoogleApiClient;
	
	// Are we currently resolving a connection failure?
	private boolean mResolvingConnectionFailure = false;

	// Has the user clicked the sign-in button?
	public boolean mSignInClicked = false;

	// Set to true to automatically start the sign in flow when the Activity starts.
	// Set to false to require the user to click the button in order to sign in.
	private boolean mAutoStartSignInFlow = true;
	
	private boolean mAutoOpenLoginPopup = true;

	/**
	 * Games player id, set in setMultiplayerProfileInfo once connected; onInviteDeclined passes it
	 * to the room manager, so it is null until a profile has been loaded.
	 */
	protected String myPlayerId;
	
	/**
	 * The signed-in player's icon URI as a string, or null; it is handed to the Firebase player
	 * manager.
	 */
	protected String myIconImageUri;
	
	protected boolean isTest = false;
	
	/**
	 * Obtained in onCreate before onCrateInit runs, so subclass init and the Firebase managers
	 * created later work on the same handle.
	 */
	protected FirebaseDatabase database;

	/**
	 * True when the no-ads purchase is recorded. startApp sets it from verifyNoAdsPurcased. Every
	 * ad path checks it, and startOnAdLoad also skips the countdown when it is true.
	 */
	public boolean dontShowAds = false;

	/**
	 * Makes start() run once per countdown. Whichever comes first sets it: ad loaded, ad failed,
	 * or the countdown reaching zero. startApp and startOnAdLoadOnResume reset it.
	 */
	private boolean started = false;
	
	/**
	 * Countdown value shown in loadingCountText; ressetLoadingCount restores it to 7.
	 */
	private int loadingCount = LOADING_COUNT_INIT;
	
	private int timeElapse = NO_NETWORK_LOAD_TIME_ELAPSE;
	
	/**
	 * Preference flag that is 1 while an account chooser started by pickUserAccount is open, so a
	 * second call returns early; onActivityResult sets it back to 0 for every result code.
	 */
	private static final String REQUESTING_PICK_ACCOUNT = "requestingPickAccount";
	private static final int REQUESTING_PICK_ACCOUNT_NO = 0;
	private static final int REQUESTING_PICK_ACCOUNT_YES = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.debug("[onCreate] " + "INIT");
		// Any Throwable is logged and swallowed. A failure partway through therefore leaves later
		// fields, such as the Games client or the icon views, unset instead of crashing the
		// activity.
		try {
			requestContactsPermission();
			
			// preparing skuList
			skuList.add(getString(R.string.prod_time_low_key));
			skuList.add(getString(R.string.prod_time_medium_key));
			skuList.add(getString(R.string.prod_time_high_key));
			skuList.add(getString(R.string.prod_time_super_key));
			// The no-ads product is added last. executeOpenShopCart lists rows in this order,
			// treats this key separately, and appends the free-time row after all of them.
			skuList.add(getString(R.string.prod_no_ads_in_game_key));
			
			database = FirebaseDatabase.getInstance();
			
			// Subclass init runs before super.onCreate and before the Games client is built, so
			// onCrateInit cannot use mGoogleApiClient yet.
			onCrateInit(savedInstanceState);
			super.onCreate(savedInstanceState);

			// Create the Google Api Client with access to Games
			buildGoogleClient();
			
			// For GameActivity only, ad and play state are reset and onCreateStart runs during
			// onCreate; startApp performs the same reset together with an Inventory.
			if(this instanceof GameActivity) {
				// init application state
				interstitialAdWasOpened = false;
				playing = false;
				started = false;
				onCreateStart();
				// The launching intent has to carry gameConectedFlag, because equals is called on
				// the extra directly; only the exact value "Y" reconnects to Games.
				String gameConectedFlag = getIntent().getStringExtra("gameConectedFlag");
				if(gameConectedFlag.equals("Y")) {
					signInGoogleApiCl();
				}
			}
			
			// Not every layout has these icons, hence the null checks here and in showLogin and
			// hideLogin; their clicks go to onClick below.
			sigInBtnSmall = (ImageView) findViewById(R.id.button_sign_in_small);
		    singOutBtnSmall = (ImageView) findViewById(R.id.button_sign_out_small);
		    leader_boards = (ImageView) findViewById(R.id.leader_boards);
			
		    if(sigInBtnSmall != null) {
		    	sigInBtnSmall.setOnClickListener(this);
		    }

		    if(singOutBtnSmall != null) {
		    	singOutBtnSmall.setOnClickListener(this);
		    }
		} catch(Throwable t) {
			log.error("[onCreate] ", t);
		} finally {
			log.debug("[onCreate] " + "END");
		}
	}
	
	private static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
	
    private static int REQUEST_CODE_PICK_ACCOUNT = 200001;
    
	String[] permissions= new String[] {
	    android.Manifest.permission.INTERNET, 
	    android.Manifest.permission.ACCESS_NETWORK_STATE, 
	    android.Manifest.permission.DISABLE_KEYGUARD, 
	    android.Manifest.permission.WAKE_LOCK, 
	    android.Manifest.permission.VIBRATE};

	/**
	 * Collects every entry of permissions that is not yet granted and asks for all of them in one
	 * system request under REQUEST_ID_MULTIPLE_PERMISSIONS. Returns true only when nothing was
	 * missing, and false while the request is outstanding.
	 */
	private boolean checkAndRequestPermissions() {
	  int result;
	  List<String> listPermissionsNeeded = new ArrayList<>();
	  for(String p:permissions) {
	    result = ContextCompat.checkSelfPermission(this,p);
	    if(result != PackageManager.PERMISSION_GRANTED){
	      listPermissionsNeeded.add(p);
	    }
	  }
	  if (!listPermissionsNeeded.isEmpty()) {
	    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
	    return false;
	  }
	  return true;
	}

	private void requestContactsPermission() {
		
		// _this keeps the activity for the anonymous Runnable and click listener, where this would
		// mean the inner object.
		final Activity _this = this;
		// asks for contacts access
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
				!= PackageManager.PERMISSION_GRANTED) {
			// Only MainActivity explains the request; other screens without GET_ACCOUNTS show no
			// prompt here. The dialog hides the cancel icon and shows only OK, whose click raises
			// the system request and closes the dialog.
			if (this instanceof MainActivity) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = Utilities.prepareYesNoPopup(_this, getString(R.string.contacts_permission_required_msg));
						ImageView ko = (ImageView) dialog.findViewById(R.id.ko_image);
						ImageView ok = (ImageView) dialog.findViewById(R.id.ok_image);
						ko.setVisibility(View.INVISIBLE);
						ok.setVisibility(View.VISIBLE);
						
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityCompat.requestPermissions(_this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ID_MULTIPLE_PERMISSIONS);
								dialog.dismiss();
							};
						});
						dialog.show();
					}
				});
			}
		}
	}
	
	/**
	 * Runs once billing has produced an Inventory. It decides ad suppression, resets play state,
	 * runs onCreateStart, and builds the shop and rules popups that openShopCart and openRules
	 * later show or dismiss.
	 */
	public void startApp(Inventory inventory) {

		log.debug("[startApp] " + "INIT");
		try {
			this.inventory = inventory; 
			// Read before onCreateStart, so subclass startup and any ad loading it begins already
			// see the purchase.
			dontShowAds = verifyNoAdsPurcased();
			
			// init application state
			playing = false;
			started = false;
			
			onCreateStart();
			
			shopingCart = (RelativeLayout) findViewById(R.id.shoping_cart_icon);
			
			// The shop popup exists only on layouts that have the cart icon; showShopMenu and
			// closeShopMenu return early while shopPopupWindow is null.
			if(shopingCart != null) {
				LayoutInflater layoutInflater = 
						LayoutInflater.from(this);  
				layoutShop = layoutInflater.inflate(R.layout.shoping_cart_popup, null);  
				shopPopupWindow = new PopupWindow(layoutShop, ViewGroup.LayoutParams.MATCH_PARENT
						, ViewGroup.LayoutParams.MATCH_PARENT); 
				// Back dismisses the popup without closeShopMenu, so the flag is cleared here.
				shopPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						shopOpened = false;
					}
				});

				ImageView ko = (ImageView) layoutShop.findViewById(R.id.ko_image);
				ko.setVisibility(View.VISIBLE);
				ko.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeShopMenu();
					}
				});
			}

			// Unlike the shop, the rules popup is always built. openRules and closeRules use
			// rulesPopupWindow without a check, so startApp has to run before either of them.
			LayoutInflater layoutInflaterR = 
					LayoutInflater.from(this);  
			layoutRules = layoutInflaterR.inflate(R.layout.rules_popup, null);  
			rulesPopupWindow = new PopupWindow(layoutRules, ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.MATCH_PARENT); 
			// Back dismisses the popup without closeRules, so the flag is cleared here.
			rulesPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					rulesOpened = false;
				}
			});

			ImageView ko = (ImageView) layoutRules.findViewById(R.id.ko_image);
			ko.setVisibility(View.VISIBLE);
			ko.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRules(v);
				}
			});
			

			TextView msg = (TextView) layoutRules.findViewById(R.id.msgText);

			// The rules string holds HTML markup that is rendered into the TextView.
			msg.setText(Html.fromHtml(getString(R.string.rules)));
		} finally {
			log.debug("[startApp] " + "END");
		}
	}
	
	/**
	 * Builds the API client
	 */
	private void buildGoogleClient() {
		// Create the Google Api Client with access to Games
		mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Games.API)
			.addScope(Games.SCOPE_GAMES)
			.build();
	}
	
	/**
	 * Cache filled on demand, holding one Analytics tracker per TrackerName.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * A tracker is built on first request from the shared global_tracker config, with
	 * advertising-id collection on. synchronized keeps two threads asking for the same name from
	 * creating two trackers.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = 
					analytics.newTracker(R.xml.global_tracker);
			t.enableAdvertisingIdCollection(true); 
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
	
	/**
	 * Loads a banner into the given view unless the no-ads purchase is set; the request marks the
	 * emulator and the listed devices as test devices.
	 */
	protected void startAdBanner(AdView adView) {
		log.debug("[startAdBanner] called...");
		if(dontShowAds) {
			log.debug("[startAdBanner] do not show ad...");
			return;
		}
		
    	AdRequest adRequest = new AdRequest.Builder()
    		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    		.addTestDevice(MD5_TEST_DEVICE_ID)
    		.addTestDevice(MY_SAMSUNG_S_3_TEST_DEVICE_ID)
    		.addTestDevice(MY_LG_TEST_DEVICE_ID)
    		.build();
    	adView.loadAd(adRequest);
	}

	/**
	 * A new one is created on each loadAdInterstitial call, but only when ads are allowed and the
	 * network is up; the open methods check it for null.
	 */
	InterstitialAd mInterstitialAd;
	/**
	 * Set true when openAdInterstitial shows an ad, or at once by loadAdInterstitial when ads are
	 * off.
	 */
	boolean interstitialAdWasOpened = false;
	/**
	 * Time of the last interstitial shown. It is null until the first one, which datesMinutesDiff
	 * turns into -1.
	 */
	public Date interstitialOpenedAt = null;
	/**
	 * Minimum number of whole minutes between two interstitials. For example, after one shown at
	 * 10:00, a call at 10:04 gives 4 and skips the ad, while a call at 10:05 gives 5 and shows it.
	 */
	private static final int MIN_TIME_BETWEEN_ADDS = 5;
	private static final int ADDS_NOT_OPENED_YET_TIME_DIFF = -1;
	boolean exitingFromGame = false;
	/**
	 * While true, startOnAdLoad runs the countdown and ad load and then clears this flag; while
	 * false, startOnAdLoad calls start() directly.
	 */
	boolean gamePlayedOrFirstTime = true;
	/**
	 * openAdInterstitial shows nothing while this is true.
	 */
	boolean playing = false;

	public ArrayList<String> skuList = new ArrayList<String>();

	/**
	 * Navigation waiting for the next interstitial close: one of the ACTIVITY_* ids, or 0 for
	 * none; see doOnInterstitioalClose.
	 */
	public int ACTIVITY_REQUEST_ID = 0;
	
	/**
	 * Decides to which time show or no interstitial
	 */
	protected void loadAdInterstitial() {
		log.debug("[loadAdInterstitial] " + "INIT");
		try {
			
			// With ads off, the flag is set as if an ad had run and no InterstitialAd is created,
			// so mInterstitialAd keeps whatever value it had.
			if(dontShowAds) {
				interstitialAdWasOpened = true;
				log.debug("[loadAdInterstitial] dontShowAds " + dontShowAds + " do not show ad");
				return;
			}

			// Offline, the method returns before creating the ad, so on a first call
			// mInterstitialAd stays null and the open methods go straight to
			// doOnInterstitioalClose.
			if(!Utilities.isNetworkAvailable(this)) {
				return;
			}
			
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.interstital_ad_unit_id));
			
			startAdInterstitial();

    		// On close a fresh ad is requested at once so the next chance has one ready, and only
    		// then does the pending navigation run.
    		mInterstitialAd.setAdListener(new AdListener() {
    			@Override
    			public void onAdLoaded() {
    				super.onAdLoaded();
    				log.debug("intestitial onAdLoaded interstitialAdWasOpened: " + interstitialAdWasOpened);
    			}
    			
    			@Override
    			public void onAdFailedToLoad(int errorCode) {
    				super.onAdFailedToLoad(errorCode);
    			}


    			@Override
    			public void onAdClosed() {
    				requestNewInterstitial();
    				doOnInterstitioalClose();
    			}

    		});
		} finally {
			log.debug("[loadAdInterstitial] " + "END");
		}
	}
	
	/**
	 * execute actions on interstitial close
	 */
	private void doOnInterstitioalClose() {
		
		log.debug("[doOnInterstitioalClose] " + "INIT");
		try {
			// Acts only on MainActivity. For example, with 10 it calls beginPlayingGame and stores
			// 30; the following close, after the game, resets 30 to 0. Any other value does
			// nothing.
			if(this instanceof MainActivity) {
				switch(ACTIVITY_REQUEST_ID) {
				case ACTIVITY_REQUEST_SINGLE_PLAYER_ID: {
					ACTIVITY_REQUEST_ID = ACTIVITY_PLAY_GAME_WAS_OPENED_ID;
					((MainActivity)this).beginPlayingGame();
				}
				break;
				case ACTIVITY_REQUEST_MULTI_PLAYER_ID: {
					ACTIVITY_REQUEST_ID = ACTIVITY_PLAY_GAME_WAS_OPENED_ID;
					((MainActivity)this).doPlayMultiplayerRt();
				}
				break;
				case ACTIVITY_PLAY_GAME_WAS_OPENED_ID: {
					ACTIVITY_REQUEST_ID = 0;
				}
				break;
				}
			}
		} finally {
			log.debug("[doOnInterstitioalClose] " + "END");
		}
	}

	/**
	 * Hook called by loadAdInterstitial right after it creates mInterstitialAd; by default it only
	 * requests an ad.
	 */
	protected void startAdInterstitial() {
		requestNewInterstitial();
	}
	/**
	 * In case player existed before game ended
	 */
	protected void openAdInterstitialOnExit() {
		
		// Unlike openAdInterstitial, this requires ACTIVITY_REQUEST_ID to be 30, ignores playing
		// and leaves interstitialAdWasOpened unchanged. If the ad is shown, navigation waits for
		// onAdClosed; otherwise doOnInterstitioalClose runs at once.
		Date d2 = new Date();
		long mins = datesMinutesDiff(interstitialOpenedAt, d2);
		
		// give time to add to load if request was open
		if(!dontShowAds && ACTIVITY_REQUEST_ID == ACTIVITY_PLAY_GAME_WAS_OPENED_ID && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			// -1 means no interstitial has been shown yet, so the first one is never held back.
			if((mins == ADDS_NOT_OPENED_YET_TIME_DIFF || mins >= MIN_TIME_BETWEEN_ADDS)) {
        		interstitialOpenedAt = new Date();
        		mInterstitialAd.show();
        		return;
        	}
		}
		
		doOnInterstitioalClose();
	}
	
	protected void openAdInterstitial() {
		
		log.debug("[openAdInterstitial] " + "playing: " + playing + " mInterstitialAd: " + mInterstitialAd +
				" mInterstitialAd.isLoaded(): " + (mInterstitialAd != null ? mInterstitialAd.isLoaded(): false));
		
		// The ad is shown only when ads are allowed, no game is in progress, the ad has loaded and
		// at least MIN_TIME_BETWEEN_ADDS minutes have passed; navigation then waits for
		// onAdClosed. In every other case, including an ad still loading, navigation runs now. For
		// example, with the last ad 3 minutes ago, mins is 3, so no ad is shown and
		// beginPlayingGame proceeds at once.
		Date d2 = new Date();
		long mins = datesMinutesDiff(interstitialOpenedAt, d2);
		
		// give time to add to load if request was open
		if(!dontShowAds && !playing && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
    		
			if((mins == ADDS_NOT_OPENED_YET_TIME_DIFF || mins >= MIN_TIME_BETWEEN_ADDS)) {
        		interstitialAdWasOpened = true;
        		interstitialOpenedAt = new Date();
        		mInterstitialAd.show();
        		return;
        	}
		}
		
		doOnInterstitioalClose();
    }
	
	private long datesMinutesDiff(Date d1, Date d2) {
		
		log.debug("[datesMinutesDiff] " + "INIT with d1: " + d1 + " and d2: " + d2);
		long diffMinutes = ADDS_NOT_OPENED_YET_TIME_DIFF;
		try {
		
			if(d1 == null || d2 == null) {
				log.debug("[datesMinutesDiff] " + "d1 or d2 is null returning");
			} else {
				// Integer division truncates toward zero, so a d1 later than d2 by less than a
				// minute also gives 0.
				long timeDiff = d2.getTime() - d1.getTime();
		
				// Whole minutes: for example, 125 000 ms gives 2. Null on either side returns
				// ADDS_NOT_OPENED_YET_TIME_DIFF (-1), which callers treat as "no interstitial shown yet".
				diffMinutes = timeDiff / (60 * 1000);
			}
		} finally {
			log.debug("[datesMinutesDiff] " + "END with diffMinutes: " + diffMinutes);
		}
		return diffMinutes;
	}

	/**
	 * Sets load ad before starting app on resume
	 */
	protected void startOnAdLoadOnResume(AdView adView) {
		log.debug("[startOnAdLoadOnResume] called...");
		// Clearing started lets the next ad callback or the end of the countdown call start()
		// again after a resume.
		started = false;
		startOnAdLoad(adView);
	}
	/**
	 * Sets load ad before starting app
	 */
	protected void startOnAdLoad(AdView adView) {
		log.debug("[startOnAdLoad] dontShowAds " + dontShowAds);
		// With ads off, start() runs at once and the countdown view is never touched.
		if(dontShowAds) {
			log.debug("[startOnAdLoad] do not show ad");
			start();
			return;
		}
		
		// After the first pass gamePlayedOrFirstTime is false, so every later call starts at once.
		if(!gamePlayedOrFirstTime) {
			start();
			return;
		}
		
		// The layout must contain loadingCountText; countdown ticks and ressetLoadingCount write
		// to it later.
		loadingCountText = (TextView) findViewById(R.id.loadingCountText);
		
		loadingCountText.setText(String.valueOf(loadingCount));
		
		timeElapse = NO_NETWORK_LOAD_TIME_ELAPSE;
		gamePlayedOrFirstTime = false;
		boolean networkAvailable = Utilities.isNetworkAvailable(this);
		// Only MainActivity races the countdown against the banner load. Whichever ad callback
		// fires first while started is false cancels the pending tick and starts the screen early.
		if(networkAvailable) {
			timeElapse = AD_LOAD_TIME_ELAPSE;
			if(this instanceof MainActivity && !dontShowAds) {
				
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// handler and startingRunable come from countAndStart. A callback that
						// arrives while they are still null does nothing, and the countdown alone
						// starts the screen.
						if(!started && handler != null && startingRunable != null) {
							handler.removeCallbacks(startingRunable);
							started = true;
							ressetLoadingCount();
							start();
						}
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						
						if(!started && handler != null && startingRunable != null) {
							handler.removeCallbacks(startingRunable);
							started = true;
							ressetLoadingCount();
							start();
						}
					}

				});
			
				// Banner
				if(adView.getId() == R.id.adViewBanner) {
					startAdBanner(adView);
				} 
			} 
		} 
		
		// If started is already true, neither the countdown nor start() runs here.
		if(!started) {
			loadingCountText.setText(String.valueOf(loadingCount));
			countAndStart();
		}
	}
	
	private TextView loadingCountText;
	/**
	 * Created once, on the first countAndStart; the same runnable is reused for every tick and for
	 * every later countdown.
	 */
	private Handler handler;
	private Runnable startingRunable;

	/**
	 * Decrements first and then schedules a tick. Starting from 7, the ticks show 6, 5, ... 0 a
	 * second apart, and the tick that shows 0 calls start(), 7 seconds in all. Each non-zero tick
	 * comes back here to schedule the next one.
	 */
	private void countAndStart() {
		loadingCount--;
		if(handler == null) {
			handler = new Handler();
			startingRunable = new Runnable() {
				  @Override
				  public void run() {
					  loadingCountText.setText(String.valueOf(loadingCount));
					// started is set after start(), and ressetLoadingCount puts the count back to
					// 7 for the next countdown.
					if(loadingCount == 0) {
						start();
						BaseActivity.this.started = true;
						ressetLoadingCount();
					} else {
						countAndStart();
					}
				  }
				};
		}
		  log.debug("timeElapse: " + timeElapse);
		  log.debug("loadingCount: " + loadingCount);
		  handler.postDelayed(startingRunable, timeElapse);
	}
	
	/**
	 * Must be start
	 */
	protected abstract void start();
	
	/**
	 * Init fields before Activity onCreate
	 * @param savedInstanceState
	 */
	protected abstract void onCrateInit(Bundle savedInstanceState);
	
	/**
	 * Things to do before game start
	 */
	protected abstract void onCreateStart();

	
	/**
	 * Logs the upper-case MD5 hex digest of this device's ANDROID_ID under a test-device label.
	 */
	protected void printDeviceId() {
		
		String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		
		android_id = md5(android_id).toUpperCase();

		log.debug("is Admob Test Device ? " + android_id + " ");
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lower-case hex
	 * characters: two per byte through %02X, then lower-cased. The empty string comes back only if
	 * no MD5 provider exists. toEncrypt must not be null.
	 */
	public static final String md5(final String toEncrypt) {
	    try {
	        final MessageDigest digest = MessageDigest.getInstance("md5");
	        digest.update(toEncrypt.getBytes());
	        final byte[] bytes = digest.digest();
	        final StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < bytes.length; i++) {
	            sb.append(String.format("%02X", bytes[i]));
	        }
	        return sb.toString().toLowerCase();
	    } catch (NoSuchAlgorithmException exc) {
	        log.error("ERROR", exc);
	        return ""; // Impossibil
	    }
	}
	
	/**
	 * Check network connection
	 * @return
	 */
	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Sets loading count default
	 */
	private void ressetLoadingCount() {
		loadingCount = LOADING_COUNT_INIT;
		loadingCountText.setText(String.valueOf(LOADING_COUNT_INIT));
	}
	
	/**
	 * Needs mInterstitialAd to exist already; it marks the same test devices as the banner
	 * request.
	 */
	protected void requestNewInterstitial() {
	    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addTestDevice(MD5_TEST_DEVICE_ID)
    		.addTestDevice(MY_SAMSUNG_S_3_TEST_DEVICE_ID)
    		.addTestDevice(MY_LG_TEST_DEVICE_ID)
	        .build();
	    mInterstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Billing helper that the subclass provides. It is used directly by the connection callbacks,
	 * onStart, the shop and onActivityResult, so it has to be set before any of them run.
	 */
	public ActivityInappBillUtil mBillUtil;
	/**
	 * Billing inventory; while it is null, openShopCart starts billing init instead of opening the
	 * shop.
	 */
	public Inventory inventory;
	/**
	 * Verifies if disable advertisement should be displayed
	 * @return
	 */
	protected boolean verifyNoAdsPurcased() {
		log.debug("[verifyNoAdsPurcased] " + "INIT");
		boolean result = false;
		
		try {
        String sharedPrefFileName = getString(R.string.preference_file_key);
        SharedPreferences sharedPref = getSharedPreferences(
        		sharedPrefFileName, Context.MODE_PRIVATE);
        
        String noAdsKey = null;
        if(sharedPref != null) {
	        // The preference stores the purchase as text: new Boolean parses "true" in any case as
	        // true and anything else as false. A stored true is copied into the static
	        // mNoAdsPurchased; otherwise the static value decides, so a purchase billing has
	        // already seen still counts.
	        noAdsKey = sharedPref.getString(getString(R.string.no_ads_key), "");
	        if(noAdsKey != null && !noAdsKey.isEmpty()) {
	        	result = new Boolean(noAdsKey);
	    		if(result) {
	    			ActivityInappBillUtil.mNoAdsPurchased = result;
				}
	        }
        }
		
		if(!result) {
			result = ActivityInappBillUtil.mNoAdsPurchased;
		}
		
		} finally {
			log.debug("[verifyNoAdsPurcased] " + "END with result: " + result);
		}
		
		return result;
	}
	
	/**
	 * Execute buy operation 
	 * @param v
	 */
	public void requestRemoveAds(View v) {
		// Starts the no-ads purchase through the billing helper; it is also the click action of
		// the no-ads shop row.
		log.debug("[requestRemoveAds] " + "INIT");
		try {
			mBillUtil.buyNoAds(v);
		} finally {
			log.debug("[requestRemoveAds] " + "END");
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		log.debug("onConnected() called. Sign in successful!");

		log.debug("Sign-in succeeded.");
		
		// Switches to the signed-in icons, loads the profile and the Firebase managers, then
		// clears the wait screen that onStart showed.
		hideLogin();
		
        setMultiplayerProfileInfo();

		// set loader invisible
		mBillUtil.setWaitScreen(false);
		
		// An invitation carried in the hint is queued on the billing helper once its data load has
		// been called; otherwise it is accepted at once by opening the multiplayer screen.
		if(connectionHint != null) {
			log.debug("onConnected: connection hint provided. Checking for invite.");
            Invitation invitation = 
            		connectionHint.getParcelable("invitation");
            if (invitation != null && invitation.getInvitationId() != null) {
                log.debug("onConnected: connection hint has a room invite!");
                if(mBillUtil != null && mBillUtil.loadDataCalled) {
                	mBillUtil.setInvitePending(invitation.getInvitationId());
                } else {
                	acceptInviteToRoom(invitation.getInvitationId());
                }
            }
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		log.debug("onConnectionSuspended() called. Trying to reconnect.");
		// Reconnects immediately on every suspension, with no limit or delay applied here.
		mGoogleApiClient.connect();

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		log.debug("onConnectionFailed() called, result: " + connectionResult);

		// mResolvingConnectionFailure stays true until onActivityResult receives RC_SIGN_IN.
		// Failures in between are ignored completely, including the icon and wait-screen updates
		// below.
		if (mResolvingConnectionFailure) {
			// already resolving
			log.debug("onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		// Sign in has failed. So show the user the sign-in button
		if (mSignInClicked || mAutoStartSignInFlow) {
			mAutoStartSignInFlow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this, 
					mGoogleApiClient, connectionResult,
					RC_SIGN_IN, getString(R.string.signin_other_error));
		}

		if(mAutoOpenLoginPopup) {
			if(!(this instanceof GameActivity) && mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
				mAutoOpenLoginPopup = false;
			}
		}
		
		// Every failure that gets past the check above shows the sign-in icon and clears the wait
		// screen.
		showLogin();
		// set loader invisible
		mBillUtil.setWaitScreen(false);
	}
	
	private void showInvitationPopup(final String invitationId, 
			final String invitationDisplayName)  {

		// Decline goes through the invitation manager; accept opens the multiplayer screen with
		// the room name as the invite id. Both buttons close the dialog.
		final Dialog dialog = Utilities.prepareYesNoPopup(this, invitationDisplayName 
				+ " " + getString(R.string.is_inviting_you));
		
		ImageView ko = (ImageView) dialog.findViewById(R.id.ko_image);
		ImageView ok = (ImageView) dialog.findViewById(R.id.ok_image);
		
		ko.setVisibility(View.VISIBLE);
		ok.setVisibility(View.VISIBLE);
		
		ko.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// decline invite
				 dbInvitesMng.declineInvite(invitationId);
				dialog.dismiss();
			};
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// accept invite
				acceptInviteToRoom(invitationId);
				dialog.dismiss();
			};
		});
		
		dialog.show();
	}
	
	private RelativeLayout shopingCart;
	
	private View layoutShop;
	
	private PopupWindow shopPopupWindow;
	public boolean shopOpened = false;
	
	public void openShopCart(View view) {

		// Without an inventory, the billing helper is initialised with OPEN_CART_APP_METTHOD
		// instead of anything being opened here.
		if(inventory == null) {
			mBillUtil.init(ActivityInappBillUtil.OPEN_CART_APP_METTHOD);
		} else {
			doOpenShopCart(inventory);
		}
	}
	
	public void doOpenShopCart(Inventory _inventory) {
		log.debug("[doOpenShopCart] " + "INIT");
		try {
			
		// The inventory is stored even when null, so a null here also replaces an earlier one; in
		// that case the user gets the no-inventory notice instead of the shop.
		inventory = _inventory;
		
		if(inventory == null) {
			log.debug("[doOpenShopCart] " + "Invetory null");
			alertNoInvetary();
    		return;
    	}
		executeOpenShopCart();
		} finally {
			log.debug("[doOpenShopCart] " + "END");
		}
	}
	
	/**
	 * Rebuilds the item list on every open: one row per skuList entry with icon, title and price
	 * from the inventory, "NA" when details are missing, then a free-time row. The popup is
	 * toggled at the end.
	 */
	public void executeOpenShopCart() {

		log.debug("[executeOpenShopCart] " + "INIT");
		try {
			
			// startApp inflates layoutShop only when the cart icon exists. Inflating it here gives
			// a list to fill, but showShopMenu still returns without a popup window.
			if(layoutShop == null) {
				LayoutInflater layoutInflater = 
						LayoutInflater.from(this);  
				layoutShop = layoutInflater.inflate(R.layout.shoping_cart_popup, null);
			}
			LinearLayout itemNode = (LinearLayout) layoutShop.findViewById(R.id.itemsList);
			// Clearing first keeps repeated opens from stacking duplicate rows.
			itemNode.removeAllViews();
			if(skuList != null) {
				for (String itemSKU : skuList) {
					
					LinearLayout lnrEl = new LinearLayout(layoutShop.getContext());
					
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
		            		LinearLayout.LayoutParams.MATCH_PARENT
		            		, LinearLayout.LayoutParams.WRAP_CONTENT);
	
		            p.setMargins(0, 0, 0, 5);
		            
		            lnrEl.setLayoutParams(p);
		            lnrEl.setOrientation(LinearLayout.HORIZONTAL);
		            
		           lnrEl.setBackground(getResources().getDrawable(R.drawable.btn_wood_thin));
		            
		            // The SKU is stored as the row tag; the click listener reads it back to choose
		            // between the no-ads purchase and a time purchase.
		            lnrEl.setTag(itemSKU);
		            
		            int iconid = mBillUtil.getShopItemIcon(itemSKU);
		            
		            ImageView iconEl = (ImageView) 
		            		mBillUtil.prepareShopItemEl(layoutShop, ActivityInappBillUtil.IMAGE_VIEW_TYPE, iconid, null, null);
	
		            lnrEl.addView(iconEl);
		            
		            String title = "NA";
		            String price = "NA";
		    		if(inventory.hasDetails(itemSKU)) {
			    		title = inventory.getSkuDetails(itemSKU).getTitle();
			    		price = inventory.getSkuDetails(itemSKU).getPrice();
		    		}
		            
				    TextView textItemEl = (TextView) 
				    		mBillUtil.prepareShopItemEl(layoutShop, ActivityInappBillUtil.TEXT_VIEW_TYPE, -1, title, null);
				    
				    lnrEl.addView(textItemEl);
				    
				    // An owned no-ads item shows the purchased text and gets no click listener, so
				    // tapping it does nothing.
				    if(itemSKU.equals(getString(R.string.prod_no_ads_in_game_key)) && dontShowAds) {
				    	
		    			price = getString(R.string.purchased_item_msg);

		    			LinearLayout textPriceEl = (LinearLayout) mBillUtil.prepareShopItemEl(layoutShop, ActivityInappBillUtil.TEXT_VIEW_PRICE_TYPE, -1, price, Gravity.RIGHT);
					    lnrEl.addView(textPriceEl);
		            } else {
				    
				    	LinearLayout textPriceEl = (LinearLayout) mBillUtil.prepareShopItemEl(layoutShop, ActivityInappBillUtil.TEXT_VIEW_PRICE_TYPE, -1, price, Gravity.RIGHT);
					    lnrEl.addView(textPriceEl);
				        // add buy listener
					    lnrEl.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								if(String.valueOf(v.getTag()).equals(getString(R.string.prod_no_ads_in_game_key))) {
									requestRemoveAds(v);
								} else {
									mBillUtil.buyTime(v);
								}
							}
						});
					}
					
					// Time products are disabled while the billing helper reports that time is not
					// displayed; the no-ads row stays enabled.
					lnrEl.setEnabled(true);
					if(!itemSKU.equals(getString(R.string.prod_no_ads_in_game_key))) {
						if(!mBillUtil.testIfTimeIsDisplayed()) {
							lnrEl.setEnabled(false);
						}
					}
					itemNode.addView(lnrEl);
				}
				itemNode.addView(mBillUtil.prepareFreeTimeEl(layoutShop));
			}
			
			showShopMenu();
			
			
		} finally {
			log.debug("[executeOpenShopCart] " + "END");
		}
	}

	public void showShopMenu() {
	
		// Works as a toggle: a second call while the popup is open closes it. Setting focusable on
		// a popup that is already showing takes effect only after update().
		if(shopPopupWindow==null) {
			return;
		}
		if(!shopOpened) {
			
			shopPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			shopPopupWindow.showAtLocation((View) findViewById(R.id.shoping_cart_icon), Gravity.NO_GRAVITY, 0, 0);
			
			shopPopupWindow.setFocusable(true);
			shopPopupWindow.update();
			
			shopOpened = true;
		} else {
			
			closeShopMenu();
		}
	}
	
	public void closeShopMenu() {

		if(shopPopupWindow==null) {
			return;
		}
		
		// dismiss also fires the listener set in startApp, which clears shopOpened as well.
		shopPopupWindow.dismiss();
		shopPopupWindow.setFocusable(false);
		shopOpened = false;
	}
	
	PopupWindow rulesPopupWindow;
	private View layoutRules;
	boolean rulesOpened = false;
	
	public void openRules(View view) {

		// Same toggle as showShopMenu, anchored on the rules icon; it needs rulesPopupWindow from
		// startApp.
		if(!rulesOpened) {
			
			rulesPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			rulesPopupWindow.showAtLocation((View) findViewById(R.id.rules_icon), Gravity.NO_GRAVITY, 0, 0);
			
			rulesPopupWindow.setFocusable(true);
			rulesPopupWindow.update();
			
			rulesOpened = true;
		} else {
			closeRules(null);
		}
	}
	
	/**
	 * While true, onStart never connects automatically and falls back to the timed sign-in popup.
	 */
	public boolean isFirstTimeSettings = true;
	/**
	 * Loaded from CONNECT_AUTOMATIC_G_PLUS in each onStart of a non-game screen.
	 */
	public boolean connectGPlusAuto = false;

	
	public void closeRules(View view) {
		// The dismiss listener from startApp clears rulesOpened too. The view argument is ignored,
		// so openRules can pass null.
		rulesPopupWindow.dismiss();
		rulesPopupWindow.setFocusable(false);
		rulesOpened = false;
	}
	
	/**
	 * Inform user that item can not be bought
	 */
	public void alertNoInvetary() {
		// A one-button notice: the cancel icon is GONE and OK only dismisses the dialog.
		final Dialog dialogNi = Utilities.prepareYesNoPopup(this, getString(R.string.purchase_no_inventory_msg));
		
		ImageView ko = (ImageView) dialogNi.findViewById(R.id.ko_image);
		ImageView ok = (ImageView) dialogNi.findViewById(R.id.ok_image);
		
		ko.setVisibility(View.GONE);
		ok.setVisibility(View.VISIBLE);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogNi.dismiss();
			}
		});

		dialogNi.show();;
	}
	
	// Sign-in, Sign out behavior
	
    ImageView sigInBtnSmall;
    ImageView singOutBtnSmall;
    ImageView leader_boards;
	
	/**
	 * Signed-out state: the sign-in icon is visible and sign-out and leaderboards are hidden;
	 * hideLogin sets the reverse.
	 */
	private void showLogin() {
		if(sigInBtnSmall != null) {
			sigInBtnSmall.setVisibility(View.VISIBLE);
		}
		if(singOutBtnSmall != null) {
			singOutBtnSmall.setVisibility(View.GONE);
		}
		if(leader_boards != null) {
			leader_boards.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides sign in popup
	 */
	private void hideLogin() {
		
		if(sigInBtnSmall != null) {
			sigInBtnSmall.setVisibility(View.GONE);
		}
		if(singOutBtnSmall != null) {
			singOutBtnSmall.setVisibility(View.VISIBLE);
		}
		if(leader_boards != null) {
			leader_boards.setVisibility(View.VISIBLE);
		}
	}
	
	public void acceptInviteToRoom(String invitationId) {
        // accept invitation
        log.debug("Accepting invitation: " + invitationId);
        
		// Passes the invite to the multiplayer screen through comingFrom=inviteFromExt and
		// inviteId extras. This activity is not finished and stays in the back stack.
		Intent intent = new Intent(this, MultiplRealTimeActivity.class); 
		intent.putExtra("comingFrom", "inviteFromExt");
		intent.putExtra("inviteId", invitationId); 
		startActivity(intent);     
    }
	
	private void restartActivity() {
		// Finishes and relaunches with the same intent, so the new instance gets the original
		// extras.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log.debug("onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		
		// Account chooser results are handled first and return before billing sees them. On OK, a
		// non-empty account name is saved and a counter is raised, capped at 2: a stored 1 or an
		// absent value becomes 2, and a stored 2 stays. Cancel shows a toast.
		if(requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			
	        SharedPreferences sharedPref = getSharedPreferences(
	        		getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPref.edit();

	        // validate that it was successful
	        if (resultCode == RESULT_OK) {
	      	  // result of choose account
	      	  log.debug("onActivityResult account type: " + intent.getStringExtra("accountType"));
	      	  
	      	  String aName = intent.getStringExtra("authAccount");
	      	  log.debug("onActivityResult account name: " + aName);
	      	  if(aName != null && !aName.isEmpty()) {
	      		  editor.putString("com.brilenia.murlan.EMAIL.PREFERENCE", aName);
	      		  editor.apply();
	      	  }
	      	  
	      	  super.onActivityResult(requestCode, resultCode, intent);
	      	  
	      	  int count = sharedPref.getInt(getString(R.string.get_user_id_count_id), 1);
	      	  if(count < 2) {
	      		  editor.putInt(getString(R.string.get_user_id_count_id), count+1);
	      		  editor.apply();
	      	  }
	        } else if (resultCode == RESULT_CANCELED) {
	      	  Toast.makeText(this, R.string.pick_account, Toast.LENGTH_LONG).show();
	      	  super.onActivityResult(requestCode, resultCode, intent);
	        } 
	        // Cleared for every result code so pickUserAccount can open the chooser again.
	        editor.putInt(REQUESTING_PICK_ACCOUNT, REQUESTING_PICK_ACCOUNT_NO);
	        editor.apply();
	        editor.commit();
	        return;
		}
		
		// The billing helper consumes its own results; anything it does not handle, including
		// RC_SIGN_IN, goes on to the sign-in handling below.
		if (!mBillUtil.handleActivityResult(requestCode, resultCode, intent)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, intent);

			if (requestCode == RC_SIGN_IN) {
				log.debug("onActivityResult with requestCode == RC_SIGN_IN, responseCode="
						+ resultCode + ", intent=" + intent);
				// Both flags are cleared whatever the result, which lets onConnectionFailed act
				// again; only RESULT_OK retries the connection.
				mSignInClicked = false;
				mResolvingConnectionFailure = false;
				if (resultCode == RESULT_OK) {
					mGoogleApiClient.connect();
				} else {
					BaseGameUtils.showActivityResultError(this,requestCode,resultCode, R.string.signin_other_error);
				}
			}
			super.onActivityResult(requestCode, resultCode, intent);
		} else {
			log.debug("onActivityResult handled by IABUtil.");
		}
	}
	

	@Override
	public void onClick(View v) {
			// Handles only the two small sign icons registered in onCreate; any other view is
			// ignored.
			int id = v.getId();
			if(id == R.id.button_sign_in_small) {
				log.debug("Sign-in button clicked");
				openSigninPopup();
			} else
			if(id == R.id.button_sign_out_small) {
				log.debug("Sign-out button clicked");
				openSignoutPopup();
			} 
	}
	
	protected void signInGoogleApiCl() {
		log.debug("Signing in...");
		// Check for required manifest items for the current config
        if (!BaseGameUtils.verifySampleSetup(this, R.string.app_id)) {
            log.warn("*** Warning: setup problems detected. Sign in may not work!");
        }
		
		log.debug("Sign-in button clicked");
		// mSignInClicked is set before connect so that a failure opens the resolution UI; the
		// stored preference makes later onStart calls reconnect on their own.
		mSignInClicked = true;
		mGoogleApiClient.connect();
		
        String sharedPrefFileName = getString(R.string.preference_file_key);
        SharedPreferences sharedPref = getSharedPreferences(
        		sharedPrefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit(); 

        editor.putBoolean(CONNECT_AUTOMATIC_G_PLUS, true);
        editor.commit();
	}
	
	protected void signOutGoogleApiCl() {
		log.debug("Signing out...");
		mSignInClicked = false;
		// Disconnects, shows the sign-in icon at once, and clears the preference so onStart stops
		// connecting automatically.
		mGoogleApiClient.disconnect();
		showLogin();
		
        String sharedPrefFileName = getString(R.string.preference_file_key);
        SharedPreferences sharedPref = getSharedPreferences(
        		sharedPrefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit(); 

        editor.putBoolean(CONNECT_AUTOMATIC_G_PLUS, false);
        editor.commit();
	}
	
	protected void openSigninPopup() {

		log.debug("[openSigninPopup] " + "INIT");
		try {
		// Either button closes the dialog; the sign-in button first starts the Games connection.
		final Dialog dialog = Utilities.preparesignInPopup(this);
		
		ImageView ko = (ImageView) dialog.findViewById(R.id.ko_image);
		SignInButton signInBtn = (SignInButton) dialog.findViewById(R.id.button_sign_in);
		
		ko.setVisibility(View.VISIBLE);
		
		ko.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			};
		});
		
		signInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signInGoogleApiCl();
				dialog.dismiss();
			};
		});

 		dialog.show();
 		
		} finally {
			log.debug("[openSigninPopup] " + "END");
		}
	}
	

	private void openSignoutPopup() {

		log.debug("[openSignoutPopup] " + "INIT");
		try {
		// Either button closes the dialog; the sign-out button first disconnects and clears the
		// auto-connect preference.
		final Dialog dialog = Utilities.preparesignOutPopup(this);
		
		ImageView ko = (ImageView) dialog.findViewById(R.id.ko_image);
		Button singOutBtn = (Button) dialog.findViewById(R.id.button_sign_out);
		
		ko.setVisibility(View.VISIBLE);
		
		ko.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			};
		});
		
		singOutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signOutGoogleApiCl();
				dialog.dismiss();
			};
		});

 		dialog.show();
 		
		} finally {
			log.debug("[openSignoutPopup] " + "END");
		}
	}
	
	@Override
	protected void onStart() {
		
        // Game screens skip both auto-connect and the popup; they reconnect in onCreate through
        // the gameConectedFlag extra.
        if(this instanceof GameActivity) {
        	log.debug("[onStart]: It is game activity");
    		super.onStart();
    		return;
        }

        SharedPreferences sharedPref = getSharedPreferences(
		        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		connectGPlusAuto = sharedPref != null
				? sharedPref.getBoolean(BaseActivity.CONNECT_AUTOMATIC_G_PLUS, false) : false;
		
		// Auto-connect needs Play services, isFirstTimeSettings false, and the stored opt-in. The
		// wait screen stays up until onConnected or onConnectionFailed clears it, or is cleared at
		// once if the client is already connected.
		if(isGooglePlayServiceAvailable() && !isFirstTimeSettings && connectGPlusAuto) {
			mBillUtil.setWaitScreen(true);

			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
		        log.warn("GameHelper: client was already connected on onStart()");
		        mBillUtil.setWaitScreen(false);
		    } else {
		        log.debug("Connecting client.");
		        mGoogleApiClient.connect();
		    }
		} else {

			// Otherwise the sign-in popup is offered at most about twice a day: first when no
			// positive time is stored, then only after more than 12 whole hours. For example, 13
			// hours gives diffHh 13 and reopens it, while 12.9 hours truncates to 12 and does not.
			if(sharedPref != null) {
				long timeOpened = sharedPref.getLong(TIME_MILLIS_OPENED_POPUP_SINGIN, -1);
				
				Calendar calendar = Calendar.getInstance();
				if(timeOpened <= 0) {
					openSigninPopup();
					SharedPreferences.Editor editor = sharedPref.edit();
				    editor.putLong(TIME_MILLIS_OPENED_POPUP_SINGIN, calendar.getTimeInMillis());
				    editor.commit();
				} else {
					long diff = calendar.getTimeInMillis() - timeOpened;
					long diffHh = diff / (3600 * 1000);
					log.debug("onStart diff hh opened sign in poopup: " + diffHh);
					
					if(diffHh > 12) {
						openSigninPopup();
						SharedPreferences.Editor editor = sharedPref.edit();
					    editor.putLong(TIME_MILLIS_OPENED_POPUP_SINGIN, calendar.getTimeInMillis());
					    editor.commit();
					}
				}
			}
		}
		super.onStart();
	}

	/**
	 * Room name of the invitation last shown; it is cleared when that same invitation is removed.
	 */
	String mIncomingInvitationId;

	/**
	 * While true, onInvitationReceived drops incoming invitations instead of showing them.
	 */
	private boolean paused;
	
	@Override
	protected void onPause() {
		// The Firebase managers are paused here and resumed in onResume, also when the activity
		// was only paused, e.g. under a dialog or a permission prompt.
		paused = true;
		if(dbPlayerMng != null) {
			dbPlayerMng.pause();
		}
		if(dbInvitesMng != null) {
			dbInvitesMng.pause();
		}
		if(dbRoomDeclinedMng != null) {
			dbRoomDeclinedMng.pause();
		}
		super.onPause();
	}
	
	/**
	 * Created anew on each decline in onInviteDeclined, replacing any earlier one, and paused and
	 * resumed together with the other managers.
	 */
	private DbFirebaseRoomUpdatesMng dbRoomDeclinedMng;
	

	@Override
	public void onResume() {
		paused = false;
		if(dbPlayerMng != null) {
			dbPlayerMng.resume();
		}
		if(dbInvitesMng != null) {
			dbInvitesMng.resume();
		}
		if(dbRoomDeclinedMng != null) {
			dbRoomDeclinedMng.resume();
		}
		super.onResume();
		log.debug("[onResume] " + "Execute");
	}
	
	@Override
	protected void onDestroy() {
		
		// Marks the player inactive before teardown; billing resources are released after
		// super.onDestroy.
		if(dbPlayerMng != null) {
			dbPlayerMng.updatePlayerStatus(false);
		}
		
		super.onDestroy();
		
		if(mBillUtil != null) {
			mBillUtil.onDestroyBillOperations();
		}
	}
	
	public GoogleApiClient getMGoogleApiClient() {
		return mGoogleApiClient;
	}
	
	/**
	 * Checks if google play is available
	 * @return
	 */
	private boolean isGooglePlayServiceAvailable() {
		// Only ConnectionResult.SUCCESS counts, so any other result, such as services needing an
		// update, is treated as unavailable.
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
	}
	
	// Firebase Players
	public DbFirebasePlayersMng dbPlayerMng;
	
	// Firebase Invitations
	public DbFirebaseInvitationsMng dbInvitesMng;
	
	public void setMultiplayerProfileInfo() {
		log.debug("[setMultiplayerProfileInfo] " + "INIT");
		try {
	        // The profile block is hidden first on every screen and shown again only on
	        // MainActivity with a connected client.
	        if(findViewById(R.id.main_profile_info) != null) {
	            findViewById(R.id.main_profile_info).setVisibility(View.INVISIBLE);
	        }
			
			if(!(this instanceof MainActivity)) {
				return;
			}
			
			// Set the greeting appropriately on main menu
			if (getMGoogleApiClient() != null && getMGoogleApiClient().isConnected()) {
				findViewById(R.id.main_profile_info).setVisibility(View.VISIBLE);
				
				Player p = Games.Players.getCurrentPlayer(getMGoogleApiClient());
				
				log.debug("[setMultiplayerProfileInfo] " + "player name:" + p.getName());
				log.debug("[setMultiplayerProfileInfo] " + "player display name:" + p.getDisplayName());
				log.debug("[setMultiplayerProfileInfo] " + "player id:" + p.getPlayerId());
				log.debug("[setMultiplayerProfileInfo] " + "player title:" + p.getTitle());
				
				this.myPlayerId = p.getPlayerId();
				// A player with no profile picture has no icon URI.
				this.myIconImageUri = p.getIconImageUri() != null ? p.getIconImageUri().toString() : null;
				
				SharedPreferences sharedPref = getSharedPreferences(
						getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				
				String gDisplayName = sharedPref.getString("com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE", "");
				
				String gId = sharedPref.getString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", "");
				
				// store in preferences for user for furthure use
				SharedPreferences.Editor edit = sharedPref.edit();
				
				// Display name and player id are written only when missing or changed; apply runs
				// either way.
				if(gDisplayName.isEmpty() 
						|| !gDisplayName.equals(p.getDisplayName())) {
					edit.putString("com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE"
							, p.getDisplayName());
				}
				if(gId.isEmpty() 
						|| !gId.equals(p.getPlayerId())) {
					edit.putString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE"
							, p.getPlayerId());
				}
				
				edit.apply();
				
				// Init firebase
				
				dbPlayerMng = DbFirebasePlayersMng.getInstance(this, this
	        			, this.database
	        			, myIconImageUri);
				// Both managers take this activity as listener, so their events arrive at the
				// onPlayer* and onInvit* methods below; createPlayer registers the signed-in
				// player.
				dbPlayerMng.createPlayer();
				dbInvitesMng = DbFirebaseInvitationsMng.getInstance(this, this, database);

				
				String displayName = p.getDisplayName();
				
				((TextView)findViewById(R.id.main_profile_id)).setText(displayName);
	
				final Uri imageUri = p.getIconImageUri();
				final Activity activity = this;
				
				findViewById(R.id.main_profile_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity)activity).openPlayServicesGame(v);
					}
				});
				
				// The icon loads asynchronously. A null drawable hides the image view, and
				// exceptions inside the callback are only logged.
				ImageManager.create(this).loadImage(new ImageManager.OnImageLoadedListener() {
					
					@Override
					public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
						try {
							if(drawable == null) {
								findViewById(R.id.main_profile_image).setVisibility(View.GONE);
							} else {
								log.debug("ImageManager.OnImageLoadedListener:[onImageLoaded]" + 
										"drawable is not null");
								((ImageView) findViewById(R.id.main_profile_image)).setImageDrawable(drawable);
								findViewById(R.id.main_profile_image).setVisibility(View.VISIBLE);
							}
						} catch(Exception e) {
							log.error("onImageLoaded", e);
						}
					}
				}, imageUri);
			}
		} finally {
			log.debug("[setMultiplayerProfileInfo] " + "END");
		}
	}
	
	public void pickUserAccount(Activity currActivity) {
	    try {
	        String[] accountTypes = new String[]{"com.google"};
	        Intent intent = null;
	        
	        String sharedPrefFileName = getString(R.string.preference_file_key);
	        SharedPreferences sharedPref = getSharedPreferences(
	        		sharedPrefFileName, Context.MODE_PRIVATE);
	        
	        // The flag is stored before the chooser launches and blocks repeat calls until
	        // onActivityResult sets it back to 0.
	        int requestingPickAccount = sharedPref.getInt(REQUESTING_PICK_ACCOUNT, REQUESTING_PICK_ACCOUNT_NO);
	        if(requestingPickAccount == REQUESTING_PICK_ACCOUNT_YES) {
	        	return;
	        }
	        
	        SharedPreferences.Editor edit = sharedPref.edit();
	        edit.putInt(REQUESTING_PICK_ACCOUNT, REQUESTING_PICK_ACCOUNT_YES);
	        edit.apply();
	        edit.commit();
	        
	        // API 23 and above use the newer newChooseAccountIntent overload; older versions use
	        // the one with the boolean argument.
	        if (Build.VERSION.SDK_INT >= 23)
	            // Need to use this method for Api 23+
	            intent = AccountManager.newChooseAccountIntent(
	                    null,
	                    null,
	                    accountTypes,
	                    null,
	                    null, 
	                    null,
	                    null);
	        else
	            // Deprecated for api 23+
	            intent = AccountManager.newChooseAccountIntent(
	                    null,
	                    null,
	                    accountTypes,
	                    false,
	                    null,
	                    null,
	                    null,
	                    null);
	        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	    } catch (Exception e) {
	    	log.warn("[pickUserAccount] error in pick account intent", e);
	    }
	}
	
	/**
	 * The player manager callbacks only log in this class; subclasses can override them.
	 */
	@Override
	public void onPlayerCreated(String playerId) {
		log.debug("[onPlayerCreated] playerId: " + playerId);
	}
	
	@Override
	public void onPlayerUpdated(String playerId, String playerDisplayName, boolean isPlayerActive) {
		log.debug("[onPlayerUpdated] playerId: " + playerId + " playerDisplayName: "
		+ " isPlayerActive: " + isPlayerActive);
	}
	
	@Override
	public void onPlayerError(DbFirebasePlayersMng.ERRORS e) {
		log.debug("[onPlayerError] error: " + e);
	}

	@Override
	public void onInviteDBCreated(String inviteDbName) {
		log.debug("[onInviteDBCreated] inviteDbName: " + inviteDbName);
	}

	@Override
	public void onInvitationReceived(String roomName, String hostPlName) {
		log.debug("[onInvitationReceived] roomName: " + roomName + " hostPlName: " + hostPlName);
		
		// Invitations that arrive while paused are dropped, not queued; otherwise the room name is
		// remembered and the accept/decline dialog opens.
		if(paused) {
			return;
		}
		
		mIncomingInvitationId = roomName;
		showInvitationPopup(roomName, hostPlName);
	}
	
	@Override
	public void onInvitationSent(String roomName, String hostPlName,
			String invitedPlayerName) {

		log.debug("[onInvitationSent] roomName: " + roomName + " hostPlName: " + hostPlName
				+ " invitedPlId: " + invitedPlayerName);
		
	}

	@Override
	public void onInviteAccepted(String roomName, String inviteDbName) {

		log.debug("[onInviteAccepted] roomName: " + roomName + " inviteDbName: " + inviteDbName);
	}
	
	@Override
	public void onInviteDeclined(String roomName, String inviteDbName) {
		
		log.debug("[onInviteDeclied] roomName: " + roomName + " inviteDbName: " + inviteDbName);
		
		// null as participants declined to join the room
		Room room = new Room(roomName, new Date().getTime(), MultiplRealTimeActivity.MIN_PLAYERS, MultiplRealTimeActivity.MAX_PLAYERS, null);
		// A decline-mode manager is built around a new Room stamped with the current time and the
		// multiplayer player limits, then told to leave it on behalf of myPlayerId.
		dbRoomDeclinedMng = DbFirebaseRoomUpdatesMng.getInstance4Decline(
				null, this, myPlayerId, database, room);
	
		dbRoomDeclinedMng.leave(roomName);
	}
	
	@Override
	public void onInvitationRemoved(String roomName) {
		
		// Clears the remembered id only when the removed room matches it; any dialog already open
		// stays as it is.
		if(mIncomingInvitationId != null && mIncomingInvitationId.equals(roomName)) {
			mIncomingInvitationId = null;
		}
	}

	@Override
	public void onInviteError(DbFirebaseInvitationsMng.ERRORS e) {
		log.debug("[onInviteError] error: " + e);
	}
}
