/*
 * Plain mutable record describing one purchasable product, filled field by field from catalogue
 * JSON.
 */
package com.privirix.sdk.addition.purchase;

public class PurchaseItem {
    public String country;
    public String channel;
    public String sku;
    public String name;
    public String desc;
    public String currency;
    public String price;
    public int    type;
    public int    amount;
}
