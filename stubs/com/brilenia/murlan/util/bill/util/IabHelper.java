package com.brilenia.murlan.util.bill.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brilenia.murlan.log.LocalLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play billing service (in-app products), written from ActivityInappBillUtil's
 * calls. Setup succeeds; an inventory query answers the products asked for, each with a title and
 * a price, and the purchases owned; a purchase is not paid (a failure result) unless a test's own
 * call has set the stand-in to pay with {@link #setPaysForTest(boolean)}. A paid purchase is owned,
 * in this process, until it is consumed or the test sets the stand-in back to unpaid. Every answer reaches its listener later, on the main
 * thread, as the service's answers do.
 */
public class IabHelper {

    private static final LocalLog log = new LocalLog(IabHelper.class);

    /** The response of a purchase the user did not pay. */
    static final int RESPONSE_USER_CANCELED = 1;
    /** The response of a consumption of a product not owned. */
    static final int RESPONSE_ITEM_NOT_OWNED = 8;

    /** Whether a purchase is paid: set only by tests. */
    private static boolean paysForTest = false;
    /** The purchases owned (not consumed yet), by sku. */
    private static final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();
    private static int orderCount = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    private boolean disposed = false;

    /**
     * The context and key are ignored, so no billing service is bound and no purchase signature is
     * checked, unlike the Play billing helper, which verifies each purchase against this key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Sets whether the purchases are paid. Only tests call it: the app's purchases stay unpaid.
     * Setting it back to false also drops the purchases owned, so none outlives its test.
     */
    public static void setPaysForTest(boolean pays) {
        paysForTest = pays;
        if (!pays) {
            synchronized (ownedPurchases) {
                ownedPurchases.clear();
            }
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        debug("startSetup");
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    /**
     * Runs with no setup or busy check, whereas the billing helper throws IllegalStateException
     * when setup has not finished or another async operation is in progress.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        debug("queryInventoryAsync " + moreSkus);
        final Inventory inventory = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inventory.addSkuDetails(new SkuDetails(sku, titleOf(sku), priceOf(sku)));
            }
        }
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases.values()) {
                inventory.addPurchase(purchase);
            }
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        debug("launchPurchaseFlow " + sku + " paid: " + paysForTest);
        final IabResult result;
        final Purchase purchase;
        if (paysForTest) {
            synchronized (ownedPurchases) {
                purchase = new Purchase(sku, "standin-order-" + (++orderCount));
                ownedPurchases.put(sku, purchase);
            }
            result = new IabResult(IabResult.OK, "Success");
        } else {
            purchase = null;
            result = new IabResult(RESPONSE_USER_CANCELED, "Purchase of " + sku + " not paid.");
        }
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * The stand-in starts no purchase screen, so no activity result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, whereas the billing helper returns true for the request code of its
        // own purchase flow and reports the purchase from that activity result.
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        debug("consumeAsync " + purchase);
        final IabResult result;
        synchronized (ownedPurchases) {
            if (ownedPurchases.remove(purchase.getSku()) != null) {
                result = new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
            }
        }
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * After dispose no answer reaches a listener.
     */
    public void dispose() {
        debug("dispose");
        // Later calls still run and only their answers are dropped, whereas the billing helper
        // throws on any use after dispose.
        disposed = true;
    }

    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        });
    }

    /** The title of a product: its sku's last part, "com.x.time_low" -> "Time low". */
    private static String titleOf(String sku) {
        String name = sku.substring(sku.lastIndexOf('.') + 1).replace('_', ' ');
        return name.isEmpty() ? sku : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The price of a product by its size. */
    private static String priceOf(String sku) {
        if (sku.endsWith("_low")) return "$0.99";
        if (sku.endsWith("_medium")) return "$1.99";
        if (sku.endsWith("_high")) return "$4.99";
        if (sku.endsWith("_super")) return "$9.99";
        return "$2.99";
    }

    private void debug(String msg) {
        if (debugLogging) log.debug(msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
