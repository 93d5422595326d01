/*
 * Checked exception wrapping keystore, cipher and permission failures. It logs the cause's message
 * when created.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

public class TouchIDAuthException extends Exception {

    public TouchIDAuthException(Exception e){
        super(e);
        IxnozoSDKLogger.error(this, e.getMessage());
    }
}
