/*
 * Collects, by sku, the product details and the owned purchases of a billing query; code in its
 * package fills it through the add methods, and callers read it by sku, getting null where nothing
 * was added.
 */
package com.brilenia.murlan.util.bill.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of an inventory query: the details of the products asked for and the purchases the
 * user owns, each by sku.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * A second entry for the same sku replaces the first.
     */
    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
