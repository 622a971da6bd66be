/*
 * Failures carry a numeric code and a message, and successes carry a result object or a token
 * string.
 */
package com.evletix.mzsdk;

/** Receives each MZSDK result; the game runner hands it on to the game page. */
public interface MZSDKListener {
    void onInitSuccess(InitResult result);

    void onLoginSuccess(String token);

    void onLoginFail(int code, String msg);

    void onPaySuccess(PayResult result);

    void onPayFail(int code, String msg);
}
