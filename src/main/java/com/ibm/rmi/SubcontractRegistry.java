package com.ibm.rmi;

import com.ibm.rmi.iiop.ClientDelegate;

import org.omg.CORBA.portable.Delegate;

/**
 * Hands out the client delegates for object references.
 */
public class SubcontractRegistry {
    private final ORB orb;

    public SubcontractRegistry(ORB orb) {
        this.orb = orb;
    }

    public Delegate getClientSubcontract(IOR ior) {
        return new ClientDelegate(orb, ior, null);
    }
}
