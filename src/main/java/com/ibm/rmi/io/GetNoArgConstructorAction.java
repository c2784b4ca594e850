/*
 * Its run returns the declared no-arg constructor of decl, whatever its access, with access checks
 * switched off so that a private one can be invoked.
 */
package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

/**
 * Finds the no-arg constructor of a class and makes it accessible.
 */
public class GetNoArgConstructorAction implements PrivilegedExceptionAction {
    private final Class decl;

    public GetNoArgConstructorAction(Class decl) {
        this.decl = decl;
    }

    public Object run() throws Exception {
        try {
            Constructor constructor = decl.getDeclaredConstructor(new Class[0]);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException e) {
            // A class without one becomes an InvalidClassException that keeps the lookup failure
            // as its cause.
            InvalidClassException ice = new InvalidClassException(decl.getName(),
                "no no-arg constructor");
            ice.initCause(e);
            throw ice;
        }
    }
}
