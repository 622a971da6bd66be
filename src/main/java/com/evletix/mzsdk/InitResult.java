/*
 * Holds whether SDK start-up succeeded; the runner passes it to the page.
 */
package com.evletix.mzsdk;

public class InitResult {
    private final boolean success;

    public InitResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
