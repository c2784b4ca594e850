package com.ibm.CORBA.iiop;

/**
 * The delegate behind a stub of this ORB.
 */
public abstract class Delegate extends org.omg.CORBA_2_3.portable.Delegate {
    /** The local servant behind a collocated object, or null when the object is remote. */
    public abstract Object getCorbaServant();
}
