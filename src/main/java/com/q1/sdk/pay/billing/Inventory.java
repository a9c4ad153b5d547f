/*
 * Holds the store's list of unconsumed purchases, copied in and copied out.
 */
package com.q1.sdk.pay.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store holds for this user (bought and not yet consumed).
 */
public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        // Copies the list, so later changes to the caller's list do not reach the inventory.
        this.purchases = new ArrayList<>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a fresh copy, so callers cannot change the stored list.
        return new ArrayList<>(purchases);
    }
}
