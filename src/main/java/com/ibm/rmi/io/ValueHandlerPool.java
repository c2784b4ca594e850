package com.ibm.rmi.io;

/**
 * Hands out value handlers. A handler is cheap to make, so each request gets a new one.
 */
public class ValueHandlerPool {
    public static ValueHandlerImpl getValueHandler() {
        return new ValueHandlerImpl();
    }

    public static void returnValueHandler(ValueHandlerImpl valueHandler) {
        // nothing is pooled
    }
}
