package com.ibm.CORBA.iiop;

/**
 * The ORB's CDR input stream type. mark() returns a position token that reset(int) goes back to.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    public abstract int mark();

    public abstract void reset(int position);
}
