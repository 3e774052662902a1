/*
 * Bundles account, role, server and order identifiers with an optional product, and flattens them
 * into a string map for request parameters.
 */
package com.privirix.sdk.addition.purchase;

import java.util.HashMap;
import java.util.Map;

public class PurchaseTransaction {
    public String account;
    public String role;
    public String server;
    public String order;
    public String preOrder;

    public PurchaseItem item;

    public PurchaseTransaction(String account,String role,String server,String order,PurchaseItem item) {
        this.account = account;
        this.role = role;
        this.server = server;
        this.order = order;
        this.item = item;

        // preOrder starts equal to order, so it keeps that value unless a successful pre-order
        // reply replaces it.
        preOrder = order;
    }

    /**
     * Always holds the four identity keys; the nine product keys appear only with a non-null item,
     * type and amount as decimal strings; preOrder is never included.
     */
    public Map<String,String> toMap() {
        Map<String,String>		map = new HashMap<String, String>();

        map.put("account",account);
        map.put("role",role);
        map.put("server",server);
        map.put("order",order);

        if (item != null) {
            map.put("country",item.country);
            map.put("channel",item.channel);
            map.put("sku",item.sku);
            map.put("name",item.name);
            map.put("desc",item.desc);
            map.put("currency",item.currency);
            map.put("price",item.price);
            map.put("type",String.valueOf(item.type));
            map.put("amount",String.valueOf(item.amount));
        }

        return map;
    }

}
