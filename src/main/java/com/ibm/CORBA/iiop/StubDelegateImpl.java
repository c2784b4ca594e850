package com.ibm.CORBA.iiop;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;

/**
 * The javax.rmi.CORBA.Stub delegate of this ORB (system property javax.rmi.CORBA.StubClass):
 * stubs hash and compare by the object they refer to. Connecting and serializing stubs is not
 * supported.
 */
public class StubDelegateImpl implements StubDelegate {
    public int hashCode(Stub self) {
        return self._hash(Integer.MAX_VALUE);
    }

    public boolean equals(Stub self, Object obj) {
        return obj instanceof org.omg.CORBA.Object && self._is_equivalent((org.omg.CORBA.Object) obj);
    }

    /** Null, so that the stub shows as ObjectImpl shows it. */
    public String toString(Stub self) {
        return null;
    }

    public void connect(Stub self, ORB orb) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }

    public void readObject(Stub self, ObjectInputStream s) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }

    public void writeObject(Stub self, ObjectOutputStream s) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }
}
