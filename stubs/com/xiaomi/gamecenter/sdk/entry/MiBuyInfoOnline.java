/* Stand-in for the Xiaomi game SDK's online order. */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {
    private int miBi;

    /** The stand-in bills nothing, so it keeps only the amount. */
    public void setCpOrderId(String cpOrderId) {
    }

    public void setCpUserInfo(String cpUserInfo) {
    }

    public void setMiBi(int miBi) {
        this.miBi = miBi;
    }
}
