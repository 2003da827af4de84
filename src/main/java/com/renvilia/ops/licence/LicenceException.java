/*
 * Checked exception for licence failures, built from a message or a wrapped cause.
 */
package com.renvilia.ops.licence;

public class LicenceException extends Exception {
    public LicenceException(String message) {
        super(message);
    }

    public LicenceException(Exception cause) {
        super(cause);
    }
}
