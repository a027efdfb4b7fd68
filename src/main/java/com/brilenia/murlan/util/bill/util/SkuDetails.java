/*
 * Immutable record of a product's sku, title and price text, built only inside its package;
 * Inventory files it by getSku for callers to read.
 */
package com.brilenia.murlan.util.bill.util;

/**
 * The shop details of a product: its sku, the title and the price to show.
 */
public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    SkuDetails(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
