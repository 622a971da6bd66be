/*
 * Wraps the page's order JSON and reads each field on demand through opt getters. A missing or
 * mistyped field therefore yields 0 or an empty string, never an exception.
 */
package com.evletix.mzsdk;

import org.json.JSONObject;

/** The game page's order; price is in fen. */
public class PayParams {
    private final JSONObject order;

    public PayParams(JSONObject order) {
        this.order = order;
    }

    /**
     * optInt also converts numeric strings, so {"price":"1990"} gives 1990 and {"price":"abc"}
     * gives 0.
     */
    public int getPrice() {
        return this.order.optInt("price");
    }

    /**
     * optString gives "" when the key is absent and turns a number into its text, so {"orderID":7}
     * reads as "7".
     */
    public String getOrderID() {
        return this.order.optString("orderID");
    }

    public int getBuyNum() {
        return this.order.optInt("buyNum");
    }

    public String getVip() {
        return this.order.optString("vip");
    }

    public int getRoleLevel() {
        return this.order.optInt("roleLevel");
    }

    public String getProductDesc() {
        return this.order.optString("productDesc");
    }

    public String getRoleName() {
        return this.order.optString("roleName");
    }

    public String getRoleId() {
        return this.order.optString("roleId");
    }

    public String getServerName() {
        return this.order.optString("serverName");
    }

    public String getProductId() {
        return this.order.optString("productId");
    }

    public String getProductName() {
        return this.order.optString("productName");
    }

    public String getExtension() {
        return this.order.optString("extension");
    }
}
