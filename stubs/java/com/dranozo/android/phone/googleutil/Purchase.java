/*
 * Part of the plain billing stand-in (see IabHelper): a completed purchase. Never created, since no
 * purchase succeeds here.
 */
package com.dranozo.android.phone.googleutil;

public class Purchase {
    private String sku = "";
    private String orderId = "";
    private String developerPayload = "";
    private String token = "";
    private int purchaseState;
    private long purchaseTime;

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
