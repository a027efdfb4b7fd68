/*
 * Immutable record of one purchase, made only inside its package and read through getSku and
 * getOrderId; Inventory files it under its sku.
 */
package com.brilenia.murlan.util.bill.util;

/**
 * A product bought by the user: its sku and the order id the billing service gave it.
 */
public class Purchase {

    private final String mSku;
    private final String mOrderId;

    Purchase(String sku, String orderId) {
        mSku = sku;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String toString() {
        return "Purchase: sku " + mSku + ", order " + mOrderId;
    }
}
