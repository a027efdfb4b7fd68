/*
 * Drives MainActivity under Robolectric as a user would: each test starts it from the package's
 * launch intent, taps views or keys, advances the paused main looper and then checks the layouts
 * shown, dialogs and popups, saved preferences and started intents. returningPlayer prepares
 * preferences, account and permission before a launch, and tap, idle and shownWindowWith are the
 * shared steps. Billing state lasts for the whole process, so clearPurchases resets it after every
 * test; j31 swaps the default proxy selector and the AsyncTask executor and restores them in
 * finally.
 */
package com.brilenia.murlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.brilenia.murlan.util.bill.ActivityInappBillUtil;
import com.brilenia.murlan.util.bill.TimeShopTest;
import com.brilenia.murlan.util.bill.util.IabHelper;
import com.brilenia.murlan.util.db.DbFirebaseInvitationsMng;
import com.brilenia.murlan.util.db.model.Player;
import com.google.android.gms.games.Games;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import standin.Settings;
import standin.TimeServer;

/**
 * The main screen's jobs (J1..J10), each from the launcher start of MainActivity and through the
 * views a user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Robolectric's application; preferences written through it are the ones the activity reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as the launcher icon does and lets the start run. */
    private MainActivity launch() {
        // The launcher intent of this package, so the activity starts as from its icon; setup()
        // takes it through create, start and resume, and idle then runs the countdown and all else
        // posted.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // The main looper is paused: posted and delayed work runs only when its clock is moved; 10
        // seconds outlasts the loading countdown that j1 sees end within 7.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private SharedPreferences prefs() {
        // The same preference file the app resolves from its resources.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** A device where the player has already chosen name and level, and closed the privacy note. */
    private void returningPlayer(boolean signedInBefore) {
        // The permission and the account that j1's contacts popup asks for are in place before the
        // start.
        shadowOf((Application) app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(Settings.account(), "com.google"));
        // A saved name and level 2 are what j2 and j3 find first; the first-configuration flag is
        // already false, unlike the fresh start of j1, and the sign-in popup time is set to now.
        prefs().edit().putString(app.getString(R.string.player_name_key), "Ann")
                .putInt(app.getString(R.string.difficulty_level_key), 2)
                .putBoolean(MainActivity.IS_FIRST_CONFIGURATION_FLAG_KEY, false)
                .putBoolean(BaseActivity.CONNECT_AUTOMATIC_G_PLUS, signedInBefore)
                .putLong(BaseActivity.TIME_MILLIS_OPENED_POPUP_SINGIN, System.currentTimeMillis()).commit();
        // privacy_first_key false, in its own preference file, marks the privacy note as closed
        // with its button.
        app.getSharedPreferences(app.getString(R.string.preference_privacy_key), 0).edit()
                .putBoolean(app.getString(R.string.privacy_first_key), false).commit();
    }

    private static void tap(MainActivity activity, int id) {
        // performClick works on hidden views too, so the shown check keeps a test from tapping
        // what a user couldn't see; each tap then runs the posted work.
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        idle();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The root of a shown popup window or dialog holding the view, null when none shows it. */
    private static View shownWindowWith(int id) {
        // Walks the root of every window, the activity's, dialogs' and popup windows'; the first
        // that shows the view wins.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && root.findViewById(id) != null && root.findViewById(id).isShown()) {
                return root;
            }
        }
        return null;
    }

    /**
     * Runs after every test, so a purchase in j10NoAdsOnceBought can't remove the ads that another
     * test expects.
     */
    @After
    public void clearPurchases() {
        // purchases and the no-ads flag live for the whole process
        IabHelper.setPaysForTest(false);
        ActivityInappBillUtil.mNoAdsPurchased = false;
    }

    /** J1: privacy note until its button is pressed once, contacts popup, countdown, then the screen. */
    @Test
    public void j1StartShowsPrivacyContactsPopupAndCountdown() {
        // no network: no banner can end the countdown early
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Built without idle so the countdown can be read from its first value.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        TextView count = activity.findViewById(R.id.loadingCountText);
        assertEquals(View.VISIBLE, visibility(activity, R.id.loadingLayout));
        // The countdown starts at 7 and after 3.5 seconds shows 4, three whole seconds gone; 4
        // more seconds (7.5 in all) end the loading and show the name layout, since a first start
        // has no name yet.
        assertEquals("7", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("4", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, visibility(activity, R.id.loadingLayout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.playerNameLayout));

        // The first dialog shown asks for contacts; its OK requests GET_ACCOUNTS and nothing else.
        Dialog contacts = ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.contacts_permission_required_msg),
                ((TextView) contacts.findViewById(R.id.msgText)).getText().toString());
        contacts.findViewById(R.id.ok_image).performClick();
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A plain dismiss is not remembered; reset clears Robolectric's record, so the next latest
        // alert can only come from the next launch.
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.privacy_title), shadowOf(privacy).getTitle().toString());
        privacy.dismiss();
        ShadowAlertDialog.reset();
        launch();
        privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("dismissed without its button: shown again", privacy);
        // The neutral button stores the choice, so the third launch shows no alert at all.
        privacy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** J2: the name is changed from the single-player menu; an empty name is not saved. */
    @Test
    public void j2EmptyNameIsNotSavedAndANewNameIs() {
        returningPlayer(false);
        MainActivity activity = launch();
        tap(activity, R.id.singlePlayerBtn);
        tap(activity, R.id.changePlayerNameBtn);
        // The field starts with the saved name.
        EditText field = activity.findViewById(R.id.edit_player_name);
        assertEquals("Ann", field.getText().toString());

        // An empty name keeps the name layout open and leaves the preference as it was.
        field.setText("");
        tap(activity, R.id.setPlayerNameBtn);
        assertEquals(View.VISIBLE, visibility(activity, R.id.playerNameLayout));
        assertEquals("Ann", prefs().getString(app.getString(R.string.player_name_key), null));

        field.setText("Bob");
        tap(activity, R.id.setPlayerNameBtn);
        // A real name is saved, closes the layout back to the main options and shows in
        // playerNameText.
        assertEquals("Bob", prefs().getString(app.getString(R.string.player_name_key), null));
        assertEquals(View.VISIBLE, visibility(activity, R.id.optionsLayout));
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.playerNameText)).getText().toString());
    }

    /** J3: the level picker sets the level, shown in levelValueText and saved for the next game. */
    @Test
    public void j3LevelPickerSetsTheLevel() {
        returningPlayer(false);
        MainActivity activity = launch();
        tap(activity, R.id.singlePlayerBtn);
        TextView level = activity.findViewById(R.id.levelValueText);
        // Level 2 comes from returningPlayer.
        assertEquals(activity.getString(R.string.levelValueText2), level.getText().toString());

        tap(activity, R.id.changeLevelBtn);
        // Picking level 3 returns to the single-player menu, shows its label and saves 3; the
        // read's default of 0 makes a missing key fail.
        tap(activity, R.id.level3Btn);
        assertEquals(View.VISIBLE, visibility(activity, R.id.singlePlayerLayout));
        assertEquals(activity.getString(R.string.levelValueText3), level.getText().toString());
        assertEquals(3, prefs().getInt(app.getString(R.string.difficulty_level_key), 0));
    }

    /** J4: a language button saves the language and restarts the screen in it. */
    @Test
    public void j4LanguageRestartsTheScreenInThatLanguage() {
        returningPlayer(false);
        MainActivity activity = launch();
        tap(activity, R.id.langBtnAl);
        // The button saves "al" and finishes the activity; the intent it starts names
        // MainActivity.
        assertEquals("al", prefs().getString(app.getString(R.string.language_key), null));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restarted screen is built from that same intent, as the system would.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();
        // The label is read in both languages first, so the last check can't pass when the two
        // texts are the same.
        Configuration al = new Configuration(app.getResources().getConfiguration());
        al.setLocale(new Locale("al"));
        String albanian = app.createConfigurationContext(al).getString(R.string.single_player_lbl);
        Configuration en = new Configuration(al);
        en.setLocale(Locale.ENGLISH);
        assertFalse(albanian.equals(app.createConfigurationContext(en).getString(R.string.single_player_lbl)));
        assertEquals(albanian, ((TextView) restarted.findViewById(R.id.singlePlayerBtn)).getText().toString());
    }

    /** J5: the rules popup opens with the rules text and closes. */
    @Test
    public void j5RulesPopupOpensAndCloses() {
        returningPlayer(false);
        MainActivity activity = launch();
        tap(activity, R.id.rules_icon);
        View popup = shownWindowWith(R.id.msgText);
        assertNotNull(popup);
        // The popup shows the rules resource as parsed HTML, so the expected text goes through
        // Html.fromHtml too.
        String rules = Html.fromHtml(activity.getString(R.string.rules)).toString();
        assertEquals(rules, ((TextView) popup.findViewById(R.id.msgText)).getText().toString());

        // ko_image closes it; afterwards no shown window holds msgText.
        popup.findViewById(R.id.ko_image).performClick();
        idle();
        assertNull(shownWindowWith(R.id.msgText));
    }

    /** J6: sign in through the popup shows the profile, the next start reconnects, sign out. */
    @Test
    public void j6SignInShowsProfileReconnectsAndSignsOut() {
        returningPlayer(false);
        MainActivity activity = launch();
        // The small button opens a dialog whose own sign-in button does the sign-in.
        tap(activity, R.id.button_sign_in_small);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sign_in).performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_profile_info));
        // The profile id shown is Settings.player().
        assertEquals(Settings.player(), ((TextView) activity.findViewById(R.id.main_profile_id)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_profile_image));
        assertEquals(View.VISIBLE, visibility(activity, R.id.button_sign_out_small));

        // A new launch, with the sign-in remembered, connects by itself.
        MainActivity next = launch();
        assertTrue(next.getMGoogleApiClient().isConnected());
        assertEquals(View.VISIBLE, visibility(next, R.id.main_profile_info));

        tap(next, R.id.button_sign_out_small);
        // Sign-out also goes through a dialog: it disconnects, brings back the sign-in button and
        // stores false for automatic connection, where the read's default true makes a missing key
        // fail.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sign_out).performClick();
        idle();
        assertFalse(next.getMGoogleApiClient().isConnected());
        assertEquals(View.VISIBLE, visibility(next, R.id.button_sign_in_small));
        assertFalse(prefs().getBoolean(BaseActivity.CONNECT_AUTOMATIC_G_PLUS, true));
    }

    /** J7: signed in, the leaderboard popup's rows ask for their leaderboards; achievements too. */
    @Test
    public void j7LeaderboardsAndAchievementsWhenSignedIn() {
        // returningPlayer(true) makes the launch connect, so the icons act at once.
        returningPlayer(true);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        tap(activity, R.id.leaderboards_icon);
        View popup = shownWindowWith(R.id.singlePlLeaderB);
        assertNotNull(popup);

        popup.findViewById(R.id.singlePlLeaderB).performClick();
        // Intents have no equals, so the expected leaderboard intent is built the same way and
        // compared by toUri(0); request code 1 is the single-player board, 2 the multiplayer one.
        ShadowActivity.IntentForResult single = shadow.getNextStartedActivityForResult();
        assertEquals(Games.Leaderboards.getLeaderboardIntent(activity.getMGoogleApiClient(),
                activity.getString(R.string.singleplayer_ranking_id)).toUri(0), single.intent.toUri(0));
        assertEquals(1, single.requestCode);
        popup.findViewById(R.id.multiPlLeaderB).performClick();
        ShadowActivity.IntentForResult multi = shadow.getNextStartedActivityForResult();
        assertEquals(Games.Leaderboards.getLeaderboardIntent(activity.getMGoogleApiClient(),
                activity.getString(R.string.multiplayer_ranking_id)).toUri(0), multi.intent.toUri(0));
        assertEquals(2, multi.requestCode);

        // A second tap of the icon closes the popup.
        tap(activity, R.id.leaderboards_icon);
        assertNull(shownWindowWith(R.id.singlePlLeaderB));

        tap(activity, R.id.achievements_icon);
        // The achievements intent is compared the same way.
        assertEquals(Games.Achievements.getAchievementsIntent(activity.getMGoogleApiClient()).toUri(0),
                shadow.getNextStartedActivityForResult().intent.toUri(0));
    }

    /** J5, J7, J20: a popup closed with the back key opens again at the next tap of its icon. */
    @Test
    public void popupsClosedWithBackOpenAgain() {
        returningPlayer(true);
        MainActivity activity = launch();
        // Each pair: the icon to tap and a view found only in its popup.
        int[][] iconAndContent = {{R.id.leaderboards_icon, R.id.singlePlLeaderB},
                {R.id.shoping_cart_icon, R.id.itemsList}, {R.id.rules_icon, R.id.msgText}};
        for (int[] popup : iconAndContent) {
            tap(activity, popup[0]);
            View root = shownWindowWith(popup[1]);
            // Back goes to the popup's own root, down then up, as a key press arrives.
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();
            assertNull(shownWindowWith(popup[1]));
            tap(activity, popup[0]);
            assertNotNull(shownWindowWith(popup[1]));
            // Closed with ko_image so the next icon starts with no popup shown.
            shownWindowWith(popup[1]).findViewById(R.id.ko_image).performClick();
        }
    }

    /** J6: the profile, still shown after sign-out, offers the sign-in popup instead of failing. */
    @Test
    public void profileTappedAfterSignOutOffersSignIn() {
        returningPlayer(true);
        MainActivity activity = launch();
        tap(activity, R.id.button_sign_out_small);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sign_out).performClick();
        idle();
        // The profile stays on screen after sign-out; tapping it must open the sign-in dialog and
        // start no activity.
        activity.findViewById(R.id.main_profile_info).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_sign_in));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** J26: an invitation that arrives after the screen was paused under a dialog and resumed is shown. */
    @Test
    public void invitationShownAfterPauseWithoutStop() {
        returningPlayer(true);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        // Pause then resume without stop, as when a dialog covers the screen.
        controller.pause().resume();
        MainActivity activity = controller.get();
        // The Player handed to getInstanceAndInvite carries myId, the id signed in on this screen;
        // the dialog expected afterwards starts with Settings.player().
        String myId = Games.Players.getCurrentPlayerId(activity.getMGoogleApiClient());
        DbFirebaseInvitationsMng.getInstanceAndInvite(new Player(null, "Ann", null, true, 0, myId, null),
                "roomAnn", activity, FirebaseDatabase.getInstance());
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.msgText);
        assertEquals(Settings.player() + " " + activity.getString(R.string.is_inviting_you), message.getText().toString());
    }

    /** J7: not signed in, leaderboards and achievements offer the sign-in popup instead. */
    @Test
    public void j7NotSignedInOffersSignIn() {
        returningPlayer(false);
        MainActivity activity = launch();
        // Not connected: the icon shows the sign-in dialog and no leaderboard popup.
        tap(activity, R.id.leaderboards_icon);
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn.isShowing());
        assertNotNull(signIn.findViewById(R.id.button_sign_in));
        assertNull(shownWindowWith(R.id.singlePlLeaderB));
        signIn.findViewById(R.id.ko_image).performClick();

        // Achievements opens a new sign-in dialog, not the closed one, and starts nothing.
        tap(activity, R.id.achievements_icon);
        assertTrue(ShadowDialog.getLatestDialog() != signIn && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_sign_in));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** J8: facebook, web page and the privacy menu item open their addresses. */
    @Test
    public void j8LinksStartViewIntents() {
        returningPlayer(false);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        tap(activity, R.id.facebookBtn);
        assertView(activity.getString(R.string.facebookPageUrl), shadow.getNextStartedActivity());
        tap(activity, R.id.webSiteBtn);
        assertView(activity.getString(R.string.web_site_url), shadow.getNextStartedActivity());
        // clickMenuItem returns true once the menu handles the item.
        assertTrue(shadow.clickMenuItem(R.id.action_privacy));
        assertView(activity.getString(R.string.privacy_details_url), shadow.getNextStartedActivity());
    }

    private static void assertView(String url, Intent intent) {
        // Each link is an ACTION_VIEW intent whose data is the address string from resources.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** J9: back walks level picker, single-player menu, main options, then leaves. */
    @Test
    public void j9BackWalksOutOfTheScreen() {
        returningPlayer(false);
        MainActivity activity = launch();
        tap(activity, R.id.singlePlayerBtn);
        tap(activity, R.id.changeLevelBtn);

        // Each back closes one level, the level picker, then the single-player menu; only the
        // third back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(activity, R.id.singlePlayerLayout));
        assertEquals(View.GONE, visibility(activity, R.id.changeLevelLayout));
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(activity, R.id.optionsLayout));
        assertEquals(View.GONE, visibility(activity, R.id.singlePlayerLayout));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * J10: the banner's load ends the countdown at once; an interstitial before a game and on the
     * way back, at most one per 5 minutes.
     */
    @Test
    public void j10BannerAndInterstitialsAtMostOncePer5Minutes() {
        returningPlayer(false);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // No idle: right after setup the loading is already gone, ended by the banner's load
        // rather than by the countdown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        assertEquals(View.GONE, visibility(activity, R.id.loadingLayout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.optionsLayout));

        tap(activity, R.id.singlePlayerBtn);
        tap(activity, R.id.playGameBtn);
        // interstitialOpenedAt is set when the interstitial opens, and the game still starts.
        Date shown = activity.interstitialOpenedAt;
        assertNotNull("an interstitial before the game", shown);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the game lasted 6 minutes: an interstitial on the way back
        activity.interstitialOpenedAt = new Date(shown.getTime() - 6 * 60 * 1000);
        // The lifecycle of coming back from GameActivity; as the last interstitial looks 6 minutes
        // old, a new one opens and the time moves on.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(activity.interstitialOpenedAt.getTime() >= shown.getTime());
        shown = activity.interstitialOpenedAt;

        // a game at once: no second interstitial within 5 minutes, the game starts at once
        tap(activity, R.id.singlePlayerBtn);
        tap(activity, R.id.playGameBtn);
        // Within 5 minutes the time stays as it was, so no second interstitial opened.
        assertEquals(shown, activity.interstitialOpenedAt);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** J10: once no-ads is bought (the billing stand-in set to pay), no interstitial, and none at the next start. */
    @Test
    public void j10NoAdsOnceBought() {
        IabHelper.setPaysForTest(true);
        returningPlayer(false);
        MainActivity activity = launch();
        tap(activity, R.id.shoping_cart_icon);
        // The no-ads item is found by its product key tag; buying it sets dontShowAds.
        shownWindowWith(R.id.itemsList).findViewWithTag(activity.getString(R.string.prod_no_ads_in_game_key)).performClick();
        idle();
        assertTrue(activity.dontShowAds);
        shownWindowWith(R.id.itemsList).findViewById(R.id.ko_image).performClick();

        tap(activity, R.id.singlePlayerBtn);
        tap(activity, R.id.playGameBtn);
        // No interstitial has ever opened: the time stays null while the game starts.
        assertNull(activity.interstitialOpenedAt);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the next start reads the purchase from the billing inventory: no banner, no interstitial
        assertTrue(launch().dontShowAds);
    }

    /**
     * J31: the start reads the version that the web site publishes; a higher one is told once, when
     * the screen comes back after the interstitial; nothing published, nothing told.
     */
    @Test
    public void j31NewVersionToldOnceWhenPublished() throws Exception {
        // routeTimeUrlsTo changes the default proxy selector, so the system's is kept and restored
        // in finally.
        ProxySelector systemProxies = ProxySelector.getDefault();
        // TimeServer on port 0 takes a free port, read back with getPort, and is given the app's
        // strings file.
        TimeServer site = new TimeServer(0, new File("src/main/res/values/strings.xml"));
        site.start();
        TimeShopTest.routeTimeUrlsTo(site.getPort(), systemProxies);
        // the check's background task runs at once, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            returningPlayer(false);
            // First run without murlan.new.version: no alert; then, with it set to "2", exactly
            // one.
            assertEquals(0, newVersionAlertsAroundAGame());
            System.setProperty("murlan.new.version", "2");
            assertEquals(1, newVersionAlertsAroundAGame());
        } finally {
            // Restored even when an assertion fails, so later tests see no such property, the
            // system's proxy selector and no running server.
            System.clearProperty("murlan.new.version");
            ProxySelector.setDefault(systemProxies);
            site.stop();
        }
    }

    /** Starts the screen, plays a game and comes back twice: the new-version alerts shown meanwhile. */
    private int newVersionAlertsAroundAGame() {
        // Counting starts from no dialogs.
        ShadowDialog.reset();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        MainActivity activity = controller.get();
        // Counted right after the start, when no alert may show yet.
        int before = newVersionAlerts(activity);
        tap(activity, R.id.singlePlayerBtn);
        tap(activity, R.id.playGameBtn);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Back from the game: the alert may show now.
        controller.pause().stop().restart().start().resume();
        idle();
        // A second pause and resume must not show it again, so a count above 1 reveals a repeat.
        controller.pause().resume();
        idle();
        // Asserted only after the game, so one run checks both moments.
        assertEquals("not before the interstitial", 0, before);
        return newVersionAlerts(activity);
    }

    private static int newVersionAlerts(MainActivity activity) {
        int shown = 0;
        // Every dialog shown since the reset whose msgText equals the new-version text counts;
        // dialogs without msgText are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.msgText);
            if (message != null && activity.getString(R.string.new_version_available).equals(message.getText().toString())) {
                shown++;
            }
        }
        return shown;
    }
}
