/* Stand-in for the Xiaomi game SDK's screen orientations. */
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal,
    vertical
}
