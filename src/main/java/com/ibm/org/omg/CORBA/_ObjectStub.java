package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The generic stub for an IDL object whose own stub class is not available.
 */
public class _ObjectStub extends ObjectImpl {
    private static final String[] ids = { "IDL:omg.org/CORBA/Object:1.0" };

    public String[] _ids() {
        return ids.clone();
    }
}
