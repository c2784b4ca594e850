package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.Delegate;

/**
 * Hands out the client delegates for object references.
 */
public class SubcontractRegistry {
    public Delegate getClientSubcontract(IOR ior) {
        throw new NO_IMPLEMENT("gap: SubcontractRegistry.getClientSubcontract");
    }
}
