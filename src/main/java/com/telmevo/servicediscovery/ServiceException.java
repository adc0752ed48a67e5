/*
 * Checked exception carrying a numeric status code with its message; ServiceConfigLoader throws it
 * when a response has a nonzero status.
 */
package com.telmevo.servicediscovery;

public final class ServiceException extends Exception {
    private static final long serialVersionUID = -853081694834758192L;

    private int code;

    public final int getCode() {
        return code;
    }

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }
}
