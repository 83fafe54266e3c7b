/*
 * Checked exception thrown when a one-time key header matches no stored trusted key.
 */
package com.zoho.grpc.authentication;

class InvalidKeyException extends Exception {

    private static final long serialVersionUID = -8073372814841530354L;

    public InvalidKeyException(String message) {
        super(message);
    }
}
