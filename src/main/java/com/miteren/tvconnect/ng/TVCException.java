/*
 * Checked exception for this package, whose four constructors pass message and cause to Exception
 * unchanged.
 */
package com.miteren.tvconnect.ng;

public class TVCException extends Exception {

    public TVCException() {
    }

    public TVCException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TVCException(String detailMessage) {
        super(detailMessage);
    }

    public TVCException(Throwable throwable) {
        super(throwable);
    }
    
}
