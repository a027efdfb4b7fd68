package com.google.android.gms.ads.reward;

/**
 * Stand-in for the reward that a watched video gives: an amount of a type.
 */
public final class RewardItem {

    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
