/*
 * Mutable holder that the channel fills after a paid order. The runner turns its three fields into
 * the object it sends to the page's onPaySuccess, and any field left unset stays null.
 */
package com.evletix.mzsdk;

public class PayResult {
    private String extension;
    private String productID;
    private String productName;

    public String getProductID() {
        return this.productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getExtension() {
        return this.extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
