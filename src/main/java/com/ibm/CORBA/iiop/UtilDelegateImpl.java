package com.ibm.CORBA.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The javax.rmi.CORBA.Util delegate of this ORB.
 */
public class UtilDelegateImpl {
    /**
     * Tells whether a parameter of a collocated call may be passed by reference instead of copied.
     */
    public static boolean doPassByReference(Object value, org.omg.CORBA.ORB orb) {
        throw new NO_IMPLEMENT("gap: UtilDelegateImpl.doPassByReference");
    }
}
