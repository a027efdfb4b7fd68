/*
 * Drives the app's home screen. On creation it applies a saved language, builds the leaderboard
 * popup, sets up ads and starts a background version check. start() then picks which view is shown
 * from the saved name and level: the home layout (options, leaderboard, achievement, shop and time
 * views) or the player-name, difficulty or single-player panel. All panels stay in one layout and
 * are switched by visibility, so each handler hides the others before showing its own, and
 * onBackPressed steps back through them. Settings live in SharedPreferences, together with the
 * inherited isFirstTimeSettings flag, which decides where choosing a level leads.
 */
package com.brilenia.murlan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.bill.ActivityInappBillUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Implements RewardedVideoAdListener so the rewarded video instance created in onCreateStart
 * reports its load, reward and close events to the callbacks at the end of this class.
 */
public class MainActivity  extends BaseActivity implements RewardedVideoAdListener {

    /**
     * Intent extra key under which the player name is passed to both GameActivity and
     * MultiplRealTimeActivity.
     */
    public static final String PLAYER_NAME = "com.brilenia.murlan.PlayerNAME";

    /**
     * Preference key for the first-time flag. A missing key reads as true, and the flag is written
     * false once the user leaves first-time mode.
     */
    public static final String IS_FIRST_CONFIGURATION_FLAG_KEY = "com.brilenia.murlan.IsFirstConfig";

    private static final LocalLog log = new LocalLog(MainActivity.class);

    /**
     * Request code sent with the achievements screen intent; the two leaderboard screens use their
     * own codes from Utilities.
     */
    private static final int REQUEST_ACHIEVEMENTS = 10001;

    private AdView adViewBanner;

    private Button changePlayerNameBtn;

    private RelativeLayout timeSection;

    private Button setPlayerNameBtn;

    private RelativeLayout shoping_cart_icon;

    private LinearLayout adLayout;

    private LinearLayout optionsLayout;

    private RelativeLayout leaderboards_icon;

    private RelativeLayout achievements_icon;

    private LinearLayout singlePlayerLayout;

    private LinearLayout homeTable;

    private LinearLayout loadingLayout;

    private EditText editPlayerName;

    private LinearLayout changeLevelLayout;

    private LinearLayout playerNameLayout;

    private TextView levelValueText;

    private TextView playerNameText;

    private Button level1Btn;

    private Button level2Btn;

    private Button level3Btn;

    private ImageButton langBtnEn;

    private ImageButton langBtnIt;

    private ImageButton langBtnAl;

    /**
     * Copy of the resource configuration, made on first use in onCrateInit or changeLanguage and
     * then reused, so each language change only replaces its locale field.
     */
    private Configuration config;


    /**
     * Chosen level as stored under difficulty_level_key. 0 is what a missing preference reads as
     * and is treated as not yet chosen, which sends the user to the level panel.
     */
    private int difficultyLevel;

    private String playerName = null;

    SharedPreferences preferences;

    /**
     * True between onPause and onResume; keeps the new-version popup from appearing while the
     * activity is not in front.
     */
    private boolean inPause;

    /**
     * Set by changeLanguage just before the restart and cleared in start(). While it is true in
     * this instance, onCrateInit skips reapplying the stored language.
     */
    private boolean changingLanguage = false;

    PopupWindow lederBordAchPopupWindow;

    /**
     * Records whether the leaderboard popup is showing, so showLeaderBrdAchvMenu can act as a
     * toggle. Both closeLeaderBrdAchvMenu and the popup's dismiss listener clear it.
     */
    boolean leaderBrdAchvOpened = false;

    /**
     * Inflated once in onCrateInit and reused as the popup content. Click listeners set on its
     * children in openLeaderBoards therefore replace the earlier ones on each open instead of
     * adding to them.
     */
    private View layoutleaderBrdAchv;

    private RewardedVideoAd mRewardedVideoAd;

    private final Object mLock = new Object();

    /**
     * Set true by onRewardedVideoAdLoaded; onResume resumes the rewarded video only when this is
     * set.
     */
    public boolean rewardedAdLoaded = false;

    /**
     * Set by onRewarded and read in onRewardedVideoAdClosed, so the reward state is cleared only
     * after a viewing that paid out.
     */
    public boolean adRewarded = false;

    RewardItem rewardItem = null;

    /**
     * Result of the background version check: true only when the published number is positive and
     * greater than this install's versionCode.
     */
    private boolean newVersionAvailable;

    /**
     * Keeps the new-version popup to at most one showing per activity instance, even though both
     * onPostExecute and onResume try to show it.
     */
    private boolean newVersionAlertShowed;

