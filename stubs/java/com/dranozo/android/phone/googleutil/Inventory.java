/*
 * Part of the plain billing stand-in (see IabHelper): the products and purchases known to billing.
 * Billing is unavailable here, so it knows none.
 */
package com.dranozo.android.phone.googleutil;

public class Inventory {
    /**
     * Null: no product details are known.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
