package com.ibm.CORBA.iiop;

import com.ibm.rmi.util.Utility;

import java.rmi.Remote;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The javax.rmi.CORBA.Util delegate of this ORB, and its javax.rmi.PortableRemoteObject delegate
 * (system property javax.rmi.CORBA.PortableRemoteObjectClass). Only the client side is supported.
 */
public class UtilDelegateImpl implements PortableRemoteObjectDelegate {
    /**
     * Tells whether a parameter of a collocated call may be passed by reference instead of copied.
     */
    public static boolean doPassByReference(Object value, org.omg.CORBA.ORB orb) {
        throw new NO_IMPLEMENT("gap: UtilDelegateImpl.doPassByReference");
    }

    /**
     * The object itself when it already is a narrowTo, else a stub of narrowTo sharing the
     * object's delegate if the object is one (is_a); ClassCastException otherwise.
     */
    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
        if (narrowFrom == null || narrowTo.isInstance(narrowFrom))
            return narrowFrom;
        if (narrowFrom instanceof ObjectImpl) {
            ObjectImpl from = (ObjectImpl) narrowFrom;
            try {
                Class cls = Utility.loadStubClass(Utility.repIdOf(narrowTo), null, narrowTo, null);
                ObjectImpl stub = (ObjectImpl) cls.newInstance();
                if (narrowTo.isInstance(stub) && from._is_a(stub._ids()[0])) {
                    stub._set_delegate(from._get_delegate());
                    return stub;
                }
            } catch (Exception e) {
                ClassCastException cce = new ClassCastException("no stub of " + narrowTo.getName());
                cce.initCause(e);
                throw cce;
            }
        }
        throw new ClassCastException(narrowFrom.getClass().getName() + " is not a " + narrowTo.getName());
    }

    public void exportObject(Remote obj) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }

    public Remote toStub(Remote obj) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }

    public void unexportObject(Remote obj) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }

    public void connect(Remote target, Remote source) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }
}
