/*
 * Keeps the player's playing-time balance in step between the device, a remote time service and
 * in-app billing, and builds the time shop popup. Creating the object asks the server for the
 * balance when online and starts billing setup, whose inventory result goes back to the host
 * activity chosen by callBackMethodIndex. Bought time products are consumed, credited to mTime and
 * uploaded, and game results add or remove time and upload it. Every server exchange runs through
 * UploadTimeWebTask, whose decrypted JSON reply returns on the UI thread to updateUiFromRemote,
 * which may chain further requests and finally redraws the time label. Time earned while offline
 * is kept encrypted in shared preferences and merged into the next balance fetched from the
 * server.
 */
package com.brilenia.murlan.util.bill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brilenia.murlan.BaseActivity;
import com.brilenia.murlan.MainActivity;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.multipl.util.BaseGameUtils;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.bill.util.IabHelper;
import com.brilenia.murlan.util.bill.util.IabResult;
import com.brilenia.murlan.util.bill.util.Inventory;
import com.brilenia.murlan.util.bill.util.Purchase;
import com.brilenia.murlan.util.crypt.AESCryptingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one host activity: mTime holds the balance, -1 while unknown, and the flags
 * buying, loadDataCalled and timeShopOpened track what is in progress across the asynchronous
 * billing callbacks, web tasks and popup.
 */
public class ActivityInappBillUtil {
    // Debug tag, for logging
    private static final LocalLog log = new LocalLog(ActivityInappBillUtil.class);
    // The helper object
    public IabHelper mHelper;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The current amount of time
    private int mTime = -1;
    // The current amount of time purchased
    private int mTimePurchased = 0;
    // Request parameter name for the post action
    private static final String POST_ACTION_REQ_NAME = "pa";
    // Minimum time needed to play multiplayer
    private static final int MINIMUM_TIME_4_MULTIPLAYER = 4;
    public static final int MAX_TIME_GAINED = 55;
    // Text shown when there is no time info
    private static final String NO_TIME_INFO_SIMBOL = "-";
    // The number time got for the first game
    static final int TIME_DEFAULT = 50;
    // Request parameter name for the time id
    private static final String TIME_ID_REQ_NAME = "ti";
    // Prefix of the time values sent and received
    private static final String TIME_NUMBER_PREFIX = "time_number_";
    // A flag to indicate no first time done
    private static final String N_FLAG = "N";
    // A flag to indicate first time done
    private static final String Y_FLAG = "Y";
    // Prefix of the first time done flag
    private static final String FIRST_TIME_PREFIX = "first_time_";
    // Time not uploaded to remote yet
    private int mNotUploadedTm = 0;
    /**
     * Selectors for prepareShopItemEl: IMAGE_VIEW_TYPE builds an icon, TEXT_VIEW_TYPE a title, and
     * TEXT_VIEW_PRICE_TYPE a price wrapped in its own right-aligned layout.
     */
    public static final int IMAGE_VIEW_TYPE = 1;
    public static final int TEXT_VIEW_TYPE = 2;
    public static final int TEXT_VIEW_PRICE_TYPE = 3;
    // Request parameter name for the time
    private static final String TIME_REQ_NAME = "t";
    // Success code of the remote responses
    private static final int OK = 0;
    /**
     * Action names serve twice: as the first task argument that picks the URL in
     * UploadTimeWebTask, and as the action value in the server reply that updateUiFromRemote
     * switches on.
     */
    private static final String GET_TIME_ACTION = "getTime";
    private static final String SAVE_TIME_ACTION = "uploadTime";
    private static final String SAVE_TIME_MULTIPL_ACTION = "uploadTimeFromMultipl";
    private static final String SAVE_TIME_PURCHASED_ACTION = "uploadTimePurchased";
    /**
     * Sent after a purchased amount has been recorded, to upload the new full balance; the task
     * that sends it clears buying once its reply decrypts.
     */
    private static final String SAVE_TIME_POST_PURCHASE_ACTION = "uploadTimePostPurchase";
    /**
     * The first-time actions carry a second action, sent as pa and echoed back as post_action,
     * which updateUiFromRemote runs next.
     */
    private static final String GET_FIRST_TIME_ACTION = "getFirstTime";
    private static final String SAVE_FIRST_TIME_ACTION = "uploadFirstTime";


    /**
     * Gates alert(): with its initial false, alert and complain only log.
     */
    private boolean showAlerts = false;
    private JSONArray skuArray;
    /**
     * Static, so the value set by the last inventory query or no-ads purchase is seen by every
     * instance and by other classes.
     */
    public static boolean mNoAdsPurchased = false;
    /**
     * Set on a successful purchase; while set, loadDataAndUpdateUi skips reloading so a server
     * fetch cannot replace the balance being credited.
     */
    private boolean buying = false;
    private static final String POST_ORDER_ID_REQ_NAME = "o";
    /**
     * Values for callBackMethodIndex that tell the setup and inventory listeners which host method
     * to call; OPEN_TIME_CART_APP_METHOD instead makes the inventory listener open the time shop.
     */
    public static final int START_APP_METTHOD = 1;
    public static final int OPEN_CART_APP_METTHOD = 2;
    public static final int OPEN_TIME_CART_APP_METHOD = 3;
    private int callBackMethodIndex;
    /**
     * Created by initTimeShop and used by openTimeShop and the show and close methods, so
     * initTimeShop must run before any of them.
     */
    private View layoutShop;
    private PopupWindow shopPopupWindow;
    /**
     * Order id of the last consumed purchase, read by the purchased-time upload when the task
     * runs.
     */
    String mOrderId = "";
    /**
     * Sum of every amount removed by removeTimeAmount since the last restoreWinnerTime, which
     * gives it back and zeroes it.
     */
    private int mTimeRemoved = 0;
    /**
     * Time SKUs listed in the shop; while null, openTimeShop adds no rows and does not show the
     * popup.
     */
    private ArrayList<String> skuListTShop = null;
    /**
     * True while the time shop popup is on screen; cleared by closeTimeShopMenu and by the popup's
     * dismiss listener.
     */
    public boolean timeShopOpened = false;
    /**
     * Kept in a field so the host can reach the refund dialog after it is shown.
     */
    public Dialog dialogWinnerTimeRefund = null;
    /**
     * Invite stored by setInvitePending and accepted by updateUi once a balance is displayed.
     */
    String multiplayerInviteId = null;

    /**
     * True while a balance fetch started by loadData awaits its reply; cleared by updateUi and
     * resetFlags.
     */
    public boolean loadDataCalled = false;


    /**
     * Host activity; casts to BaseActivity, MainActivity or MultiplRealTimeActivity select the
     * callbacks and views, and any other type gets no callbacks.
     */
    private Activity activity;

    /**
     * Construction starts everything at once through init.
     */
    public ActivityInappBillUtil(Activity _activity, int _callBackMethodIndex) {
        this.activity = _activity;

        init(_callBackMethodIndex);
    }

