package com.ibm.rmi.io;

import java.io.OptionalDataException;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Makes the OptionalDataException that marks the end of custom data. Its constructors are not
 * public, so they are reached through reflection.
 */
public class OptionalDataExceptionFactoryStrategy {
    public static final OptionalDataExceptionFactoryStrategy EXCEPTION_FACTORY =
        new OptionalDataExceptionFactoryStrategy();

    public OptionalDataException createException(boolean eof) {
        throw new NO_IMPLEMENT("gap: OptionalDataExceptionFactoryStrategy.createException");
    }
}
