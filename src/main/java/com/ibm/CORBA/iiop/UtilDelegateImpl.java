package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The javax.rmi.CORBA.Util delegate of this ORB (system property javax.rmi.CORBA.UtilClass): anys
 * for fields typed Object, Serializable or Externalizable, remote and abstract-interface objects,
 * the value handler; and its javax.rmi.PortableRemoteObject delegate (system property
 * javax.rmi.CORBA.PortableRemoteObjectClass). Only the client side is supported.
 */
public class UtilDelegateImpl implements UtilDelegate, PortableRemoteObjectDelegate {
    /**
     * Tells whether a parameter of a collocated call may be passed by reference instead of copied.
     */
    public static boolean doPassByReference(Object value, org.omg.CORBA.ORB orb) {
        throw new NO_IMPLEMENT("gap: UtilDelegateImpl.doPassByReference");
    }

    /** An any with a value (a null as ValueBase), a WStringValue for a String or an object reference. */
    public void writeAny(OutputStream out, Object obj) {
        if (obj instanceof org.omg.CORBA.Object) {
            writeTypeCode(out, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
            out.write_Object((org.omg.CORBA.Object) obj);
            return;
        }
        if (obj instanceof String) {
            writeTypeCode(out, TCKind._tk_value_box, "IDL:omg.org/CORBA/WStringValue:1.0", "WStringValue");
        } else if (obj == null) {
            writeTypeCode(out, TCKind._tk_value, "IDL:omg.org/CORBA/ValueBase:1.0", "ValueBase");
        } else {
            String name = obj.getClass().getName();
            writeTypeCode(out, TCKind._tk_value, RepositoryId.createForAnyType(obj.getClass()),
                name.substring(name.lastIndexOf('.') + 1));
        }
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) obj);
    }

    // The TypeCode of an objref, a value without members or the WStringValue box
    private static void writeTypeCode(OutputStream out, int kind, String id, String name) {
        CDRWriter encap = new CDRWriter(out.orb());
        encap.write_boolean(false);
        encap.write_string(id);
        encap.write_string(name);
        if (kind == TCKind._tk_value) {
            encap.write_short(VM_NONE.value);
            encap.write_long(TCKind._tk_null);
            encap.write_ulong(0);
        } else if (kind == TCKind._tk_value_box) {
            encap.write_long(TCKind._tk_wstring);
            encap.write_ulong(0);
        }
        byte[] bytes = encap.toByteArray();
        out.write_long(kind);
        out.write_ulong(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);
    }

    public Object readAny(InputStream in) {
        return ((CDRReader) in).readAnyOpt();
    }

    /** An object reference: a CORBA object, or the stub of an exported remote object. */
    public void writeRemoteObject(OutputStream out, Object obj) {
        if (obj != null && !(obj instanceof org.omg.CORBA.Object)) {
            try {
                obj = PortableRemoteObject.toStub((Remote) obj);
            } catch (NoSuchObjectException e) {
                MARSHAL m = new MARSHAL("Object not exported: " + e, 0, CompletionStatus.COMPLETED_NO);
                m.initCause(e);
                throw m;
            }
        }
        out.write_Object((org.omg.CORBA.Object) obj);
    }

    /** An abstract interface: true and a reference for remote objects, else false and a value. */
    public void writeAbstractObject(OutputStream out, Object obj) {
        if (obj instanceof org.omg.CORBA.Object || obj instanceof Remote) {
            out.write_boolean(true);
            writeRemoteObject(out, obj);
        } else {
            out.write_boolean(false);
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) obj);
        }
    }

    public ValueHandler createValueHandler() {
        return new ValueHandlerImpl();
    }

    public String getCodebase(Class clz) {
        return java.rmi.server.RMIClassLoader.getClassAnnotation(clz);
    }

    public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
        throw new NO_IMPLEMENT("gap: UtilDelegateImpl.copyObject");
    }

    public Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb) throws RemoteException {
        throw new NO_IMPLEMENT("gap: UtilDelegateImpl.copyObjects");
    }

    public RemoteException mapSystemException(SystemException ex) {
        throw new NO_IMPLEMENT();
    }

    public RemoteException wrapException(Throwable obj) {
        throw new NO_IMPLEMENT();
    }

    public void registerTarget(Tie tie, Remote target) {
        throw new NO_IMPLEMENT();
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

    public Tie getTie(Remote target) {
        throw new NO_IMPLEMENT();
    }

    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT();
    }

    public boolean isLocal(Stub stub) throws RemoteException {
        throw new NO_IMPLEMENT();
    }
}
