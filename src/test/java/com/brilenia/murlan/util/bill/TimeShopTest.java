/*
 * Exercises the play-time and shop flows of MainActivity against a local TimeServer that answers
 * from the app's strings.xml. Tests that need the server start it on a free port and redirect
 * requests aimed at TimeServer.DEFAULT_PORT to it through the default ProxySelector. tearDown
 * restores the system selector and resets the static payment, no-ads and reward switches, so each
 * test starts unpaid and with ads. Asynchronous server replies are awaited by advancing the main
 * looper in waitFor until the shown minutes match. Shop popups and message dialogs are found
 * through the window views and ShadowDialog rather than through the activity.
 */
package com.brilenia.murlan.util.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brilenia.murlan.MainActivity;
import com.brilenia.murlan.R;
import com.brilenia.murlan.util.bill.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.TimeServer;

/**
 * Play time and the shop on the main screen, against a time server stand-in of the test's own that
 * takes the requests for the time URLs of strings.xml (localhost:8089).
 */
@RunWith(RobolectricTestRunner.class)
public class TimeShopTest {

    /**
     * Captured when the test instance is built, before any test replaces it, so tearDown and the
     * routing fallback both get the real system selector.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /**
     * Stays null in tests that never start a server, which is why tearDown checks it.
     */
    private TimeServer server;

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxies);
        // These switches are static, so a paid or no-ads state from one test would otherwise carry
        // into the next.
        IabHelper.setPaysForTest(false);
        ActivityInappBillUtil.mNoAdsPurchased = false;
        // Cleared because rewardAddsMinutes sets it before launching.
        System.clearProperty("murlan.reward");
        if (server != null) {
            server.stop();
        }
    }

    /** J19: a new account gets the first grant; the next start shows the stored minutes, not a second grant. */
    @Test
    public void newAccountGetsFirstGrantOnce() throws Exception {
        startServer();
        MainActivity activity = launch();
        waitFor(() -> timeText(activity).equals("50"));
        assertEquals(activity.getString(R.string.minutes_lbl), text(activity, R.id.time_kind_txt));

        // A fresh activity against the same server and account; seeing 50 again shows the stored
        // amount was read back and not granted a second time.
        MainActivity again = launch();
        waitFor(() -> timeText(again).equals("50"));
    }

    /** J19: without a network the display says so and no time is asked for. */
    @Test
    public void noNetworkShowsNoInternet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = launch();

        // Checked straight after launch without waiting, because no request is made without a
        // network.
        assertEquals("", timeText(activity));
        assertEquals(activity.getString(R.string.my_time_no_internet_msg), text(activity, R.id.time_kind_txt));
    }

    /** J20: a row per product and the free time row; an unpaid purchase changes nothing. */
    @Test
    public void shopRowsAndUnpaidPurchase() throws Exception {
        startServer();
        MainActivity activity = launch();
        waitFor(() -> timeText(activity).equals("50"));

        activity.openShopCart(null);
        ViewGroup items = shownItemsList();
        // One row per sku plus the free-time row, which must be last.
        assertEquals(activity.skuList.size() + 1, items.getChildCount());
        for (int i = 0; i < activity.skuList.size(); i++) {
            assertEquals(activity.skuList.get(i), items.getChildAt(i).getTag());
            // Column 2 holds the price; "NA" there means no price was filled in for the row.
            assertNotEquals("NA", rowText(items.getChildAt(i), 2));
        }
        assertEquals(activity.getString(R.string.gainFreeTimeTitle), rowText(items.getChildAt(items.getChildCount() - 1), 1));

        // With setPaysForTest still false, the purchases started by these clicks are not paid, so
        // the minutes stay at 50 and ads stay on.
        items.getChildAt(1).performClick();
        items.getChildAt(4).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals("50", timeText(activity));
        assertFalse(activity.dontShowAds);
    }

    /** J20: a paid time purchase is consumed, adds its minutes and the server keeps them. */
    @Test
    public void paidTimePurchaseAddsItsMinutes() throws Exception {
        startServer();
        MainActivity activity = launch();
        waitFor(() -> timeText(activity).equals("50"));
        // Read from resources so the expected total follows it; with 30 minutes the test waits for
        // "80". Row 1 is assumed to be the product with this amount.
        int bought = activity.getResources().getInteger(R.integer.prod_time_medium_amount_key);

        // Makes the billing helper report the next purchase as paid.
        IabHelper.setPaysForTest(true);
        activity.openShopCart(null);
        shownItemsList().getChildAt(1).performClick();

        String expected = String.valueOf(50 + bought);
        waitFor(() -> timeText(activity).equals(expected));
        // The relaunch shows the server stored the new total rather than only the screen.
        MainActivity again = launch();
        waitFor(() -> timeText(again).equals(expected));
    }

    /** J19, J21: with the server unreachable the time stays unknown ("-") and the gate says so. */
    @Test
    public void gateWithoutTimeInfo() throws Exception {
        // Binds a free port and closes it at the end of the block, so the time URLs are routed to
        // a port nothing listens on and the requests fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            routeTimeUrlsTo(closed.getLocalPort(), systemProxies);
        }
        MainActivity activity = launch();
        // Two seconds of looper time let the failed request finish before "-" is checked.
        idle(Duration.ofSeconds(2));
        assertEquals("-", timeText(activity));

        activity.doPlayMultiplayerRt();

        // The gate must not start the game activity when the time is unknown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_info_for_time_msg), dialogMessage());
    }

    /** J21: under 4 minutes the gate opens the time shop instead. */
    @Test
    public void gateWithTooLittleTimeOpensTimeShop() throws Exception {
        startServer();
        MainActivity activity = launch();
        waitFor(() -> timeText(activity).equals("50"));
        // 50 - 47 leaves 3 minutes, below the 4-minute limit.
        activity.mBillUtil.removeTimeAmount(47);

        activity.doPlayMultiplayerRt();
        idle(Duration.ofSeconds(1));

        assertNull(shadowOf(activity).getNextStartedActivity());
        ViewGroup items = shownItemsList();
        assertEquals(activity.getString(R.string.not_enough_time_msg), text(items.getRootView(), R.id.msgText));
        assertEquals(5, items.getChildCount());

        // closed with back, the time shop opens again at the next try
        items.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both the down and the up event are sent, because the popup reacts to a complete back
        // press.
        items.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(Duration.ofSeconds(1));
        // The old list is no longer shown once the popup is closed.
        assertFalse(items.isShown());
        activity.doPlayMultiplayerRt();
        idle(Duration.ofSeconds(1));
        // shownItemsList keeps the last shown match, so it finds the newly opened popup.
        assertTrue(shownItemsList().isShown());
    }

    /** J21: a round removes a minute, the winner gets it back, and the server keeps each. */
    @Test
    public void roundRemovesMinuteAndWinnerIsRefunded() throws Exception {
        startServer();
        MainActivity activity = launch();
        waitFor(() -> timeText(activity).equals("50"));

        // The shown value drops at once, 50 - 1 = 49, while saving to the server is checked by the
        // relaunch below.
        activity.mBillUtil.removeTimeAmount(1);
        assertEquals("49", timeText(activity));
        MainActivity after = launch();
        waitFor(() -> timeText(after).equals("49"));

        // Gives back the removed minute, 49 + 1 = 50, and shows a message naming the refunded
        // amount.
        activity.mBillUtil.restoreWinnerTime();
        assertEquals("50", timeText(activity));
        assertEquals(activity.getString(R.string.restore_time_msg) + " 1 " + activity.getString(R.string.minutes_lbl), dialogMessage());
        MainActivity refunded = launch();
        waitFor(() -> timeText(refunded).equals("50"));
    }

    /** J22: a watched video adds the reward's minutes (the ad stand-in's setting) and says so. */
    @Test
    public void rewardAddsMinutes() throws Exception {
        // Set before launch so the ad code reads 7; the expected total is 50 + 7 = 57.
        System.setProperty("murlan.reward", "7");
        startServer();
        MainActivity activity = launch();
        // Also waits for rewardedAdLoaded, since showRewardedAd needs a loaded ad.
        waitFor(() -> timeText(activity).equals("50") && activity.rewardedAdLoaded);

        activity.showRewardedAd(null);

        waitFor(() -> timeText(activity).equals("57"));
        assertEquals(activity.getString(R.string.adRewardedMsg) + " 7 minutes.", dialogMessage());
    }

    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the strings file gives the server the same
        // values as the app.
        server = new TimeServer(0, new File("src/main/res/values/strings.xml"));
        server.start();
        routeTimeUrlsTo(server.getPort(), systemProxies);
    }

    /**
     * Sends the app's requests for the time URLs (localhost:8089) to the given port, through the
     * proxy selector, so that the tests need no free port 8089 on the machine.
     */
    public static void routeTimeUrlsTo(int port, final ProxySelector systemProxies) {
        // Through an HTTP proxy the request goes to this loopback port and carries the full URL of
        // the time server.
        final Proxy toPort = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the port is compared, so any host on DEFAULT_PORT is redirected; other URIs
                // keep the system selector's choice.
                return uri.getPort() == TimeServer.DEFAULT_PORT ? Collections.singletonList(toPort) : systemProxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Starts the main screen as the launcher does, on a device with a Google account. */
    private MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Adds the account only once, so several launches in one test share the same account.
        if (AccountManager.get(app).getAccounts().length == 0) {
            shadowOf(AccountManager.get(app)).addAccount(new Account("shop@example.com", "com.google"));
        }
        // The package's launch intent starts MainActivity with the same intent the launcher would
        // use.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // 100 ms of looper time lets the work posted during start-up run before the caller checks
        // anything.
        idle(Duration.ofMillis(100));
        return activity;
    }

    /** Runs the main looper, with the time server's answers, until the condition holds (10 s at most). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds: the 25 ms real sleeps (10 s in all) give the server thread time to
        // answer, and each idle delivers its replies on the looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(Duration.ofMillis(100));
        }
        // Checked once more so a timeout fails with an assertion instead of returning silently.
        assertTrue(condition.getAsBoolean());
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String timeText(MainActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.time_amount_txt);
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // Assumes the view exists and is a TextView; a missing id throws a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the index-th child of a shop row (1 the title, 2 the price layout). */
    private static String rowText(View row, int index) {
        View child = ((ViewGroup) row).getChildAt(index);
        // The price column is a layout whose first child holds the text, while the title is a
        // TextView itself.
        return ((TextView) (child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(0) : child)).getText().toString();
    }

    /** The item list of the shop popup shown last. */
    private static ViewGroup shownItemsList() {
        ViewGroup found = null;
        // Keeps the last shown root holding itemsList, in the order getWindowViews returns them,
        // and fails if there is none.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View items = root.findViewById(R.id.itemsList);
            if (root.isShown() && items != null) {
                found = (ViewGroup) items;
            }
        }
        assertTrue(found != null);
        return found;
    }

    private static String dialogMessage() {
        // Reads msgText of the most recent dialog, so it must be called right after the dialog
        // under test is shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgText)).getText().toString();
    }
}
