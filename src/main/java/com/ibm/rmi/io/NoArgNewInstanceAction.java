/*
 * Wraps one constructor as a privileged action, so a caller can run it to get a new instance.
 */
package com.ibm.rmi.io;

import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

/**
 * Makes a new instance with a no-arg constructor.
 */
public class NoArgNewInstanceAction implements PrivilegedExceptionAction {
    private final Constructor constructor;

    public NoArgNewInstanceAction(Constructor constructor) {
        this.constructor = constructor;
    }

    public Object run() throws Exception {
        // The empty argument array fits only a constructor with no parameters; anything the
        // constructor throws comes out wrapped in InvocationTargetException.
        return constructor.newInstance(new Object[0]);
    }
}
