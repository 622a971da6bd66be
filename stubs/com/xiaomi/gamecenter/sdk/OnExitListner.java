/* Stand-in for the Xiaomi game SDK's exit callback; the spelling is the SDK's. */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
