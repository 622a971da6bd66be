/*
 * Loads every key in the constructor, which closes the stream even when loading fails.
 */
package com.evletix.mzsdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** MZSDK's settings, read from a properties file. */
public class SDKParams {
    private final Properties properties = new Properties();

    public SDKParams(InputStream in) throws IOException {
        try {
            this.properties.load(in);
        } finally {
            in.close();
        }
    }

    public String getString(String key) {
        return this.properties.getProperty(key);
    }

    public int getInt(String key) {
        // The value is trimmed first, so " 10001 " gives 10001; an absent key throws
        // NullPointerException.
        return Integer.parseInt(getString(key).trim());
    }
}