    @Override
    protected void onCrateInit(Bundle savedInstanceState) {
        // Preferences are loaded first because both the first-time flag and the stored language
        // below are read from them.
        preferences =
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Set hide full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set stay always screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without preferences, the first-time flag keeps its inherited value and the device
        // language is left unchanged.
        if(preferences != null) {

            // A missing key reads as true, so a fresh install starts in first-time mode.
            isFirstTimeSettings = preferences.getBoolean(IS_FIRST_CONFIGURATION_FLAG_KEY, true);

            if(!changingLanguage) {
                // The empty default means no language was ever chosen; in that case the device
                // locale stays as it is.
                String language = preferences.getString(getString(R.string.language_key), "");

                if (language != null && !language.isEmpty()) {
                    Locale locale = new Locale(language);
                    if (config == null) {
                        config = new Configuration(getResources().getConfiguration());
                    }

                    // The locale is applied before setContentView so the layout below is inflated
                    // with strings for the stored language. Applying it afterwards would leave the
                    // views in the previous language.
                    config.locale = locale;
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
            }

        }

        setContentView(R.layout.activity_main);

        mBillUtil = new ActivityInappBillUtil(this, ActivityInappBillUtil.START_APP_METTHOD);

        // Inflated with no parent because the PopupWindow provides its own container. MATCH_PARENT
        // in both directions makes the popup cover the whole screen.
        layoutleaderBrdAchv = LayoutInflater.from(this).inflate(R.layout.leaderboard_achiv_popup, null);
        lederBordAchPopupWindow =
                new PopupWindow(layoutleaderBrdAchv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Back dismisses the popup without closeLeaderBrdAchvMenu, so the flag is cleared here.
        lederBordAchPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                leaderBrdAchvOpened = false;
            }
        });

    }

    @Override
    protected void onCreateStart() {

        // Ad setup has its own try, so an exception from the ads library is logged and the rest of
        // the screen setup below still runs. mRewardedVideoAd may then stay null, which every
        // rewarded-ad method checks for.
        try {

            MobileAds.initialize(this, getString(R.string.admob_app_id));

            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);

            // The first rewarded video is requested right away so it can be ready when the user
            // asks for one. The View argument is not read, so null is passed.
            loadRewardedAd(null);

        } catch (Exception e) {
            log.error("Error getting package manager", e);
        }

        loadAdInterstitial();

        adViewBanner = (AdView) findViewById(R.id.adViewBanner);

        homeTable = (LinearLayout) findViewById(R.id.homeTable);

        adLayout = (LinearLayout) findViewById(R.id.adLayout);

        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);

        langBtnEn = (ImageButton) findViewById(R.id.langBtnEn);

        langBtnIt = (ImageButton) findViewById(R.id.langBtnIt);

        langBtnAl = (ImageButton) findViewById(R.id.langBtnAl);

        playerNameLayout = (LinearLayout) findViewById(R.id.playerNameLayout);

        optionsLayout = (LinearLayout) findViewById(R.id.optionsLayout);

        leaderboards_icon = (RelativeLayout) findViewById(R.id.leaderboards_icon);

        achievements_icon = (RelativeLayout) findViewById(R.id.achievements_icon);

        timeSection = (RelativeLayout) findViewById(R.id.time_section);

        shoping_cart_icon = (RelativeLayout) findViewById(R.id.shoping_cart_icon);

        singlePlayerLayout = (LinearLayout) findViewById(R.id.singlePlayerLayout);

        changePlayerNameBtn = (Button) findViewById(R.id.changePlayerNameBtn);

        editPlayerName = (EditText) findViewById(R.id.edit_player_name);

        setPlayerNameBtn = (Button) findViewById(R.id.setPlayerNameBtn);

        playerNameText = (TextView) findViewById(R.id.playerNameText);

        levelValueText = (TextView) findViewById(R.id.levelValueText);

        changeLevelLayout = (LinearLayout) findViewById(R.id.changeLevelLayout);

        level1Btn = (Button) findViewById(R.id.level1Btn);

        level2Btn = (Button) findViewById(R.id.level2Btn);

        level3Btn = (Button) findViewById(R.id.level3Btn);

        // The check runs after the views are bound. Its result comes back later on the main thread
        // through DownloadWebpageTask.onPostExecute.
        verifyIfThereAreUpdates();

        super.startOnAdLoad(adViewBanner);
    }

    /**
     * Starts the version check only when Utilities reports a network, so an offline launch skips
     * it quietly. The URL comes from a string resource and is read as a properties file off the
     * main thread.
     */
    private void verifyIfThereAreUpdates() {
        log.debug("[verifyIfThereAreUpdates] " + "INIT");
        try {

            // We want to check network
            if(Utilities.isNetworkAvailable(this)) {

                String propUrl = getString(R.string.update_ceck_property_url);

                DownloadWebpageTask verifyUpdateTask = new DownloadWebpageTask();
                // execute runs doInBackground on a worker thread and then onPostExecute on the
                // main thread, where the activity fields and popup are touched.
                verifyUpdateTask.execute(propUrl);

            }

        } catch(Exception e) {
            log.error("[verifyIfThereAreUpdates] ", e);
        } finally {
            log.debug("[verifyIfThereAreUpdates] " + "END");
        }
    }

    /**
     * Rebuilds the screen from the saved name and level. Everything is first set to the home
     * layout, then one of three cases narrows it.
     */
    @Override
    protected void start() {
        log.debug("[start] " + "INIT");
        try {

            // Fire usage report
            // Get tracker.
            Tracker t = getTracker(
                    TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName("Home");

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            // Clears the flag set by changeLanguage, so a later onCrateInit in this instance
            // applies the stored language again.
            changingLanguage = false;

            if(preferences != null) {
                // Read on every start so values saved elsewhere or in an earlier session are used.
                // Missing keys give "" and 0.
                playerName = preferences.getString(getString(R.string.player_name_key), "");
                difficultyLevel = preferences.getInt(getString(R.string.difficulty_level_key), 0);
            }

            changeLevelLayout.setVisibility(View.GONE);

            playerNameLayout.setVisibility(View.GONE);

            singlePlayerLayout.setVisibility(View.GONE);

            loadingLayout.setVisibility(View.GONE);

            optionsLayout.setVisibility(View.VISIBLE);
            leaderboards_icon.setVisibility(View.VISIBLE);
            achievements_icon.setVisibility(View.VISIBLE);
            shoping_cart_icon.setVisibility(View.VISIBLE);
            timeSection.setVisibility(View.VISIBLE);

            // Only a stored level updates the label; with 0 the label keeps whatever text the
            // layout provides. The default branch shows the normal-level text for any value that
            // matches none of the three constants.
            if(difficultyLevel > 0) {
                switch(difficultyLevel) {
                    case Utilities.DIFFICULTY_LEVEL_NOVICE:
                        levelValueText.setText(getString(R.string.levelValueText1));
                        break;
                    case Utilities.DIFFICULTY_LEVEL_NORMAL:
                        levelValueText.setText(getString(R.string.levelValueText2));
                        break;
                    case Utilities.DIFFICULTY_LEVEL_EXPERT:
                        levelValueText.setText(getString(R.string.levelValueText3));
                        break;
                    default:
                        levelValueText.setText(getString(R.string.levelValueText2));
                }
            }

            changeLevelLayout.setVisibility(View.GONE);

            // A fresh install reads "" and 0, so it reaches the else branch, shows the name panel
            // and sets isFirstTimeSettings true in memory. A saved name with level 0 shows the
            // level panel. A saved name and level keep the home layout and persist the flag as
            // false.
            if(playerName != null && ! playerName.isEmpty()) {

                playerNameText.setText(playerName);
                playerNameLayout.setVisibility(View.GONE);

                if(difficultyLevel == 0) {

                    // Set only in memory; the saved flag is not written until a level exists, so
                    // an interrupted setup starts in first-time mode again.
                    isFirstTimeSettings = true;

                    optionsLayout.setVisibility(View.GONE);
                    leaderboards_icon.setVisibility(View.GONE);
                    achievements_icon.setVisibility(View.GONE);
                    shoping_cart_icon.setVisibility(View.GONE);
                    timeSection.setVisibility(View.GONE);

                    changeLevelLayout.setVisibility(View.VISIBLE);

                } else {

                    // Only the change out of first-time mode writes the preference. commit writes
                    // synchronously, so the flag is stored before the method continues.
                    if(isFirstTimeSettings) {

                        isFirstTimeSettings = false;

                        if(preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(IS_FIRST_CONFIGURATION_FLAG_KEY, isFirstTimeSettings);
                            editor.commit();
                        }

                        changeLevelLayout.setVisibility(View.GONE);
                        optionsLayout.setVisibility(View.VISIBLE);
                        leaderboards_icon.setVisibility(View.VISIBLE);
                        achievements_icon.setVisibility(View.VISIBLE);
                        shoping_cart_icon.setVisibility(View.VISIBLE);
                        timeSection.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                isFirstTimeSettings = true;

                optionsLayout.setVisibility(View.GONE);
                leaderboards_icon.setVisibility(View.GONE);
                achievements_icon.setVisibility(View.GONE);
                shoping_cart_icon.setVisibility(View.GONE);
                timeSection.setVisibility(View.GONE);

                playerNameLayout.setVisibility(View.VISIBLE);

            }

        } finally {
            log.debug("[start] " + "END");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    /**
     * The privacy item opens the privacy URL through a browsable VIEW intent; every other item
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_privacy:

                // Open default browser
                Intent open_browser = new Intent();
                open_browser.setAction(Intent.ACTION_VIEW);
                open_browser.addCategory(Intent.CATEGORY_BROWSABLE);
                open_browser.setData(Uri.parse(getString(R.string.privacy_details_url)));
                startActivity(open_browser);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches a properties file and returns its "new.version" value as a string, or null on any
     * failure. onPostExecute compares that number with the installed versionCode.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {

        /**
         * Shadows the outer log so messages from the task carry this class's name.
         */
        private final LocalLog log = new LocalLog(DownloadWebpageTask.class);

        @Override
        protected String doInBackground(String... urls) {
            log.debug("[doInBackground] " + "INIT");
            InputStream is = null;
            try {

                // urls comes from the execute() call: urls[0] is the url.
                if(urls != null && urls.length != 0) {
                    URL url = new URL(urls[0]);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The read times out after 10 seconds and the connect after 15. A timeout
                    // throws, the catch below handles it, and the task returns null, so no alert
                    // appears.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Starts the query
                    conn.connect();
                    // The status code is only logged. For an error status,
                    // HttpURLConnection.getInputStream throws, and the catch turns that into a
                    // null result.
                    int response = conn.getResponseCode();
                    log.debug("[doInBackground] The response is: " + response);
                    is = conn.getInputStream();
                } else {
                    log.debug("[doInBackground] " + "urls null or empty");

                    return null;
                }

                String newVersion = null;

                if(is != null) {

                    // Read the published version from the properties file
                    Properties versionProp = new Properties();
                    // Properties.load parses key=value lines. If the file has no new.version key,
                    // getProperty returns null and onPostExecute does nothing.
                    versionProp.load(is);

                    newVersion = versionProp.getProperty("new.version");

                }

                return newVersion;

            } catch (Exception e) {
                log.error("[doInBackground] " + "Unable to get page url...", e);
                return null;
            } finally {
                log.debug("[doInBackground] " + "END");

                // Closing in finally releases the stream on both the success and the failure
                // paths; a failure to close is only logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        log.warn("[doInBackground] " + "Error closing InputStream", e);
                    }
                }
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String newVersion) {
            log.debug("[onPostExecute] " + "INIT with: " + newVersion);
            try {
                // A null or empty result from a failed fetch ends here and leaves
                // newVersionAvailable untouched.
                if(newVersion != null && !newVersion.isEmpty()) {
                    try {

                        PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);

                        if(p != null) {

                            int version = p.versionCode;
                            // A non-numeric value throws NumberFormatException, which the inner
                            // catch logs, leaving the flag unchanged.
                            int nVersion = Integer.parseInt(newVersion);

                            log.debug("version: " + version + " newVersion: " + nVersion);

                            // Example: installed versionCode 12 and a published "13" give true,
                            // while "12" or "0" give false. The positive checks keep a zero or
                            // negative value from counting as newer.
                            newVersionAvailable = (nVersion > 0 && version > 0 && nVersion > version);

                            // Called here and again from onResume because the popup also needs
                            // interstitialAdWasOpened and the activity in front. It appears on
                            // whichever call finds all conditions met.
                            showAlertNewVersionAvailable();

                        }

                    } catch(Exception e1) {
                        log.error("[onPostExecute] " , e1);
                    }

                }
            } finally {
                log.debug("[onPostExecute] " + "END");
            }
        }
    }

    /**
     * Entry to single-player play. In first-time mode the level panel comes first and the saved
     * flag is cleared; otherwise the single-player panel appears directly.
     */
    public void singlePlayerGameMenu(View view) {
        if(isFirstTimeSettings) {

            // Cleared before the level is picked, so setDifficultyLevel takes its non-first-time
            // branch and ends on the single-player panel.
            isFirstTimeSettings = false;

            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(IS_FIRST_CONFIGURATION_FLAG_KEY, isFirstTimeSettings);
                editor.commit();
            }

            optionsLayout.setVisibility(View.GONE);
            leaderboards_icon.setVisibility(View.GONE);
            achievements_icon.setVisibility(View.GONE);
            shoping_cart_icon.setVisibility(View.GONE);
            timeSection.setVisibility(View.GONE);
            playerNameLayout.setVisibility(View.GONE);
            singlePlayerLayout.setVisibility(View.GONE);

            changeLevelLayout.setVisibility(View.VISIBLE);

        } else {

            optionsLayout.setVisibility(View.GONE);
            leaderboards_icon.setVisibility(View.GONE);
            achievements_icon.setVisibility(View.GONE);
            shoping_cart_icon.setVisibility(View.GONE);
            timeSection.setVisibility(View.GONE);
            playerNameLayout.setVisibility(View.GONE);
            changeLevelLayout.setVisibility(View.GONE);

            singlePlayerLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Only records which game is wanted and opens the interstitial; this handler starts no game
     * activity itself.
     */
    public void playGame(View view) {

        // The request id is set before the interstitial opens. playMultiplayerRealTime sets
        // ACTIVITY_REQUEST_MULTI_PLAYER_ID for its own path.
        ACTIVITY_REQUEST_ID = ACTIVITY_REQUEST_SINGLE_PLAYER_ID;

        // Open adInterstitial before
        this.openAdInterstitial();

    }

   /**
    * Starts GameActivity with the player name and a "Y"/"N" string saying whether the games client
    * is connected. It then resets this screen to the home layout, so that is what shows when the
    * user returns.
    */
   public void beginPlayingGame() {
        log.debug("[beginPlayingGame] " + "INIT");
        try {

            // The inherited playing flag is set before leaving; onResume sets it back to false
            // when this screen returns.
            playing = true;

            gamePlayedOrFirstTime = true;

            Intent inGame = new Intent(this, GameActivity.class);
            inGame.putExtra(PLAYER_NAME, playerName);

            // The connection state travels as a string extra, so the receiver has to compare it
            // with "Y" rather than read a boolean.
            if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                inGame.putExtra("gameConectedFlag", "Y");
            } else {
                inGame.putExtra("gameConectedFlag", "N");
            }

            startActivity(inGame);

            singlePlayerLayout.setVisibility(View.GONE);

            playerNameLayout.setVisibility(View.GONE);
            changeLevelLayout.setVisibility(View.GONE);
            singlePlayerLayout.setVisibility(View.GONE);

            optionsLayout.setVisibility(View.VISIBLE);
            leaderboards_icon.setVisibility(View.VISIBLE);
            achievements_icon.setVisibility(View.VISIBLE);
            shoping_cart_icon.setVisibility(View.VISIBLE);
            timeSection.setVisibility(View.VISIBLE);

        } finally {
            log.debug("[beginPlayingGame] " + "END");
        }

    }

    /**
     * Checks the network first. When offline it shows a one-button popup and sets neither the
     * request id nor the interstitial.
     */
    public void playMultiplayerRealTime(View view) {

        // Play game
        // We want to check network
        if(!Utilities.isNetworkAvailable(this)) {

            // prepareYesNoPopup supplies both images. Hiding ko_image and wiring only ok_image
            // turns the popup into a message the user simply acknowledges.
            final Dialog noConnectionPopup = Utilities.prepareYesNoPopup(this, getString(R.string.no_connection_available_msg));

            // disable ko image
            ImageView ko_image = (ImageView) noConnectionPopup.findViewById(R.id.ko_image);
            ImageView ok_image = (ImageView) noConnectionPopup.findViewById(R.id.ok_image);
            ko_image.setVisibility(View.INVISIBLE);
            ok_image.setVisibility(View.VISIBLE);
            ok_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    noConnectionPopup.dismiss();
                }
            });

            noConnectionPopup.show();

        } else {

            ACTIVITY_REQUEST_ID = ACTIVITY_REQUEST_MULTI_PLAYER_ID;

            // Open adInterstitial before
            this.openAdInterstitial();

        }

    }

    /**
     * Starts the real-time multiplayer activity only when mBillUtil.canPlayMultiplayer() returns
     * true; otherwise the call does nothing here beyond logging.
     */
    public void doPlayMultiplayerRt() {

        log.debug("[doPlayMultiplayerRt] " + "INIT");
        try {

            if(mBillUtil.canPlayMultiplayer()) {

                Intent inGame = new Intent(this, MultiplRealTimeActivity.class);
                inGame.putExtra(PLAYER_NAME, playerName);
                startActivity(inGame);
            }

        } finally {
            log.debug("[doPlayMultiplayerRt] " + "END");
        }
    }

    /**
     * Saves the typed name. Empty input is ignored and leaves the name panel open; the text is not
     * trimmed, so a name made only of spaces is accepted. After saving, a missing level leads to
     * the level panel, otherwise to the home layout.
     */
    public void setPlayerName(View view) {

        playerName = editPlayerName.getText().toString();

        if(playerName != null && ! playerName.isEmpty()) {

            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.player_name_key), playerName);
                editor.commit();
            }

            playerNameText.setText(playerName);

            playerNameLayout.setVisibility(View.GONE);

            // Level 0 means setup is not finished, so the level panel follows the name panel.
            if(difficultyLevel == 0) {

                optionsLayout.setVisibility(View.GONE);
                leaderboards_icon.setVisibility(View.GONE);
                achievements_icon.setVisibility(View.GONE);
                shoping_cart_icon.setVisibility(View.GONE);
                timeSection.setVisibility(View.GONE);

                changeLevelLayout.setVisibility(View.VISIBLE);

            } else {

                // The home layout is shown here whether or not the user was in first-time mode;
                // only the saved flag differs between the two cases.
                if(isFirstTimeSettings) {

                    isFirstTimeSettings = false;

                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(IS_FIRST_CONFIGURATION_FLAG_KEY, isFirstTimeSettings);
                        editor.commit();
                    }
                }

                changeLevelLayout.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.VISIBLE);
                leaderboards_icon.setVisibility(View.VISIBLE);
                achievements_icon.setVisibility(View.VISIBLE);
                shoping_cart_icon.setVisibility(View.VISIBLE);
                timeSection.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Opens the level panel from the home layout. Because the flag is false at this point,
     * setDifficultyLevel then ends on the single-player panel, not the home layout.
     */
    public void changeDifficultyLevel(View view) {

        optionsLayout.setVisibility(View.GONE);
        leaderboards_icon.setVisibility(View.GONE);
        achievements_icon.setVisibility(View.GONE);
        shoping_cart_icon.setVisibility(View.GONE);
        timeSection.setVisibility(View.GONE);
        playerNameLayout.setVisibility(View.GONE);
        singlePlayerLayout.setVisibility(View.GONE);

        changeLevelLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Maps the pressed button to a level constant and its label. A view that matches none of the
     * three leaves difficultyLevel unchanged, but the value is still written back below.
     */
    public void setDifficultyLevel(View view) {

        if(view.equals(level1Btn)) {

            difficultyLevel = Utilities.DIFFICULTY_LEVEL_NOVICE;
            levelValueText.setText(getString(R.string.levelValueText1));

        } else if(view.equals(level2Btn)) {

            difficultyLevel = Utilities.DIFFICULTY_LEVEL_NORMAL;
            levelValueText.setText(getString(R.string.levelValueText2));

        } else if(view.equals(level3Btn)) {

            difficultyLevel = Utilities.DIFFICULTY_LEVEL_EXPERT;
            levelValueText.setText(getString(R.string.levelValueText3));

        }

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(getString(R.string.difficulty_level_key), difficultyLevel);
            editor.commit();
        }

        // First-time setup ends on the home layout. A later change from the menu ends on the
        // single-player panel, so a game can start with the new level.
        if(isFirstTimeSettings) {

            changeLevelLayout.setVisibility(View.GONE);
            playerNameLayout.setVisibility(View.GONE);
            singlePlayerLayout.setVisibility(View.GONE);

            optionsLayout.setVisibility(View.VISIBLE);
            leaderboards_icon.setVisibility(View.VISIBLE);
            achievements_icon.setVisibility(View.VISIBLE);
            shoping_cart_icon.setVisibility(View.VISIBLE);
            timeSection.setVisibility(View.VISIBLE);

        } else {

            changeLevelLayout.setVisibility(View.GONE);
            playerNameLayout.setVisibility(View.GONE);

            optionsLayout.setVisibility(View.GONE);
            leaderboards_icon.setVisibility(View.GONE);
            achievements_icon.setVisibility(View.GONE);
            shoping_cart_icon.setVisibility(View.GONE);
            timeSection.setVisibility(View.GONE);

            singlePlayerLayout.setVisibility(View.VISIBLE);
        }

        // The flag is cleared only after the panel choice above, because that choice depends on
        // its old value. Swapping the two steps would always lead to the single-player panel.
        if(isFirstTimeSettings) {

            isFirstTimeSettings = false;

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(IS_FIRST_CONFIGURATION_FLAG_KEY, isFirstTimeSettings);
                editor.commit();
            }
        }
    }

    /**
     * Pre-fills the text box with the current name, then shows only the name panel.
     */
    public void changePlayerName(View view) {

        if(playerName != null && ! playerName.isEmpty()) {
            editPlayerName.setText(playerName);
        }

        optionsLayout.setVisibility(View.GONE);
        leaderboards_icon.setVisibility(View.GONE);
        achievements_icon.setVisibility(View.GONE);
        shoping_cart_icon.setVisibility(View.GONE);
        timeSection.setVisibility(View.GONE);
        changeLevelLayout.setVisibility(View.GONE);
        singlePlayerLayout.setVisibility(View.GONE);

        playerNameLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Back leaves the open panel in a fixed order: the level panel goes to the single-player
     * panel, the name panel goes home (only with a non-empty name), and the single-player panel
     * goes home. With no panel open, the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {

        if (changeLevelLayout != null && changeLevelLayout.getVisibility() == View.VISIBLE) {

            playerNameLayout.setVisibility(View.GONE);
            changeLevelLayout.setVisibility(View.GONE);

            optionsLayout.setVisibility(View.GONE);
            leaderboards_icon.setVisibility(View.GONE);
            achievements_icon.setVisibility(View.GONE);
            shoping_cart_icon.setVisibility(View.GONE);
            timeSection.setVisibility(View.GONE);

            singlePlayerLayout.setVisibility(View.VISIBLE);

        } else if (playerNameLayout != null && playerNameLayout.getVisibility() == View.VISIBLE) {

            // Only the in-memory name changes here; nothing is written to preferences or
            // playerNameText. With an empty box, nothing else happens and the name panel stays, so
            // back cannot leave it.
            playerName = editPlayerName.getText().toString();

            if(playerName != null && ! playerName.isEmpty()) {

                changeLevelLayout.setVisibility(View.GONE);
                playerNameLayout.setVisibility(View.GONE);
                singlePlayerLayout.setVisibility(View.GONE);

                optionsLayout.setVisibility(View.VISIBLE);
                leaderboards_icon.setVisibility(View.VISIBLE);
                achievements_icon.setVisibility(View.VISIBLE);
                shoping_cart_icon.setVisibility(View.VISIBLE);
                timeSection.setVisibility(View.VISIBLE);

            }

        } else if (singlePlayerLayout != null && singlePlayerLayout.getVisibility() == View.VISIBLE) {

            changeLevelLayout.setVisibility(View.GONE);
            playerNameLayout.setVisibility(View.GONE);

            singlePlayerLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            leaderboards_icon.setVisibility(View.VISIBLE);
            achievements_icon.setVisibility(View.VISIBLE);
            shoping_cart_icon.setVisibility(View.VISIBLE);
            timeSection.setVisibility(View.VISIBLE);

        } else {
            super.onBackPressed();
        }

    }

    /**
     * Picks a locale from the pressed flag button, stores its language code, applies it and
     * restarts the activity so every view is rebuilt in that language. English is the fallback for
     * any other view.
     */
    public void changeLanguage(View view) {

        changingLanguage = true;

        Locale locale = Locale.ENGLISH;

        if(view.equals(langBtnEn)) {
            locale = Locale.ENGLISH;

        } else if(view.equals(langBtnIt)) {
            locale = Locale.ITALIAN;

        } else if(view.equals(langBtnAl)) {
            locale = new Locale("al");

        }

        log.debug("Language setted: " + locale.getLanguage());

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // The string from Locale.getLanguage() is stored, and onCrateInit builds a new Locale
            // from that same string when the activity is next created.
            editor.putString(getString(R.string.language_key), locale.getLanguage());
            editor.commit();
        }

        if(config == null) {
            config = new Configuration(getResources().getConfiguration());
        }

        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        restartActivity();

    }


    /**
     * Reuses the launching intent so the new instance starts the same way; its onCrateInit applies
     * the stored language before it inflates its layout.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void goToFacebookPage(View view) {

        Intent open_browser = new Intent();
        open_browser.setAction(Intent.ACTION_VIEW);
        open_browser.addCategory(Intent.CATEGORY_BROWSABLE);
        open_browser.setData(Uri.parse(getString(R.string.facebookPageUrl)));
        startActivity(open_browser);
    }

    public void goToWebPage(View view) {

        Intent open_browser = new Intent();
        open_browser.setAction(Intent.ACTION_VIEW);
        open_browser.addCategory(Intent.CATEGORY_BROWSABLE);
        open_browser.setData(Uri.parse(getString(R.string.web_site_url)));
        startActivity(open_browser);
    }

    /**
     * Shows the privacy notice on every start until its close button has been pressed once. The
     * flag lives in a preferences file separate from the game settings.
     */
    @Override
    protected void onStart() {
        log.debug("[onStart] " + "INIT");
        try {
            super.onStart();

            // Show message all user privacy
            final SharedPreferences settings =
                    getSharedPreferences(getString(R.string.preference_privacy_key), Context.MODE_PRIVATE);

            // A missing key reads as true, so the notice appears on first run.
            boolean showPrivacyMsg = settings.getBoolean(getString(R.string.privacy_first_key), true);

            if(showPrivacyMsg) {

                //Create an AlertDialog.Builder and set the message and the close button.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.privacy_title));
                builder.setIcon(android.R.drawable.ic_dialog_info);
                // Html.fromHtml turns the message and details link into styled text. The link can
                // be tapped only once LinkMovementMethod is set below.
                builder.setMessage(Html.fromHtml("<p>" + getString(R.string.privacy_msg) + "</p>"
                    + "<a href=\"" + getString(R.string.privacy_details_url) + "\">"
                    + getString(R.string.privacy_see_details) + "</a>"));

                builder.setNeutralButton(getString(R.string.privacy_close_msg),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Only the close button clears the flag. Leaving the dialog any
                                // other way keeps it true, so the notice returns on the next
                                // start.
                                settings.edit().putBoolean(getString(R.string.privacy_first_key), false).commit();

                            }

                        }
                );


                // The message TextView exists only after show() has built the dialog, so the
                // lookup has to follow it.
                AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }

        } finally {
            log.debug("[onStart] " + "END");
        }
    }

    @Override
    protected void onRestart() {
        log.debug("[onRestart] " + "INIT");
        try {
            super.onRestart();
        } finally {
            log.debug("[onRestart] " + "END");
        }
    }

    @Override
    public void onResume() {
        log.debug("[onResume] " + "INIT");
        try {
            super.onResume();

            inPause = false;

            playing = false;

            // The rewarded video is resumed only when one has loaded, whereas onPause pauses it
            // whenever the instance exists.
            if (mRewardedVideoAd != null && rewardedAdLoaded) {
                mRewardedVideoAd.resume(this);
            }

            openAdInterstitialOnExit();

            mBillUtil.loadDataAndUpdateUi();

            // Covers a version check that finished while the activity was paused or before the
            // interstitial had opened.
            showAlertNewVersionAvailable();

        } finally {
            log.debug("[onResume] " + "END");
        }
    }

    @Override
    protected void onPause() {
        log.debug("[onPause] " + "INIT");
        try {
            // The rewarded video is paused before the base class pause runs, and inPause is set
            // after it.
            if (mRewardedVideoAd != null) {
                mRewardedVideoAd.pause(this);
            }
            super.onPause();

            inPause = true;

            mBillUtil.resetFlags();
        } finally {
            log.debug("[onPause] " + "END");
        }
    }

    @Override
    protected void onStop() {
        log.debug("[onStop] " + "INIT");
        try {

            super.onStop();

        } finally {
            log.debug("[onStop] " + "END");
        }
    }

    @Override
    protected void onDestroy() {
        log.debug("[onDestroy] " + "INIT");
        try {
            if (mRewardedVideoAd != null) {
                mRewardedVideoAd.destroy(this);
            }
            // Removes the keep-screen-on flag added in onCrateInit.
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            super.onDestroy();

        } finally {
            log.debug("[onDestroy] " + "END");
        }
    }

    /**
     * Shows a one-button popup about a newer version only when all four conditions hold.
     * newVersionAlertShowed is set before show(), so a second call from onResume or onPostExecute
     * does nothing.
     */
    private void showAlertNewVersionAvailable() {

        if(interstitialAdWasOpened && newVersionAvailable && !inPause && !newVersionAlertShowed) {
            final Dialog newVersionPopup = Utilities.prepareYesNoPopup(this, getString(R.string.new_version_available));

            // disable ko image
            ImageView ko_image = (ImageView) newVersionPopup.findViewById(R.id.ko_image);
            ImageView ok_image = (ImageView) newVersionPopup.findViewById(R.id.ok_image);
            ko_image.setVisibility(View.INVISIBLE);
            ok_image.setVisibility(View.VISIBLE);
            ok_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    newVersionPopup.dismiss();
                }
            });

            newVersionAlertShowed = true;

            newVersionPopup.show();
        }

    }

    /** Leaders Boards **/

    public void openLeaderBoards(View view) {

        // Needs a connected games client. With no client it only logs; when disconnected it offers
        // sign-in instead. Otherwise it wires the popup's close image and the two leaderboard rows
        // and shows the popup.
        log.debug("[openLeaderBoards] " + "INIT");
        try {

            if(mGoogleApiClient == null) {

                log.debug("[openLeaderBoards] " + "mGoogleApiClient is null");
                return;

            }

            if(!mGoogleApiClient.isConnected()) {

                openSigninPopup();

                return;
            }

            ImageView ko_image = (ImageView) layoutleaderBrdAchv.findViewById(R.id.ko_image);
            ko_image.setVisibility(View.VISIBLE);
            ko_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeLeaderBrdAchvMenu();
                }
            });

            // Show leaderboards and Achievements

            LinearLayout singlePlLeaderB = (LinearLayout) layoutleaderBrdAchv.findViewById(R.id.singlePlLeaderB);
            LinearLayout multiPlLeaderB = (LinearLayout) layoutleaderBrdAchv.findViewById(R.id.multiPlLeaderB);

            singlePlLeaderB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSnglplLeaderboard(v);
                }
            });

            multiPlLeaderB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMltplLeaderboard(v);
                }
            });

            showLeaderBrdAchvMenu();

        } finally {
            log.debug("[openLeaderBoards] " + "END");
        }

    }

    /**
     * Follows the same client checks as openLeaderBoards, then opens the achievements screen
     * directly with REQUEST_ACHIEVEMENTS as its request code.
     */
    public void openAchievements(View view) {

        log.debug("[openAchievements] " + "INIT");
        try {

            if(mGoogleApiClient == null) {

                log.debug("[openAchievements] " + "mGoogleApiClient is null");
                return;

            }

            if(!mGoogleApiClient.isConnected()) {

                openSigninPopup();

                return;
            }

            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient)
                    , REQUEST_ACHIEVEMENTS);

        } finally {
            log.debug("[openAchievements] " + "END");
        }
    }

    /**
     * Works as a toggle: a call made while the popup is showing closes it.
     */
    private void showLeaderBrdAchvMenu() {

        if (!leaderBrdAchvOpened) {

            lederBordAchPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            // The shop icon only supplies a window token. With NO_GRAVITY at 0,0 and a full-screen
            // size, the popup covers the screen wherever the icon sits.
            lederBordAchPopupWindow.showAtLocation((View) findViewById(R.id.shoping_cart_icon),
                    Gravity.NO_GRAVITY, 0, 0);

            // Focus is enabled after showing, and update() applies it to the visible window. A
            // focusable popup receives the back key, which dismisses it and runs the dismiss
            // listener.
            lederBordAchPopupWindow.setFocusable(true);

            lederBordAchPopupWindow.update();

            leaderBrdAchvOpened = true;

        } else {

            closeLeaderBrdAchvMenu();
        }

    }

    /**
     * dismiss also fires the listener set in onCrateInit, which clears the same flag. Focus is
     * reset, so the next show stays non-focusable until showLeaderBrdAchvMenu sets it again.
     */
    private void closeLeaderBrdAchvMenu() {

        lederBordAchPopupWindow.dismiss();
        lederBordAchPopupWindow.setFocusable(false);
        leaderBrdAchvOpened = false;

    }

    /**
     * Opens the single-player board named by singleplayer_ranking_id. The client was connected
     * when openLeaderBoards wired the row that calls this.
     */
    private void showSnglplLeaderboard(View view) {
        log.debug("[showSnglplLeaderboard] " + "INIT");
        try {

            // Each board has its own request code (the multiplayer one REQUEST_LEADERBOARD_MLTPL);
            // achievements use REQUEST_ACHIEVEMENTS.
            startActivityForResult(
                    Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                            getString(R.string.singleplayer_ranking_id)), Utilities.REQUEST_LEADERBOARD_SNGLPL);

        } finally {
            log.debug("[showSnglplLeaderboard] " + "END");
        }

    }

    /**
     * Same as the single-player case, with the board named by multiplayer_ranking_id.
     */
    private void showMltplLeaderboard(View view) {
        log.debug("[showMltplLeaderboard] " + "INIT");
        try {

            startActivityForResult(
                    Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                            getString(R.string.multiplayer_ranking_id)), Utilities.REQUEST_LEADERBOARD_MLTPL);

        } finally {
            log.debug("[showMltplLeaderboard] " + "END");
        }
    }

    /**
     * Requests a rewarded video for the ad unit in admob_premio_ad_unit_id. It returns early when
     * mRewardedVideoAd is null, which happens if setup failed or after a rewarded viewing has
     * closed.
     */
    public void loadRewardedAd(View v) {

        log.debug("Loading rewarded ad...");

        if (mRewardedVideoAd == null) {
            log.warn("mRewardedVideoAd null! returning...");
            return;
        }

        mRewardedVideoAd.loadAd(getString(R.string.admob_premio_ad_unit_id),
                new AdRequest.Builder().build());

    }

    /**
     * Does nothing until the library reports a loaded video, so a tap before loading finishes is
     * ignored.
     */
    public void showRewardedAd(View v) {

        if(mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {

            mRewardedVideoAd.show();

        }

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        log.debug("rewarded video ad loaded");
        rewardedAdLoaded = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        log.debug("rewarded video ad opened");
    }

    @Override
    public void onRewardedVideoStarted() {
        log.debug("rewarded video ad started");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        log.debug("rewarded video ad opened");

        // Reward state is dropped only after a viewing that paid out; closing without a reward
        // keeps the instance and its flags. With mRewardedVideoAd null, later load, show, pause,
        // resume and destroy calls in this instance skip it.
        if(adRewarded) {
            adRewarded = false;
            rewardedAdLoaded = false;

            mRewardedVideoAd = null;
            rewardItem = null;

        }

    }

    @Override
    public void onRewardedVideoCompleted() {
        log.debug("rewarded video ad completed");
    }

    /**
     * Adds the reward amount to the player's time through mBillUtil and shows a one-button popup.
     * Example: with amount 5 the text is adRewardedMsg, a space, 5, a space, the reward type and a
     * full stop.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        log.debug("rewarded");

        // Set before the popup so that onRewardedVideoAdClosed, which runs later, clears the
        // reward state.
        adRewarded = true;
        this.rewardItem = rewardItem;

        mBillUtil.addToTime(rewardItem.getAmount());

        final Dialog rewardPopup = Utilities.prepareYesNoPopup(this,
                getString(R.string.adRewardedMsg) + " " + rewardItem.getAmount() + " " + rewardItem.getType() + "."
        );

        // disable ko image
        ImageView ko_image = (ImageView) rewardPopup.findViewById(R.id.ko_image);
        ImageView ok_image = (ImageView) rewardPopup.findViewById(R.id.ok_image);
        ko_image.setVisibility(View.INVISIBLE);
        ok_image.setVisibility(View.VISIBLE);
        ok_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rewardPopup.dismiss();
            }
        });

        rewardPopup.show();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        log.debug("rewarded video ad left application");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

        // A failed load is only logged; rewardedAdLoaded stays false and no retry is made here.
        log.debug("rewarded video ad failed to load: " + i);

    }

    /**
     * Opens the games app's main screen for this player and game through an explicit component
     * name, after the same client checks as the leaderboard handlers.
     */
    public void openPlayServicesGame(View view) {

        log.debug("[openPlayServicesGame] " + "INIT");
        try {
            if(mGoogleApiClient == null) {
                return;
            }

            // The profile stays shown after a sign-out: the sign-in popup is offered instead.
            if(!mGoogleApiClient.isConnected()) {
                openSigninPopup();
                return;
            }

            Intent gamesIntent = new Intent();
            // If that screen is already in the task, the activities above it are cleared rather
            // than a new copy being stacked.
            gamesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            gamesIntent.setComponent(new ComponentName("com.google.android.play.games",
                    "com.google.android.gms.games.ui.destination.main" +
                            ".MainActivity"));
            gamesIntent.addCategory(Intent.CATEGORY_DEFAULT);
            gamesIntent.putExtra("com.google.android.gms.games.ACCOUNT_KEY",
                    Games.Players.getCurrentPlayerId(mGoogleApiClient));
            gamesIntent.putExtra("com.google.android.gms.games.GAME",
                    Games.GamesMetadata.getCurrentGame(mGoogleApiClient));
            startActivity(gamesIntent);

        } finally {
            log.debug("[openPlayServicesGame] " + "END");
        }

    }

}
