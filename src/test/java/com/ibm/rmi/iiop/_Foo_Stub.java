/*
 * Stub for the remote interface Foo. echo either sends its argument as a value in a remote request
 * and reads the reply as a value, or, when Util.isLocal reports the target as local, calls the
 * servant directly between preinvoke and postinvoke, working on copies of the argument and the
 * result. FooTie is a Tie whose _invoke returns null, so it can be connected to an ORB but answers
 * no request.
 */
package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.rmi.Remote;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ServantObject;

/** The stub of the test RMI interface Foo, its call as rmic writes it; SubFoo extends Foo and has no stub. */
public class _Foo_Stub extends Stub implements Foo {
    public String[] _ids() {
        return new String[] {"RMI:com.ibm.rmi.iiop.Foo:0000000000000000"};
    }

    public Serializable echo(Serializable arg) throws Exception {
        // On the remote path any CORBA SystemException is mapped into the Java exception that Util
        // chooses.
        if (!Util.isLocal(this)) {
            try {
                // The true flag asks for a response; the argument is sent as a value declared as
                // Serializable, and the reply is read with the same declared type.
                org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) _request("echo", true);
                out.write_value(arg, Serializable.class);
                return ((org.omg.CORBA_2_3.portable.InputStream) _invoke(out)).read_value(Serializable.class);
            } catch (SystemException e) {
                throw Util.mapSystemException(e);
            }
        }
        ServantObject so = _servant_preinvoke("echo", Foo.class);
        try {
            // Copying in both directions keeps the local call by value: the servant works on a
            // copy of the argument, and the caller gets a copy of the result.
            Serializable copy = (Serializable) Util.copyObjects(new Object[] {arg}, _orb())[0];
            return (Serializable) Util.copyObject(((Foo) so.servant).echo(copy), _orb());
        } finally {
            // postinvoke runs even when the servant throws, which balances the preinvoke above.
            _servant_postinvoke(so);
        }
    }
}

interface Foo extends Remote {
    Serializable echo(Serializable arg) throws Exception;
}

interface SubFoo extends Foo {
}

/** A tie as rmic writes one, less its server side. */
class FooTie extends ObjectImpl implements Tie {
    private Remote target;

    public String[] _ids() {
        return new String[] {ObjectRefTest.FOO};
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
        return null;
    }

    public org.omg.CORBA.Object thisObject() {
        return this;
    }

    public void deactivate() {
    }

    public ORB orb() {
        return _orb();
    }

    /**
     * Setting the ORB connects this tie to it.
     */
    public void orb(ORB orb) {
        orb.connect(this);
    }

    public void setTarget(Remote target) {
        this.target = target;
    }

    public Remote getTarget() {
        return target;
    }
}
