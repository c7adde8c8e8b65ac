/*
 * Part of the plain billing stand-in (see IabHelper): a product's details. Never created, since
 * the stand-in's inventory is empty.
 */
package com.dranozo.android.phone.googleutil;

public class SkuDetails {
    private String price = "";

    public String getPrice() {
        return price;
    }
}