    /**
     * Sets the callback target, starts the balance fetch, then creates the billing helper and
     * starts its asynchronous setup; inventory and purchase work then depends on mHelper until
     * onDestroyBillOperations clears it.
     */
    public void init(int _callBackMethodIndex) {
        log.debug("[init] Called...");
        this.callBackMethodIndex = _callBackMethodIndex;

        // loadData is asynchronous and independent of billing, so the balance may arrive before or
        // after the inventory.
        loadData();

        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = activity.getString(R.string.b64Key);

        log.debug("Creating IAB helper.");
        // The public key from resources lets the helper check purchase signatures.
        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        log.debug("Starting setup.");
        // Setup finishes asynchronously; all further steps happen in this listener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log.debug("Setup finished.");

                // On setup failure the host still gets its callback, with a null inventory, so
                // start-up continues without billing; OPEN_TIME_CART_APP_METHOD has no failure
                // callback here.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (activity instanceof BaseActivity) {
                        switch (callBackMethodIndex) {
                            case START_APP_METTHOD:
                                ((BaseActivity) activity).startApp(null);
                                break;
                            case OPEN_CART_APP_METTHOD:
                                ((BaseActivity) activity).doOpenShopCart(null);
                                break;
                        }
                    } else if (activity instanceof MultiplRealTimeActivity) {
                        switch (callBackMethodIndex) {
                            case START_APP_METTHOD:
                                ((MultiplRealTimeActivity) activity).postOnCreate(null);
                                break;
                        }
                    }
                    return;
                }

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                log.debug("Setup successful. Querying inventory.");

                ArrayList<String> skuList = new ArrayList<String>();

                // The SKU list comes from the host activity; for any other activity type it stays
                // empty.
                if (activity instanceof BaseActivity) {
                    skuList = ((BaseActivity) activity).skuList;
                } else if (activity instanceof MultiplRealTimeActivity) {
                    skuList = ((MultiplRealTimeActivity) activity).skuList;
                }

                skuArray = new JSONArray(skuList);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (mHelper != null) {
                    // The true argument asks for item details as well, which openTimeShop uses for
                    // titles and prices.
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                } else {
                    log.debug("mHelper is null!!!");
                    // A made-up failure result sends control through the listener's failure branch
                    // so the host callback still fires.
                    mGotInventoryListener.onQueryInventoryFinished(new IabResult(-1008, "mHelper is null."), null);
                }
            }
        });
    }

    /**
     * Re-queries the inventory for the given SKUs and stores the callback target for the listener;
     * the time shop uses it with OPEN_TIME_CART_APP_METHOD when no cached inventory exists. With
     * no helper nothing happens and no callback follows.
     */
    void initInventory(int _callBackMethodIndex, ArrayList<String> skuListTimes) {
        log.debug(new StringBuilder().append("[initInventory] ").append("INIT with _callBackMethodIndex: ").append(_callBackMethodIndex).toString());

        try {
            callBackMethodIndex = _callBackMethodIndex;

            if (mHelper != null) {
                mHelper.queryInventoryAsync(true, skuListTimes, mGotInventoryListener);
            }
        } finally {
            log.debug(new StringBuilder().append("[initInventory] ").append("END").toString());
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Receives every inventory query started by init or initInventory and routes the result by
        // callBackMethodIndex.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log.debug("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // A failure still calls the host back, passing on whatever inventory arrived,
                // which may be null.
                complain("Failed to query inventory: " + result);
                if (activity instanceof BaseActivity) {
                    switch (callBackMethodIndex) {
                        case START_APP_METTHOD:
                            ((BaseActivity) activity).startApp(inventory);
                            break;
                        case OPEN_CART_APP_METTHOD:
                            ((BaseActivity) activity).doOpenShopCart(inventory);
                            break;
                    }
                } else if (activity instanceof MultiplRealTimeActivity) {
                    switch (callBackMethodIndex) {
                        case START_APP_METTHOD:
                            ((MultiplRealTimeActivity) activity).postOnCreate(inventory);
                            break;
                    }
                }
                return;
            }

            log.debug("Query inventory was successful.");

            // Is it a time shop aaction?
            if (OPEN_TIME_CART_APP_METHOD == callBackMethodIndex) {
                openTimeShop(inventory);
                return;
            }

            // Check for no ads upgrades.
            mNoAdsPurchased = inventory.hasPurchase(activity.getString(R.string.prod_no_ads_in_game_key));
            log.debug("User has " + (mNoAdsPurchased ? "" : "NOT ") + "purchased no ads");

            // Consume any pending time purchases.
            if (inventory.hasPurchase(activity.getString(R.string.prod_time_low_key))) {
                // An owned time product here was paid for but never consumed; consuming it now
                // credits its minutes through mConsumeFinishedListener. Each consumption is
                // started on its own and finishes asynchronously.
                log.debug("We have time low. Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_time_low_key)), mConsumeFinishedListener);
            }
            if (inventory.hasPurchase(activity.getString(R.string.prod_time_medium_key))) {
                log.debug("We have time medium. Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_time_medium_key)), mConsumeFinishedListener);
            }
            if (inventory.hasPurchase(activity.getString(R.string.prod_time_high_key))) {
                log.debug("We have time high. Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_time_high_key)), mConsumeFinishedListener);
            }
            if (inventory.hasPurchase(activity.getString(R.string.prod_time_super_key))) {
                log.debug("We have time super. Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_time_super_key)), mConsumeFinishedListener);
            }

            // The host callback runs at once, without waiting for the consumptions started above.
            if (activity instanceof BaseActivity) {
                switch (callBackMethodIndex) {
                    case START_APP_METTHOD:
                        ((BaseActivity) activity).startApp(inventory);
                        break;
                    case OPEN_CART_APP_METTHOD:
                        ((BaseActivity) activity).doOpenShopCart(inventory);
                        break;
                }
            } else if (activity instanceof MultiplRealTimeActivity) {
                switch (callBackMethodIndex) {
                    case START_APP_METTHOD:
                        ((MultiplRealTimeActivity) activity).postOnCreate(inventory);
                        break;
                }
            }

            log.debug("Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * The SKU comes from the tapped row's tag, set in openTimeShop; the result reaches
     * mPurchaseFinishedListener after the host passes its activity result to handleActivityResult.
     */
    public void buyTime(View view) {
        log.debug("Buy time button clicked.");

        // The sku to buy is stored as the view tag.
        String sku = String.valueOf(view.getTag());

        log.debug("Launching purchase flow for time.");
        mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseFinishedListener);
    }

    /**
     * Same flow as buyTime but for the fixed no-ads SKU, which the purchase listener never
     * consumes.
     */
    public void buyNoAds(View view) {
        log.debug("No ads required; launching purchase flow for no ads.");

        mHelper.launchPurchaseFlow(activity, activity.getString(R.string.prod_no_ads_in_game_key), RC_REQUEST, mPurchaseFinishedListener);
    }

    /**
     * Must receive the host activity's onActivityResult arguments so the helper can finish a flow
     * started with RC_REQUEST; the return value tells whether the helper took the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // A failed or cancelled purchase only complains; a successful one either unlocks no-ads or
        // is consumed to credit time.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log.debug("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }

            // From here loadDataAndUpdateUi stops reloading the balance, so a server fetch cannot
            // replace the credit being applied.
            buying = true;
            log.debug("Purchase successful.");

            if (purchase.getSku().equals(activity.getString(R.string.prod_no_ads_in_game_key))) {
                log.debug("Purchase is premium upgrade. Congratulating user.");
                alert("Thank you for upgrading to premium!");
                mNoAdsPurchased = true;
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).dontShowAds = true;
                    // If the shop is on screen it is closed and reopened so it reflects the no-ads
                    // purchase.
                    if (((BaseActivity) activity).shopOpened) {
                        ((BaseActivity) activity).closeShopMenu();
                        ((BaseActivity) activity).executeOpenShopCart();
                    }
                }
            } else {
                log.debug("Purchase is time. Starting time consumption.");
                // Consuming a time product credits it in mConsumeFinishedListener and lets it be
                // bought again.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Credits the consumed product's minutes to mTime and uploads the purchased amount with
        // its order id; only time SKUs reach consumption, so the SKU suffix decides the amount.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log.debug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // We know this is the time sku, no need to verify any  purchase that isn't time.
            int timeEarned = 0;

            // We know this is the "time" sku, since it's the only one we can consume.
            // Successfully consumed, so we apply the effects of the item in our game world's logic
            if (result.isSuccess()) {
                log.debug("Consumption successful. Provisioning.");

                // A balance of -1, meaning unknown, counts as 0 so the credit is not reduced by
                // one.
                if (mTime < 0) {
                    mTime = 0;
                }

                // The suffix picks an integer resource for the amount; an SKU with none of the
                // four suffixes credits 0.
                if (purchase.getSku().endsWith("_low")) {
                    timeEarned = activity.getResources().getInteger(R.integer.prod_time_low_amount_key);
                } else if (purchase.getSku().endsWith("_medium")) {
                    timeEarned = activity.getResources().getInteger(R.integer.prod_time_medium_amount_key);
                } else if (purchase.getSku().endsWith("_high")) {
                    timeEarned = activity.getResources().getInteger(R.integer.prod_time_high_amount_key);
                } else if (purchase.getSku().endsWith("_super")) {
                    timeEarned = activity.getResources().getInteger(R.integer.prod_time_super_amount_key);
                }

                if (mTime < 0) {
                    mTime = 0;
                }

                log.debug("timeEarned " + timeEarned + " minutes. Your actual time is " + String.valueOf(mTime));

                // Example: balance 20 and a _medium product whose resource is 30 give 50, while
                // only the purchased 30 goes to saveTimePurchased.
                mTime += timeEarned;
                saveTimePurchased(timeEarned, purchase.getOrderId());

                log.debug("Got " + timeEarned + " minutes. Your time now is " + String.valueOf(mTime));
                alert("You get " + timeEarned + " minutes. Your time now is " + String.valueOf(mTime));
            } else {
                complain("Error while consuming: " + result);
            }

            log.debug("End consumption flow.");
        }
    };

    /**
     * Stores the amount and order id in fields because the background task reads them when it
     * runs, then starts the purchased-time upload; its reply triggers the upload of the full
     * balance.
     */
    private void saveTimePurchased(int timeToSave, String orderId) {
        log.debug(new StringBuilder().append("[saveTimePurchased] ").append("INIT with time: ").append(timeToSave).append(" orderId: ").append(orderId).toString());

        try {
            mTimePurchased = timeToSave;
            mOrderId = orderId;

            // Start upload to remote db and update UI.
            new UploadTimeWebTask().execute(SAVE_TIME_PURCHASED_ACTION);

        } finally {
            log.debug(new StringBuilder().append("[saveTimePurchased] ").append("INIT").toString());
        }
    }

    /**
     * Deducts a stake, keeps the balance from going below 0, records the full amount in
     * mTimeRemoved for a possible refund, and uploads. Example: balance 10, remove 4 gives 6 and
     * adds 4 to mTimeRemoved.
     */
    public void removeTimeAmount(int time) {
        log.debug(new StringBuilder().append("Removing time. time: ").append(time).toString());

        mTimeRemoved = mTimeRemoved + time;
        mTime = mTime - time;

        if (mTime < 0) mTime = 0;

        log.debug("Play. Time now is " + mTime);

        saveTimeFromMultiplayer();
    }

    /**
     * Gives back everything removed since the last refund, uploads, shows the refund dialog and
     * zeroes mTimeRemoved so a second call refunds nothing more. Example: balance 6 and
     * mTimeRemoved 4 give 10.
     */
    public void restoreWinnerTime() {
        log.debug(new StringBuilder().append("[restoreWinnerTime] ").append("INIT with mTimeRemoved: ").append(mTimeRemoved).toString());

        try {

            log.debug(new StringBuilder().append("[restoreWinnerTime] ").append("mTime before restored: ").append(mTime).toString());
            mTime = mTime + mTimeRemoved;
            log.debug(new StringBuilder().append("[restoreWinnerTime] ").append("mTime restored: ").append(mTime).toString());

            saveTimeFromMultiplayer();

            alertWinnerTimeRefunded(mTimeRemoved);

            mTimeRemoved = 0;

        } finally {
            log.debug(new StringBuilder().append("[restoreWinnerTime] ").append("END").toString());
        }
    }

    /**
     * A missing label or one showing the no-info symbol refuses play with the no-info alert;
     * otherwise a balance under 4 refuses play and opens the time shop with the not-enough-time
     * message.
     */
    public boolean canPlayMultiplayer() {
        boolean res = true;

        TextView timeTxtV = getTimeTextView();

        if (timeTxtV == null || timeTxtV.getText().equals(NO_TIME_INFO_SIMBOL)) {
            alertNoTimeInfo(String.valueOf(activity.getString(R.string.no_info_for_time_msg)));
            res = false;
        } else if (mTime < MINIMUM_TIME_4_MULTIPLAYER) {
            alertNotEnoughTime(String.valueOf(activity.getString(R.string.not_enough_time_msg)));
            res = false;
        }

        return res;
    }

    // Retrieving time label.
    public boolean testIfTimeIsDisplayed() {
        boolean res = true;

        TextView timeTxtV = getTimeTextView();

        // The label, not mTime, decides whether a balance counts as displayed.
        if (timeTxtV == null || timeTxtV.getText().equals(NO_TIME_INFO_SIMBOL)) {
            res = false;
        }

        return res;
    }

    // Retrieving time label.
    private TextView getTimeTextView() {
        // Only MainActivity and MultiplRealTimeActivity have the label looked up; other hosts get
        // null, which callers treat as no time info.
        TextView timeTxtV = null;

        if (activity instanceof MainActivity) {
            timeTxtV = (TextView) ((MainActivity) activity).findViewById(R.id.time_amount_txt);
        } else if (activity instanceof MultiplRealTimeActivity) {
            timeTxtV = (TextView) ((MultiplRealTimeActivity) activity).findViewById(R.id.time_amount_txt);
        }

        return timeTxtV;
    }

    // We're being destroyed. It's important to dispose of the helper here!
    public void onDestroyBillOperations() {

        log.debug("Destroying helper.");
        // Call from the host's teardown; afterwards initInventory does nothing.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Reloads the balance unless a purchase is in progress; loadData itself sends nothing while an
     * earlier fetch is pending.
     */
    public void loadDataAndUpdateUi() {
        log.debug(new StringBuilder().append("[loadDataAndUpdateUi] ").append("INIT").toString());

        try {

            if (buying) {
                log.debug(new StringBuilder().append("[loadDataAndUpdateUi] ").append("Buying process! Returning!").toString());
                return;
            }

            loadData();

        } finally {
            log.debug(new StringBuilder().append("[loadDataAndUpdateUi] ").append("END").toString());
        }
    }

    /**
     * Final step of a successful fetch or upload reply: shows the balance, clears loadDataCalled
     * and accepts a pending multiplayer invite. Screens without the time label are left untouched.
     */
    public void updateUi() {

        log.debug(new StringBuilder().append("[updateUi] ").append("INIT").toString());

        if (activity.findViewById(R.id.time_amount_txt) != null) {
            // A negative balance is not shown; only the fetch flag is cleared so the next loadData
            // can try again.
            if (mTime < 0) {
                log.debug("[updateUi] mTime minor of 0: " + mTime);
                resetFlags();
                return;
            }

            // Losing the network between request and reply marks the balance unknown and shows the
            // no-internet text instead.
            if (!Utilities.isNetworkAvailable(activity)) {
                log.debug(new StringBuilder().append("[updateUi] ").append("no internet setting mTime to -1:").toString());
                mTime = -1;

                refreshTimeView("", activity.getString(R.string.my_time_no_internet_msg));
                loadDataCalled = false;
                return;
            }

            doUpdateUI();

            loadDataCalled = false;

            // The invite waits until a balance is shown, and is cleared after one acceptance so it
            // is not accepted twice.
            if (multiplayerInviteId != null && !(multiplayerInviteId.isEmpty())) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).acceptInviteToRoom(multiplayerInviteId);

                    multiplayerInviteId = null;
                } else if (activity instanceof MultiplRealTimeActivity) {
                    ((MultiplRealTimeActivity) activity).acceptInvitePosted(multiplayerInviteId);

                    multiplayerInviteId = null;
                }
            }
        }

        log.debug(new StringBuilder().append("[updateUi] ").append("END").toString());
    }

    /**
     * Uploads the balance after a multiplayer change and shows it at once; the server's reply for
     * this action does not redraw the label, and a failed reply falls back to saveData.
     */
    public void saveTimeFromMultiplayer() {

        log.debug(new StringBuilder().append("[saveTimeFromMultiplayer] ").append("INIT").toString());

        try {
            // Screens without the time label neither upload nor display.
            if (activity.findViewById(R.id.time_amount_txt) == null) return;

            if (Utilities.isNetworkAvailable(activity)) {

                new UploadTimeWebTask().execute(SAVE_TIME_MULTIPL_ACTION);
                doUpdateUI();

            } else {
                log.debug(new StringBuilder().append("[saveTimeFromMultiplayer] ").append("no internet").toString());
                refreshTimeView("", activity.getString(R.string.my_time_no_internet_msg));
            }

        } finally {
            log.debug(new StringBuilder().append("[saveTimeFromMultiplayer] ").append("INIT").toString());
        }
    }

    /**
     * Formats mTime for the label and pairs it with the minutes text.
     */
    private void doUpdateUI() {
        log.debug(new StringBuilder().append("[doUpdateUI] ").append("INIT").toString());

        try {
            if (activity.findViewById(R.id.time_amount_txt) != null) {

                log.debug("[doUpdateUI] updating ui with mTime: " + mTime + "...");

                DecimalFormat numberFormat = new DecimalFormat("#.##");

                String timeStr = String.valueOf(mTime), timeKindStr = activity.getString(R.string.minutes_lbl);

                // Balances of 1000 or more are shown in thousands with up to two decimals, e.g.
                // 1500 as 1.5K and 1234 as 1.23K; smaller ones are the plain number.
                if (mTime >= 1000) {
                    timeStr = numberFormat.format(((float) mTime) / 1000) + "K";
                } else if (mTime >= 10000) {
                    timeStr = numberFormat.format(((float) mTime) / 10000) + "M";
                } else if (mTime >= 100000) {
                    timeStr = numberFormat.format(((float) mTime) / 100000) + "G";
                }

                log.debug("[doUpdateUI] setting time text: " + timeStr);

                refreshTimeView(timeStr, timeKindStr);

            }
        } finally {
            log.debug(new StringBuilder().append("[doUpdateUI] ").append("END").toString());
        }
    }

    /**
     * Writes both parts of the time label; callers check that time_amount_txt exists, and
     * time_kind_txt is expected next to it.
     */
    private void refreshTimeView(String _timeStr, String _timeKindStr) {
        log.debug(new StringBuilder().append("[refreshTimeView] ").append("INIT").toString());

        try {
            TextView timeTxtV = (TextView) (activity.findViewById(R.id.time_amount_txt));
            timeTxtV.setText(_timeStr);
            TextView timeKindTxtV = (TextView) (activity.findViewById(R.id.time_kind_txt));
            timeKindTxtV.setText(_timeKindStr);

            // Updateing time multiplayer (if needed).
            if (this.activity instanceof MultiplRealTimeActivity) {
                ViewGroup timeLayout = (ViewGroup) (activity.findViewById(R.id.time_section));
                timeLayout.setVisibility(View.VISIBLE);

                TextView timeTxtMultiplayerV = (TextView) (activity.findViewById(R.id.playingTimeN));

                timeTxtMultiplayerV.setText(_timeStr + " " + _timeKindStr);
            }

        } finally {
            log.debug(new StringBuilder().append("[refreshTimeView] ").append("END").toString());
        }
    }

    /**
     * Swaps the main screen and the wait screen; ignored while a sign-in click is in progress on a
     * BaseActivity. The leaderboard and cart icons follow only on MainActivity outside first-time
     * settings.
     */
    public void setWaitScreen(boolean set) {

        if (activity instanceof BaseActivity && ((BaseActivity) activity).mSignInClicked)
            return;

        activity.findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
        if (activity instanceof MainActivity && !((MainActivity) activity).isFirstTimeSettings) {
            activity.findViewById(R.id.leaderboards_icon).setVisibility(set ? View.GONE : View.VISIBLE);
            activity.findViewById(R.id.shoping_cart_icon).setVisibility(set ? View.GONE : View.VISIBLE);
        }
        activity.findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }


    /**
     * Logs the error and passes it to alert, which shows it only when showAlerts is set.
     */
    void complain(String message) {
        log.error("**** Murlan Error: " + message);
        alert("Error: " + message);
    }


    /**
     * One-button dialog: the cancel image is hidden and OK only dismisses.
     */
    void alertNoTimeInfo(String message) {
        log.debug(new StringBuilder().append("[alertNoTimeInfo] ").append("INIT with message: ").append(message).toString());

        try {
            final Dialog dialog = Utilities.prepareYesNoPopup(activity, message);

            ImageView ko_image = (ImageView) dialog.findViewById(R.id.ko_image);
            ImageView ok_image = (ImageView) dialog.findViewById(R.id.ok_image);
            ko_image.setVisibility(View.INVISIBLE);
            ok_image.setVisibility(View.VISIBLE);
            ok_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } finally {
            log.debug(new StringBuilder().append("[alertNoTimeInfo] ").append("END").toString());
        }
    }

    /**
     * Shows the message inside the time shop instead of in a plain dialog.
     */
    void alertNotEnoughTime(String message) {
        log.debug(new StringBuilder().append("[alertNotEnoughTime] ").append("EXECUTE").toString());
        // Now we can update the ui.
        initTimeShop(message);
    }

    /**
     * Builds a fresh popup with the message, a close button and the four time SKUs, then opens it
     * from the host's cached inventory or, lacking one, after a new inventory query. Must run
     * before openTimeShop, which fills this popup.
     */
    public void initTimeShop(String message) {

        log.debug(new StringBuilder().append("[initTimeShop] ").append("INIT").toString());

        try {
            LayoutInflater lx = LayoutInflater.from(activity);
            // Inflated anew on every call, replacing the previous popup and its layout.
            layoutShop = lx.inflate(R.layout.shoping_time_popup, null);
            shopPopupWindow = new PopupWindow(layoutShop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Back dismisses the popup without closeTimeShopMenu, so the flag is cleared here.
            shopPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    timeShopOpened = false;
                }
            });

            TextView timeMsgTxtV = (TextView) layoutShop.findViewById(R.id.msgText);
            timeMsgTxtV.setText(message);

            ImageView koImage = (ImageView) layoutShop.findViewById(R.id.ko_image);
            koImage.setVisibility(View.VISIBLE);
            koImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTimeShopMenu();
                }
            });

            skuListTShop = new ArrayList<String>();
            skuListTShop.add(activity.getString(R.string.prod_time_low_key));
            skuListTShop.add(activity.getString(R.string.prod_time_medium_key));
            skuListTShop.add(activity.getString(R.string.prod_time_high_key));
            skuListTShop.add(activity.getString(R.string.prod_time_super_key));

            Inventory inventory = null;
            // Only a BaseActivity offers a cached inventory; other hosts always query.
            if (activity instanceof BaseActivity) {
                inventory = ((BaseActivity) activity).inventory;
            }
            if (inventory == null) {
                // The query's listener sees OPEN_TIME_CART_APP_METHOD and calls openTimeShop with
                // the new inventory.
                initInventory(OPEN_TIME_CART_APP_METHOD, skuListTShop);
                return;
            }

            openTimeShop(inventory);

        } finally {
            log.debug(new StringBuilder().append("[initTimeShop] ").append("END").toString());
        }
    }

    /**
     * Fills the popup created by initTimeShop with one tappable row per time SKU plus a free-time
     * row, then toggles the popup; inventory must be non-null.
     */
    void openTimeShop(Inventory inventory) {

        log.debug(new StringBuilder().append("[openTimeShop] ").append("INIT").toString());

        try {
            LinearLayout timeItemsList = (LinearLayout) layoutShop.findViewById(R.id.itemsList);
            // Clearing first keeps repeated openings from stacking duplicate rows.
            timeItemsList.removeAllViews();

            if (skuListTShop != null) {
                for (String skuName : skuListTShop) {
                    LinearLayout linearSkuLayout = new LinearLayout(layoutShop.getContext());
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    llParams.setMargins(0, 0, 0, 5);

                    linearSkuLayout.setLayoutParams(llParams);
                    linearSkuLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearSkuLayout.setBackground(activity.getResources().getDrawable(R.drawable.btn_wood_thin));
                    linearSkuLayout.setTag(skuName);

                    // Adding image.
                    int imgResId = getShopItemIcon(skuName);
                    ImageView logoImg = (ImageView) prepareShopItemEl(layoutShop, IMAGE_VIEW_TYPE, imgResId, null, null);
                    linearSkuLayout.addView(logoImg);

                    // Adding title text.
                    String txtValue = "NA";
                    String priceValue = "NA";
                    // Without details for an SKU the row shows NA for both title and price.
                    if (inventory.hasDetails(skuName)) {
                        txtValue = inventory.getSkuDetails(skuName).getTitle();
                        priceValue = inventory.getSkuDetails(skuName).getPrice();
                    }
                    TextView titleTxtV = (TextView) prepareShopItemEl(layoutShop, TEXT_VIEW_TYPE, -1, txtValue, null);
                    linearSkuLayout.addView(titleTxtV);

                    // Adding price text.
                    txtValue = priceValue;
                    LinearLayout titleTxtLayout = (LinearLayout) prepareShopItemEl(layoutShop, TEXT_VIEW_PRICE_TYPE, -1, txtValue, Gravity.RIGHT);
                    linearSkuLayout.addView(titleTxtLayout);

                    linearSkuLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buyTime(v);
                        }
                    });
                    linearSkuLayout.setEnabled(true);

                    // Rows are disabled while the label shows no balance, matching the check in
                    // canPlayMultiplayer.
                    if (!testIfTimeIsDisplayed()) {
                        linearSkuLayout.setEnabled(false);
                    }

                    timeItemsList.addView(linearSkuLayout);

                }

                LinearLayout freeTimeLayout = prepareFreeTimeEl(layoutShop);
                timeItemsList.addView(freeTimeLayout);

                // showTimeShopMenu toggles, so if the shop is already open this call closes it.
                showTimeShopMenu();

            }
        } finally {
            log.debug(new StringBuilder().append("[openTimeShop] ").append("END").toString());
        }

    }

    /**
     * Builds the extra row offering free time through a rewarded ad; the low-time SKU supplies
     * only its tag and icon, and tapping shows the ad rather than starting a purchase.
     */
    public LinearLayout prepareFreeTimeEl(View popUpView) {
        log.debug(new StringBuilder().append("[prepareFreeTimeEl] ").append("INIT").toString());

        LinearLayout linearSkuLayout = new LinearLayout(popUpView.getContext());
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.setMargins(0, 0, 0, 5);

        linearSkuLayout.setLayoutParams(llParams);
        linearSkuLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearSkuLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_wood_thin));
        linearSkuLayout.setTag(activity.getString(R.string.prod_time_low_key));

        // Adding image.
        int imgResId = getShopItemIcon(activity.getString(R.string.prod_time_low_key));
        ImageView logoImg = (ImageView) prepareShopItemEl(popUpView, IMAGE_VIEW_TYPE, imgResId, null, null);
        linearSkuLayout.addView(logoImg);

        // Adding title text.
        TextView titleTxtV = (TextView) prepareShopItemEl(popUpView, TEXT_VIEW_TYPE, -1, activity.getString(R.string.gainFreeTimeTitle), null);
        linearSkuLayout.addView(titleTxtV);

        // Enabled only when the host reports a loaded rewarded ad; otherwise the row gets the
        // disabled background and ignores taps.
        if (activity instanceof MainActivity && ((MainActivity) activity).rewardedAdLoaded) {
            log.debug(new StringBuilder().append("[prepareFreeTimeEl] ").append("rewardedAdLoaded: ").append(true).toString());
            linearSkuLayout.setEnabled(true);

            linearSkuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardAd(v);
                }
            });
        } else {
            if (activity instanceof MultiplRealTimeActivity && ((MultiplRealTimeActivity) activity).rewardedAdLoaded) {
                log.debug(new StringBuilder().append("[prepareFreeTimeEl] ").append("rewardedAdLoaded: ").append(true).toString());
                linearSkuLayout.setEnabled(true);

                linearSkuLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRewardAd(v);
                    }
                });
            } else {
                log.debug(new StringBuilder().append("[prepareFreeTimeEl] ").append("rewardedAdLoaded: ").append(false).toString());
                linearSkuLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_wood_disabled_thin));
                linearSkuLayout.setEnabled(false);
            }
        }


        log.debug(new StringBuilder().append("[prepareFreeTimeEl] ").append("END").toString());

        return linearSkuLayout;
    }

    /**
     * Forwards to the host's rewarded ad; other activity types do nothing.
     */
    public void showRewardAd(View v) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showRewardedAd(v);
        } else if (activity instanceof MultiplRealTimeActivity) {
            ((MultiplRealTimeActivity) activity).showRewardedAd(v);
        }
    }

    /**
     * Toggles the popup: shows it full screen with the popup animation if closed, closes it if
     * open.
     */
    public void showTimeShopMenu() {
        if (!timeShopOpened) {
            shopPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            // The anchor view only supplies the window to attach to; the popup is placed at 0,0
            // with no gravity.
            int locationId = R.id.menuFrame;
            if (activity instanceof BaseActivity) {
                locationId = R.id.shoping_cart_icon;
            }
            shopPopupWindow.showAtLocation((View) activity.findViewById(locationId), Gravity.NO_GRAVITY, 0, 0);
            // Focus is set after showing and applied with update, so key events such as Back go to
            // the popup.
            shopPopupWindow.setFocusable(true);
            shopPopupWindow.update();
            timeShopOpened = true;
        } else {
            closeTimeShopMenu();
        }

    }

    /**
     * Dismissing also runs the dismiss listener, which clears the same flag.
     */
    public void closeTimeShopMenu() {
        shopPopupWindow.dismiss();
        shopPopupWindow.setFocusable(false);
        timeShopOpened = false;

    }

    /**
     * Maps an SKU to its drawable by comparing it with the product string resources; an unknown
     * SKU gives -1.
     */
    public int getShopItemIcon(String skuName) {
        log.debug(new StringBuilder().append("[getShopItemIcon] ").append("INIT").append(" with sku: ").append(skuName).toString());

        int resourceToReturn = -1;
        try {

            if (skuName.equals(activity.getString(R.string.prod_time_low_key))) {
                resourceToReturn = R.drawable.time_low;
            } else if (skuName.equals(activity.getString(R.string.prod_time_medium_key))) {
                resourceToReturn = R.drawable.time_medium;
            } else if (skuName.equals(activity.getString(R.string.prod_time_high_key))) {
                resourceToReturn = R.drawable.time_high;
            } else if (skuName.equals(activity.getString(R.string.prod_time_super_key))) {
                resourceToReturn = R.drawable.time_super;
            } else if (skuName.equals(activity.getString(R.string.prod_no_ads_in_game_key))) {
                resourceToReturn = R.drawable.no_ads_icon;
            }

        } finally {
            log.debug(new StringBuilder().append("[getShopItemIcon] ").append("END").toString());
        }
        return resourceToReturn;
    }

    /**
     * Creates one child view for a shop row: icon is used only for IMAGE_VIEW_TYPE, text and
     * gravity only for the text types; an unknown type returns null.
     */
    public View prepareShopItemEl(View popUpView, int type, int icon, String text, Integer gravity) {
        log.debug(new StringBuilder().append("[prepareShopItemEl] ").append("type: ").append(type).toString());

        View viewToReturn = null;
        switch (type) {
            case IMAGE_VIEW_TYPE:
                ImageView logoImg = new ImageView(popUpView.getContext());
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                logoParams.gravity = Gravity.CENTER_VERTICAL;

                logoParams.leftMargin = 5;
                logoImg.setLayoutParams(logoParams);
                logoImg.setImageDrawable(activity.getResources().getDrawable(icon));

                viewToReturn = logoImg;
                break;
            case TEXT_VIEW_TYPE:
                TextView titleTxtV = new TextView(popUpView.getContext());
                LinearLayout.LayoutParams titleTxtVParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                titleTxtVParams.gravity = Gravity.CENTER_VERTICAL;

                titleTxtVParams.leftMargin = 5;
                titleTxtV.setLayoutParams(titleTxtVParams);
                titleTxtV.setText((text == null) ? "" : text);
                titleTxtV.setTextColor(Color.WHITE);
                titleTxtV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (gravity != null) {
                    titleTxtV.setGravity(gravity);
                }

                viewToReturn = titleTxtV;
                break;
            // The price text sits in a full-width horizontal layout with right gravity, which
            // pushes it to the row's right edge after the icon and title.
            case TEXT_VIEW_PRICE_TYPE:

                LinearLayout titleTxtLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                lParams.gravity = Gravity.CENTER_VERTICAL;

                titleTxtLayout.setLayoutParams(lParams);
                titleTxtLayout.setOrientation(LinearLayout.HORIZONTAL);
                titleTxtLayout.setGravity(Gravity.RIGHT);

                titleTxtV = new TextView(popUpView.getContext());
                LinearLayout.LayoutParams titleTxtVParams2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                titleTxtVParams2.gravity = Gravity.CENTER_VERTICAL;

                titleTxtVParams2.leftMargin = 5;
                titleTxtVParams2.rightMargin = 5;
                titleTxtV.setLayoutParams(titleTxtVParams2);
                titleTxtV.setText((text == null) ? "" : text);
                titleTxtV.setTextColor(Color.WHITE);
                titleTxtV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                if (gravity != null) {
                    titleTxtV.setGravity(gravity);
                }

                titleTxtLayout.addView(titleTxtV);

                viewToReturn = titleTxtLayout;
                break;
        }

        return viewToReturn;
    }

    /**
     * Shows a two-button dialog where both buttons only dismiss; with showAlerts false, as
     * initialised, it only logs.
     */
    void alert(String message) {
        log.debug(new StringBuilder().append("[alert] ").append("showAlerts: ").append(showAlerts).toString());

        if (!showAlerts) return;

        final Dialog dialog = Utilities.prepareYesNoPopup(activity, message);

        ImageView ko_image = (ImageView) dialog.findViewById(R.id.ko_image);
        ImageView ok_image = (ImageView) dialog.findViewById(R.id.ok_image);
        ko_image.setVisibility(View.VISIBLE);
        ok_image.setVisibility(View.VISIBLE);
        ko_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        log.debug("Showing alert dialog: " + message);

        dialog.show();
    }

    /**
     * Builds the winner refund dialog in a field so the host can reach it later; the message joins
     * the restore text, the refunded amount and the minutes label.
     */
    void alertWinnerTimeRefunded(int timeRefunded) {
        log.debug(new StringBuilder().append("[] ").append("INIT with timeRefunded: ").append(timeRefunded).toString());
        try {
            // custom dialog
            dialogWinnerTimeRefund = new Dialog(activity);

            dialogWinnerTimeRefund.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogWinnerTimeRefund.setContentView(R.layout.custom_msg_popup);

            // A transparent window background lets the custom layout's own shape show.
            dialogWinnerTimeRefund.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            LinearLayout msgListView = dialogWinnerTimeRefund.findViewById(R.id.msgListView);

            TextView winnerTxtV = new TextView(activity);

            LinearLayout.LayoutParams winnerTxtVParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            winnerTxtV.setLayoutParams(winnerTxtVParams);

            winnerTxtV.setTextColor(Color.parseColor("#FFFFFF"));
            winnerTxtV.setText(activity.getString(R.string.you_are_the_winner));
            msgListView.addView(winnerTxtV);

            // set the custom dialog components
            TextView msgText = dialogWinnerTimeRefund.findViewById(R.id.msgText);
            msgText.setText(activity.getString(R.string.restore_time_msg) + " " + String.valueOf(timeRefunded) + " " + activity.getString(R.string.minutes_lbl));

            dialogWinnerTimeRefund.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
            dialogWinnerTimeRefund.show();
        } finally {
            log.debug(new StringBuilder().append("[] ").append("END").toString());
        }
    }

    /**
     * Set the invite url that must be accepted after login.
     *
     * @param mInviteId The invitation id to be accepted on login.
     */
    public void setInvitePending(String mInviteId) {
        log.debug(new StringBuilder().append("[setInvitePending] ").append("INIT").toString());

        try {
            this.multiplayerInviteId = mInviteId;
        } finally {
            log.debug(new StringBuilder().append("[setInvitePending] ").append("END").toString());
        }
    }

    /**
     * Persists the balance after a change: online it goes through the first-time check and then
     * uploads mTime; offline only mNotUploadedTm is saved, encrypted and flagged, for a later
     * fetch to merge.
     */
    void saveData() {
        // If networkon save to remote in an asynschronous thread.
        if (Utilities.isNetworkAvailable(activity)) {
            log.debug("Saving data to remote: time = " + String.valueOf(mTime));

            // Online saves pass through the first-time check, so a first-ever player gets the
            // welcome grant before uploadTime runs.
            updatePostTimeFirstDone(SAVE_TIME_ACTION);

        } else {
            log.debug("Saved data to local: mNotUploadedTm = " + String.valueOf(mNotUploadedTm));

            SharedPreferences.Editor spe = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
            HashMap<String, String> keyMap = new HashMap<String, String>();
            keyMap.put("encrypt.iv", activity.getString(R.string.aes_crypt_iv));
            keyMap.put("encrypt.key", activity.getString(R.string.aes_crypt_key));
            // Stored locally rather than sent, so no URL encoding is applied.
            String notUploadedTmStr = encryptAES(String.valueOf(mNotUploadedTm), keyMap, false);
            spe.putString(activity.getString(R.string.prod_time_amount_key), notUploadedTmStr);
            spe.commit();

            // The flag tells the next successful fetch to merge the stored amount.
            saveNotUploaded(true);
        }
    }

    /**
     * Uploads mTime without the first-time check; used after pending time has been merged into a
     * fetched balance, a chain that began with that check. Offline it does nothing.
     */
    void saveDataDirectly() {
        log.debug(new StringBuilder().append("[saveDataDirectly] ").append("INIT").toString());

        try {
            if (Utilities.isNetworkAvailable(activity)) {

                new UploadTimeWebTask().execute(SAVE_TIME_ACTION);

            } else {
                log.debug(new StringBuilder().append("[saveDataDirectly] ").append("No internet...").toString());
            }
        } finally {
            log.debug(new StringBuilder().append("[saveDataDirectly] ").append("END").toString());
        }
    }

    /**
     * haveNotUploadedInMemory reads this flag, kept apart from the stored amount; commit writes
     * synchronously, so the flag is stored before the method returns.
     */
    void saveNotUploaded(boolean isNotUploaded) {

        SharedPreferences.Editor spe = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        spe.putBoolean(activity.getString(R.string.prod_time_not_uploaded_key), isNotUploaded);
        spe.commit();

        log.debug("Saved not uploaded flag = " + isNotUploaded);
    }

    /**
     * Defaults to false when the flag was never written.
     */
    boolean haveNotUploadedInMemory() {
        log.debug("haveNotUploadedInMemory Execute...");
        boolean result = false;

        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        result = sharedPref.getBoolean(activity.getString(R.string.prod_time_not_uploaded_key), false);

        log.debug("haveNotUploadedInMemory END with result: " + result);
        return result;
    }

    /**
     * Starts the remote fetch of the balance: offline it sets mTime to -1 and shows the
     * no-internet text; online it sends the first-time check with getTime as follow-up unless
     * loadDataCalled marks a fetch already pending.
     */
    void loadData() {
        log.debug(new StringBuilder().append("[loadData] ").append("loadDataCalled: ").append(loadDataCalled).toString());
        if (!Utilities.isNetworkAvailable(activity)) {
            log.debug(new StringBuilder().append("[loadData] ").append("no internet setting mTime to -1:").toString());
            mTime = -1;

            if (activity.findViewById(R.id.time_amount_txt) != null) {
                refreshTimeView("", activity.getString(R.string.my_time_no_internet_msg));
            }

            return;
        }

        // loadDataCalled stays true until updateUi or resetFlags clears it, so repeated calls
        // while a fetch is pending send nothing.
        if (!loadDataCalled) {
            log.debug(new StringBuilder().append("[loadData] ").append("Loading time from remote...").toString());
            loadDataCalled = true;
            updatePostTimeFirstDone(GET_TIME_ACTION);
        }
    }

    /**
     * Lets the next loadData send a new fetch; updateUi calls it when the balance is negative.
     */
    public void resetFlags() {
        log.debug(new StringBuilder().append("[resetFlags] ").append("INIT").toString());

        try {
            loadDataCalled = false;
        } finally {
            log.debug(new StringBuilder().append("[resetFlags] ").append("END").toString());
        }
    }

    /**
     * Reads the encrypted pending offline time from shared preferences into mNotUploadedTm; with
     * nothing stored it becomes 0.
     */
    void loadNotUploadedTm() {
        log.debug("Loading not uploaded from memory...");

        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String notUploadedTmLclStr = sharedPref.getString(activity.getString(R.string.prod_time_amount_key), null);

        if (notUploadedTmLclStr == null) {
            mNotUploadedTm = 0;
            log.debug("[loadNotUploadedTm] mNotUploadedTm: " + mNotUploadedTm);
            return;
        }

        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put("encrypt.iv", activity.getString(R.string.aes_crypt_iv));
        keyMap.put("encrypt.key", activity.getString(R.string.aes_crypt_key));

        try {
            // If decryption fails, decryptAES returns null and Integer.valueOf throws; the catch
            // logs it and mNotUploadedTm keeps its previous value.
            mNotUploadedTm = Integer.valueOf(decryptAES(String.valueOf(notUploadedTmLclStr), keyMap, false));
            log.debug("[loadNotUploadedTm] mNotUploadedTm: " + mNotUploadedTm);
        } catch (Exception e) {
            log.error("loadNotUploadedTm error", e);
        }
    }

    /**
     * Deletes only the stored amount; the flag is cleared by saveNotUploaded(false), and the
     * callers do both.
     */
    void removeNotUploadedTm() {
        log.debug("Removing not uploaded from memory...");

        activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().remove(activity.getString(R.string.prod_time_amount_key)).commit();
    }

    /**
     * Each balance fetch, and each online save from saveData, goes through here first: the server
     * checks the first-time flag and returns postAction, which updateUiFromRemote then runs unless
     * it grants the welcome time.
     */
    void updatePostTimeFirstDone(String postAction) {
        log.debug(new StringBuilder().append("[updatePostTimeFirstDone] ").append("Loading first time from remote...").toString());
        // Load data asynschronous if network is on.
        if (Utilities.isNetworkAvailable(activity)) {
            // GET_FIRST_TIME_ACTION selects the URL and postAction is sent as the pa parameter.
            new UploadTimeWebTask().execute(GET_FIRST_TIME_ACTION, postAction);

        } else {
            log.debug(new StringBuilder().append("[updatePostTimeFirstDone] ").append("No internet...").toString());
        }
    }

    /**
     * Marks the first time as done on the server; its reply carries postAction back so
     * updateUiFromRemote can run it, and the only caller passes SAVE_TIME_ACTION.
     */
    void setRemoteTimeFirstDone(String postAction) {
        log.debug("Setting first time from remote...");
        // Load data asynschronous if network is on.
        if (Utilities.isNetworkAvailable(activity)) {
            new UploadTimeWebTask().execute(SAVE_FIRST_TIME_ACTION, postAction);

        } else {
            log.debug("No internet...");
        }
    }

    /**
     * Online the amount is added to mTime, an unknown -1 counting as 0; offline it is added to the
     * stored pending amount, e.g. stored 3 plus 2 gives 5. saveData then uploads or stores the
     * result.
     */
    public void addToTime(int seconds) {

        // Aggregating time.
        if (Utilities.isNetworkAvailable(activity)) {
            if (mTime < 0) mTime = 0;
            mTime += seconds;
        } else {
            loadNotUploadedTm();
            mNotUploadedTm += seconds;
        }

        // Saving time.
        saveData();
    }

    /**
     * Returns -1 while the balance is unknown, for example after loadData found no network.
     */
    public int getMTime() {
        return mTime;
    }

    /**
     * Interprets one decrypted server reply and starts the next step of the request chain; called
     * from UploadTimeWebTask.onPostExecute on the UI thread.
     */
    public void updateUiFromRemote(String result) {
        log.debug(new StringBuilder().append("[updateUiFromRemote] ").append("INIT").append(" with src: ").append(result).toString());

        try {

            // Null or empty input changes nothing.
            if (result != null && !result.isEmpty()) {
                // Convert String to json object
                JSONObject json = new JSONObject(result);

                // get errorCode and errorMsg
                int errorCode = json.getInt("success");
                // The reply must carry success, message and action; a missing key throws
                // JSONException, which is logged and ends the method with nothing changed.
                String errorMsg = json.getString("message");
                log.debug(new StringBuilder().append("[updateUiFromRemote] ").append("errorCode: ").append(errorCode).append(" | errorMsg: ").append(errorMsg).toString());
                String action = json.getString("action");

                log.debug(new StringBuilder().append("[updateUiFromRemote] ").append("action: ").append(action).toString());

                // Only success code 0 is handled in detail; for any other code the single recovery
                // is for a failed multiplayer upload.
                switch (errorCode) {
                    case OK:

                        // time_obj[0].time must read time_number_ followed by the amount, e.g.
                        // time_number_42 sets mTime to 42; a malformed value or non-number leaves
                        // mTime unchanged and breaks out before updateUi.
                        if (action.equals(GET_TIME_ACTION)) {
                            JSONArray timeObj = json.getJSONArray("time_obj");
                            // Try to set the resulted time on mTime.
                            String timeStr = timeObj.getJSONObject(0).getString("time");

                            if (timeStr != null && !timeStr.isEmpty()) {
                                // validating time.
                                if (!timeStr.startsWith(TIME_NUMBER_PREFIX)) {
                                    log.error("[updateUiFromRemote] " + "timeStr is malformed!. timStr: [" + timeStr + "]", new Throwable("timeStr is malformed!"));
                                    break;
                                }

                                String timeStrWithoutPreffix = timeStr.substring(TIME_NUMBER_PREFIX.length());

                                try {
                                    mTime = Integer.parseInt(timeStrWithoutPreffix);
                                } catch (Exception e) {
                                    log.error("[updateUiFromRemote] " + "time is not a number!. time: [" + timeStrWithoutPreffix + "]", e);
                                    break;
                                }

                                // Offline earnings are added to the fetched balance, the local
                                // copy is cleared and the total is uploaded; the break skips
                                // updateUi because the upload's own reply, matching no branch
                                // below, reaches it. Example: server 42 plus pending 3 gives 45.
                                if (haveNotUploadedInMemory()) {
                                    loadNotUploadedTm();
                                    log.debug("Time not uploaded. Updating mTime now with " + mNotUploadedTm + "...");

                                    if (mTime < 0) mTime = 0;
                                    mTime += mNotUploadedTm;

                                    saveNotUploaded(false);
                                    removeNotUploadedTm();

                                    saveDataDirectly();

                                    break;
                                }
                            } else {
                                log.error("[updateUiFromRemote] " + "timeStr null or empty!. timStr: [" + timeStr + "]", new Throwable("timeStr null or empty!"));
                                break;
                            }
                        } else if (action.equals(GET_FIRST_TIME_ACTION)) {
                            // Reply to the first-time check started by loadData or saveData;
                            // post_action is the action the caller first asked for, echoed back by
                            // the server.
                            JSONArray timeObj = json.getJSONArray("time_obj");

                            String postAction = json.getString("post_action");
                            log.debug("[updateUiFromRemote] " + "GET_FIRST_TIME_ACTION postAction: " + postAction);

                            JSONObject timeObjN = timeObj.getJSONObject(0);
                            // isNull turns a missing field or JSON null into Java null instead of
                            // an exception or a literal text.
                            String firstDoneFlag = !timeObjN.isNull("first_done_flag") ? timeObjN.getString("first_done_flag") : null;
                            String timeStr = !timeObjN.isNull("time") ? timeObjN.getString("time") : null;

                            log.debug("[updateUiFromRemote] " + "firstDoneFlag: [" + firstDoneFlag + "] timeStr: [" + timeStr + "]");

                            // Any flag problem, or a player already past the first time, falls
                            // through to run post_action, e.g. getTime for loadData or uploadTime
                            // for saveData.
                            if (firstDoneFlag == null || firstDoneFlag.isEmpty()) {
                                log.error("[updateUiFromRemote] " + "firstDoneFlag is null or empty!", new Throwable("firstDoneFlag is null or empty!"));
                            } else {
                                // validating time.
                                if (!firstDoneFlag.startsWith(FIRST_TIME_PREFIX)) {
                                    log.error("[updateUiFromRemote] " + "firstDoneFlag is malformed!", new Throwable("firstDoneFlag is malformed!"));
                                } else {
                                    String firstDoneFlagHasDone = firstDoneFlag.substring(FIRST_TIME_PREFIX.length());

                                    log.debug("[updateUiFromRemote] " + "firstDoneFlag [" + firstDoneFlagHasDone + "]");
                                    // Only a player whose flag suffix is N and whose balance is
                                    // not positive gets the welcome grant: TIME_DEFAULT plus
                                    // remote time plus pending offline time, e.g. 50 + 7 + 3 = 60;
                                    // then the first time is marked done with uploadTime as
                                    // follow-up, and the break skips post_action.
                                    if (mTime <= 0 && firstDoneFlagHasDone.equals(N_FLAG)) {
                                        mTime = TIME_DEFAULT;

                                        if (timeStr != null && !timeStr.isEmpty() && timeStr.startsWith(TIME_NUMBER_PREFIX)) {
                                            String timeStrWithoutPreffix = timeStr.substring(TIME_NUMBER_PREFIX.length());

                                            log.debug("[updateUiFromRemote] " + "time: [" + timeStrWithoutPreffix + "]");
                                            try {
                                                int timeStrInt = Integer.parseInt(timeStrWithoutPreffix);

                                                mTime += timeStrInt;

                                                log.debug("[updateUiFromRemote] " + "mTime: [" + mTime + "]");
                                            } catch (Exception e) {
                                                log.error("[updateUiFromRemote] " + "time is not a number!. time: [" + timeStrWithoutPreffix + "]", e);
                                                break;
                                            }
                                        }

                                        if (haveNotUploadedInMemory()) {
                                            loadNotUploadedTm();

                                            if (mTime < 0)
                                                mTime = 0;
                                            mTime += mNotUploadedTm;

                                            saveNotUploaded(false);
                                            removeNotUploadedTm();
                                        }

                                        setRemoteTimeFirstDone(SAVE_TIME_ACTION);

                                        break;
                                    }
                                }
                            }

                            // Notify saved action on non done first time.
                            new UploadTimeWebTask().execute(postAction);

                            break;

                        } else if (action.equals(SAVE_FIRST_TIME_ACTION)) {

                            // Runs the echoed follow-up, uploadTime for the welcome grant, whose
                            // own reply reaches updateUi.
                            String postAction = json.getString("post_action");
                            log.debug("[updateUiFromRemote] " + "SAVE_FIRST_TIME_ACTION postAction: " + postAction);

                            // Notify saved action on non done first time.
                            new UploadTimeWebTask().execute(postAction);

                            break;

                        } else if (action.equals(SAVE_TIME_MULTIPL_ACTION)) {
                            // The label was already redrawn by saveTimeFromMultiplayer when the
                            // upload started, so updateUi is skipped.
                            log.debug(new StringBuilder().append("[updateUiFromRemote] ").append("Update was done before. Returning.").toString());

                            break;

                        } else if (action.equals(SAVE_TIME_PURCHASED_ACTION)) {
                            log.debug(new StringBuilder().append("[updateUiFromRemote] ").append("Upload time purchased done.").toString());

                            // Once the purchased amount is recorded, the full balance is uploaded;
                            // that task clears buying when its reply decrypts.
                            new UploadTimeWebTask().execute(SAVE_TIME_POST_PURCHASE_ACTION);

                            break;
                        }

                        // Reached by getTime without pending time and by any successful action not
                        // matched above, such as uploadTime.
                        updateUi();
                        break;
                    default:
                        // A failed multiplayer upload is retried through saveData, which uploads
                        // again when online or stores mNotUploadedTm locally otherwise.
                        if (action.equals(SAVE_TIME_MULTIPL_ACTION)) {
                            // Something goes wrong. Saving time to the local and retry later.
                            log.debug(new StringBuilder().append("[updateUiFromRemote] ").append("Something goes wrong saving multiplayer time. Saving to not uploaded.").toString());

                            // Saving time.
                            saveData();
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            log.error("[updateUiFromRemote] ", e);
        } finally {
            log.debug(new StringBuilder().append("[updateUiFromRemote] ").append("END").toString());

        }
    }

    /**
     * Encrypts str with the IV and key from keyMap and returns the ciphertext as hex, URL-encoded
     * when asked; any failure is logged and gives null.
     */
    private String encryptAES(String str, HashMap<String, String> keyMap, boolean urlEncoded) {
        log.debug(new StringBuilder().append("[encryptAES] ").append("INIT with str: ").append(str).toString());

        String result = null;
        try {
            String iv = keyMap.get("encrypt.iv");
            String key = keyMap.get("encrypt.key");
            AESCryptingUtil aesCrypt = new AESCryptingUtil(iv, key);

            byte[] originalStringEncrypted = aesCrypt.encrypt(str);

            result = AESCryptingUtil.bytesToHex(originalStringEncrypted);

            // Encoding to avoid connection problems.
            if (urlEncoded) {
                result = URLEncoder.encode(result, "UTF-8");
            }
        } catch (Exception e) {
            log.error("[encryptAES] ", e);
            result = null;
        } finally {
            log.debug(new StringBuilder().append("[encryptAES] ").append("END").toString());
        }

        return result;
    }

    /**
     * Reverses encryptAES: optional URL decoding, then decryption of the hex text with keyMap's IV
     * and key, read as UTF-8; any failure is logged and gives null.
     */
    private String decryptAES(String encryptedBase2StrArgu, HashMap<String, String> keyMap, boolean urlDecoded) {
        log.debug(new StringBuilder().append("[decryptAES] ").append("INIT").toString());

        String result = null;
        try {
            // Decoding to avoid connection problems.
            String encryptedBase2StrArgu2 = encryptedBase2StrArgu;
            if (urlDecoded) {
                encryptedBase2StrArgu2 = URLDecoder.decode(encryptedBase2StrArgu, "UTF-8");
            }

            String iv = keyMap.get("encrypt.iv");
            String key = keyMap.get("encrypt.key");

            AESCryptingUtil aesCrypt = new AESCryptingUtil(iv, key);

            byte[] strByte = aesCrypt.decrypt(encryptedBase2StrArgu2);

            result = new String(strByte, "UTF-8");

        } catch (Exception e) {
            log.error("[decryptAES] ", e);
        } finally {
            log.debug(new StringBuilder().append("[decryptAES] ").append("END").toString());
        }

        return result;
    }


    /**
     * Sends one POST to the time service per execute call and passes the decrypted reply to
     * updateUiFromRemote; the first argument names the action and picks the URL, an optional
     * second is sent as the follow-up action. An AsyncTask runs only once, so each request creates
     * a new task.
     */
    private class UploadTimeWebTask extends AsyncTask<String, Void, String> {

        private final LocalLog log = new LocalLog(UploadTimeWebTask.class);

        @Override
        protected String doInBackground(String... actions) {
            log.debug(new StringBuilder().append("[doInBackground] ").append("INIT").toString());

            InputStream is = null;
            String result = null;

            try {

                // No action means nothing to send; returning null makes onPostExecute do nothing.
                if (actions == null || actions.length == 0) {
                    log.debug(new StringBuilder().append("[doInBackground] ").append("urls null or empty").toString());
                    return null;
                }

                // The action.
                String action = actions[0];

                String postAction = null;

                if (actions.length > 1) {
                    postAction = actions[1];
                }

                String urlStr = null;

                boolean uploadTimeAction = false;
                boolean saveTimePurchasedAction = false;

                // Three actions share the upload URL and all send the current mTime; the purchased
                // action has its own URL and sends mTimePurchased with the order id. An unknown
                // action leaves urlStr null and ends the task.
                if (action.equals(SAVE_TIME_ACTION) || action.equals(SAVE_TIME_MULTIPL_ACTION) || action.equals(SAVE_TIME_POST_PURCHASE_ACTION)) {
                    urlStr = activity.getString(R.string.upload_time_url);

                    uploadTimeAction = true;
                } else if (action.equals(GET_TIME_ACTION)) {
                    urlStr = activity.getString(R.string.get_time_url);
                } else if (action.equals(SAVE_FIRST_TIME_ACTION)) {
                    urlStr = activity.getString(R.string.upload_first_time_url);
                } else if (action.equals(GET_FIRST_TIME_ACTION)) {
                    urlStr = activity.getString(R.string.get_first_time_url);
                } else if (action.equals(SAVE_TIME_PURCHASED_ACTION)) {
                    urlStr = activity.getString(R.string.upload_time_purchased_url);

                    saveTimePurchasedAction = true;
                }

                if (urlStr == null || urlStr.isEmpty()) {
                    log.debug(new StringBuilder().append("[doInBackground] ").append("urlStr null or empty").toString());
                    return null;
                }

                //can be changed to id in the cloud if needed
                String timeId = BaseGameUtils.getPrincipalAccount(activity, log);

                // The account from BaseGameUtils identifies the player to the server as the ti
                // parameter; without one the task stops before connecting.
                log.debug("[doInBackground] " + "time_id: " + timeId);

                if (timeId == null || timeId.isEmpty()) {
                    log.debug(new StringBuilder().append("[doInBackground] ").append("time_id null or empty").toString());
                    return null;
                }

                URL url = new URL(urlStr);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Connect and read waits are each capped at 60 seconds; a timeout throws, is
                // caught below and yields null, so no reply is processed.
                conn.setReadTimeout(60 * 1000);
                conn.setConnectTimeout(60 * 1000);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                HashMap<String, String> keyMap = new HashMap<String, String>();
                keyMap.put("encrypt.iv", activity.getString(R.string.aes_crypt_iv));
                keyMap.put("encrypt.key", activity.getString(R.string.aes_crypt_key));

                HashMap<String, String> mapParams = new HashMap<String, String>();

                mapParams.put(TIME_ID_REQ_NAME, timeId);

                // Example: mTime 57 is sent as the hex AES ciphertext of time_number_57, the same
                // prefixed form updateUiFromRemote expects in replies; mTime is read here when the
                // task runs, not when it was created.
                if (uploadTimeAction) {
                    // The time to upload.
                    String timeStrLclEnc = TIME_NUMBER_PREFIX + mTime;

                    log.debug(new StringBuilder().append("[doInBackground] ").append("mTime: ").append(mTime).toString());

                    timeStrLclEnc = encryptAES(timeStrLclEnc, keyMap, false);

                    mapParams.put(TIME_REQ_NAME, timeStrLclEnc);
                }

                if (postAction != null && !postAction.isEmpty()) {
                    mapParams.put(POST_ACTION_REQ_NAME, postAction);
                }

                // Purchased time goes in the same t parameter, with the encrypted order id added
                // as o.
                if (saveTimePurchasedAction) {
                    // The time to upload.
                    String timePruchasedStrLclEnc = TIME_NUMBER_PREFIX + mTimePurchased;

                    log.debug(new StringBuilder().append("[doInBackground] ").append("mTimePurchased: ").append(mTimePurchased).toString());

                    timePruchasedStrLclEnc = encryptAES(timePruchasedStrLclEnc, keyMap, false);

                    mapParams.put(TIME_REQ_NAME, timePruchasedStrLclEnc);

                    // Uploading order id.
                    if (mOrderId == null || mOrderId.isEmpty()) {
                        mOrderId = "testtesttest";
                    }

                    log.debug(new StringBuilder().append("[doInBackground] ").append("mOrderId: ").append(mOrderId).toString());

                    String orderIdStrLclEnc = encryptAES(String.valueOf(mOrderId), keyMap, false);

                    mapParams.put(POST_ORDER_ID_REQ_NAME, orderIdStrLclEnc);
                }

                // The body is the form string from getPostDataString; it is written and the stream
                // closed before the response code is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(mapParams));

                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // The response code is only logged; for error codes getInputStream throws, and the
                // catch turns that into a null result.
                int response = conn.getResponseCode();
                log.debug(new StringBuilder().append("[doInBackground] ").append("The response is: ").append(response).toString());

                is = conn.getInputStream();

                // Convert the InputStream into a string
                if (is != null) {
                    // The body is rebuilt line by line with a newline after each line before it is
                    // decrypted.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    rd.close();
                    result = sb.toString();
                }

                // The whole reply is one hex ciphertext; a failed decryption gives null, which
                // onPostExecute ignores.
                if (result != null && !result.isEmpty()) {
                    // Decrypting from base 2.
                    result = decryptAES(result, keyMap, false);

                    log.debug("[doInBackground] " + "Decrypted String:\n" + result);

                    // buying is cleared here, on the background thread, once the full balance
                    // after a purchase has reached the server and its reply decrypted.
                    if (action.equals(SAVE_TIME_POST_PURCHASE_ACTION)) {
                        // Reset flag.
                        buying = false;
                    }
                }

            } catch (Exception e) {
                log.error("[doInBackground] " + "Unable to get page url...", e);
                // Any failure from connecting to reading gives null, so the chain of follow-up
                // requests stops here.
                result = null;
            } finally {
                log.debug("[doInBackground] " + "END with result: " + result);

                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        log.warn("[doInBackground] " + "Error closing InputStream", e);
                    }
                }
            }

            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so updateUiFromRemote may touch views; null or empty results
            // from any failure above are dropped.
            log.debug(new StringBuilder().append("[onPostExecute] ").append("INIT").append(" with: ").append(result).toString());
            try {

                if (result != null && !result.isEmpty()) {

                    try {
                        updateUiFromRemote(result);

                    } catch (Exception e) {
                        log.error("[onPostExecute] ", e);
                    }
                }
            } finally {
                log.debug(new StringBuilder().append("[onPostExecute] ").append("END").toString());
            }
        }

        /**
         * Joins entries as key=value pairs separated by &, in HashMap iteration order, with values
         * written as they are; e.g. ti=a and t=b give ti=a&t=b or t=b&ti=a.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(entry.getKey());
                result.append("=");
                result.append(entry.getValue());
            }

            return result.toString();
        }
    }
}
