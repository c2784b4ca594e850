package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;

/**
 * An interoperable object reference as this ORB reads it from a stream.
 */
public class IOR extends com.ibm.CORBA.iiop.IOR {
    private final ORB orb;

    public IOR(ORB orb) {
        this.orb = orb;
    }

    /** Reads the type id and the profiles of the reference from the stream. */
    public void read(InputStream in) {
        throw new NO_IMPLEMENT("gap: IOR.read");
    }

    public String stringify() {
        throw new NO_IMPLEMENT("gap: IOR.stringify");
    }

    public boolean is_nil() {
        throw new NO_IMPLEMENT("gap: IOR.is_nil");
    }

    public Profile getProfile() {
        throw new NO_IMPLEMENT("gap: IOR.getProfile");
    }

    public String getCodebase() {
        throw new NO_IMPLEMENT("gap: IOR.getCodebase");
    }

    public String getTypeId() {
        throw new NO_IMPLEMENT("gap: IOR.getTypeId");
    }
}
