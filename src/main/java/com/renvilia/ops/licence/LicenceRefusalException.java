package com.renvilia.ops.licence;

/**
 * The key server refused the licence request.
 */
public class LicenceRefusalException extends LicenceException {
    public LicenceRefusalException(String message) {
        super(message);
    }
}
