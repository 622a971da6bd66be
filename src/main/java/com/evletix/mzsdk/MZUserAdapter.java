/*
 * Method names are passed as plain strings, "login" or "exit", as MZSDK checks them.
 */
package com.evletix.mzsdk;

/** The channel plug-in's user side: MZSDK calls login and exit where isSupportMethod allows them. */
public abstract class MZUserAdapter {
    public abstract boolean isSupportMethod(String method);

    public abstract void login();

    public abstract void exit();
}
