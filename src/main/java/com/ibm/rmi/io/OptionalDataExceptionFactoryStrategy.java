/*
 * Builds OptionalDataException objects through a reflected boolean constructor that is looked up
 * once, cached, and shared through the single EXCEPTION_FACTORY instance.
 */
package com.ibm.rmi.io;

import java.io.OptionalDataException;
import java.lang.reflect.Constructor;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * Makes the OptionalDataException that marks the end of custom data. Its constructors are not
 * public, so they are reached through reflection.
 */
public class OptionalDataExceptionFactoryStrategy {
    public static final OptionalDataExceptionFactoryStrategy EXCEPTION_FACTORY =
        new OptionalDataExceptionFactoryStrategy();

    private Constructor constructor = null;

    /**
     * Synchronized so the lazy lookup and caching of the constructor run under one lock; eof goes
     * straight to the exception's boolean parameter.
     */
    public synchronized OptionalDataException createException(boolean eof) {
        try {
            if (constructor == null) {
                Constructor c = OptionalDataException.class.getDeclaredConstructor(new Class[] {Boolean.TYPE});
                c.setAccessible(true);
                // The field is set only after setAccessible succeeds, so a failed attempt leaves
                // it null and the next call tries again.
                constructor = c;
            }
            return (OptionalDataException) constructor.newInstance(new Object[] {Boolean.valueOf(eof)});
        } catch (Exception e) {
            INTERNAL ie = new INTERNAL("Cannot create OptionalDataException: " + e, 0, CompletionStatus.COMPLETED_MAYBE);
            ie.initCause(e);
            throw ie;
        }
    }
}
