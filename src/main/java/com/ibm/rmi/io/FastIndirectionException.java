package com.ibm.rmi.io;

import org.omg.CORBA.portable.IndirectionException;

/**
 * An indirection to a value whose reading has not finished yet, at the given stream offset.
 */
public class FastIndirectionException extends IndirectionException {
    private static final long serialVersionUID = 1L;

    public FastIndirectionException(int offset) {
        super(offset);
    }
}
