package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public abstract class IOR {
    /** The codebase URL carried by the reference, or null. */
    public abstract String getCodebase();
}
