/*
 * RemoteException that keeps a caller-supplied message in its own field and returns it from
 * getMessage; ServerUtil wraps HTTP failures in it.
 */
package com.quatavan.database.auth;

import android.os.RemoteException;

public class RemoteExceptionCompat extends RemoteException {

    private static final long serialVersionUID = -3961722830098757671L;
    private String message;

    /**
     * Constructor for the RemoteExceptionCompat
     *
     * @param errorMessage
     */
    public RemoteExceptionCompat(String errorMessage) {
        this.message = errorMessage;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
