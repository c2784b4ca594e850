package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.ObjectCopier;
import com.ibm.rmi.iiop.ObjectCopierFactory;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.UnknownException;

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
        return orb instanceof ORB && ((ORB) orb).isPassByReference();
    }

    /** An any with a value (a null as ValueBase), a WStringValue for a String or an object reference. */
    public void writeAny(OutputStream out, Object obj) {
        if (obj instanceof org.omg.CORBA.Object) {
            out.write_TypeCode(new TypeCodeImpl(TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object"));
            out.write_Object((org.omg.CORBA.Object) obj);
            return;
        }
        if (obj == null) {
            out.write_TypeCode(new TypeCodeImpl(TCKind._tk_value, "IDL:omg.org/CORBA/ValueBase:1.0", "ValueBase",
                new StructMember[0]));
        } else {
            out.write_TypeCode(FVDCodeBaseImpl.typeCode(obj.getClass()));
        }
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(serializable(obj));
    }

    // A value to write; one that is not serializable fails as in a field of a concrete type
    private static Serializable serializable(Object obj) {
        if (obj != null && !(obj instanceof Serializable))
            throw ValueHandlerImpl.marshal(new NotSerializableException(obj.getClass().getName()));
        return (Serializable) obj;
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
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(serializable(obj));
        }
    }

    public ValueHandler createValueHandler() {
        return new ValueHandlerImpl();
    }

    public String getCodebase(Class clz) {
        return java.rmi.server.RMIClassLoader.getClassAnnotation(clz);
    }

    /** A copy in memory with this ORB, else through the other ORB's streams; pass by reference if set. */
    public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
        if (doPassByReference(obj, orb))
            return obj;
        try {
            ObjectCopier copier = ObjectCopierFactory.create(orb, null, obj, null);
            if (!copier.isDeepCopyAllowed())
                ((org.omg.CORBA_2_3.portable.OutputStream) copier.getOutputStream()).write_value((Serializable) obj);
            return copier.getCopy();
        } catch (Exception e) {
            throw copyFailed(e);
        }
    }

    /**
     * Copies the arguments of a local call, keeping shared objects shared. Writes to the copier's
     * stream what its doWork reads: the deep copier copies Serializable values in memory and reads
     * only holders (Streamables with a non-null public value); the stream copier reads the values
     * and holders in index order, then the Strings. Null, SystemException, Remote and CORBA objects
     * and arguments passed by reference come back as they are.
     */
    public Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb) throws RemoteException {
        try {
            ObjectCopier copier = ObjectCopierFactory.create(orb, null, obj.clone(), null, null);
            boolean deep = copier.isDeepCopyAllowed();
            org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) copier.getOutputStream();
            for (int i = 0; i < obj.length; i++) {
                Object arg = obj[i];
                if (arg == null || arg instanceof SystemException || arg instanceof Remote || arg instanceof String
                        || arg instanceof org.omg.CORBA.Object || doPassByReference(arg, orb))
                    continue;
                if (arg instanceof Serializable) {
                    if (!deep)
                        out.write_value((Serializable) arg);
                } else if (arg instanceof Streamable && arg.getClass().getField("value").get(arg) != null) {
                    ((Streamable) arg)._write(out);
                }
            }
            for (int i = 0; !deep && i < obj.length; i++)
                if (obj[i] instanceof String)
                    out.write_value((String) obj[i]);
            return (Object[]) copier.getCopy();
        } catch (Exception e) {
            throw copyFailed(e);
        }
    }

    private RemoteException copyFailed(Exception e) {
        if (e instanceof SystemException)
            return mapSystemException((SystemException) e);
        if (e instanceof RemoteException)
            return (RemoteException) e;
        return new MarshalException("copy failed: " + e, e);
    }

    /** The RMI exception of the Java-to-IDL mapping for a system exception, with it as detail. */
    public RemoteException mapSystemException(SystemException ex) {
        if (ex instanceof UnknownException)
            return wrapException(((UnknownException) ex).originalEx);
        String name = ex.getClass().getName();
        String status = ex.completed.value() == CompletionStatus._COMPLETED_YES ? "Yes"
            : ex.completed.value() == CompletionStatus._COMPLETED_NO ? "No" : "Maybe";
        String message = "CORBA " + name.substring(name.lastIndexOf('.') + 1) + " " + ex.minor + " " + status;
        RemoteException mapped;
        if (ex instanceof COMM_FAILURE || ex instanceof MARSHAL)
            mapped = new MarshalException(message);
        else if (ex instanceof INV_OBJREF || ex instanceof OBJECT_NOT_EXIST)
            mapped = new NoSuchObjectException(message);
        else if (ex instanceof NO_PERMISSION)
            mapped = new AccessException(message);
        else
            mapped = new RemoteException(message);
        mapped.detail = ex;
        return mapped;
    }

    /**
     * The exception the client sees for one thrown by an implementation: a RuntimeException is
     * rethrown, an Error becomes a ServerError, a RemoteException a ServerException, others an
     * UnexpectedException.
     */
    public RemoteException wrapException(Throwable obj) {
        if (obj instanceof SystemException)
            return mapSystemException((SystemException) obj);
        if (obj instanceof Error)
            return new ServerError("Error occurred in server thread", (Error) obj);
        if (obj instanceof RemoteException)
            return new ServerException("RemoteException occurred in server thread", (Exception) obj);
        if (obj instanceof RuntimeException)
            throw (RuntimeException) obj;
        return new UnexpectedException(String.valueOf(obj), (Exception) obj);
    }

    public void registerTarget(Tie tie, Remote target) {
        throw new NO_IMPLEMENT("not supported by this ORB");
    }

    /**
     * The object itself when it already is a narrowTo, else a stub of narrowTo sharing the
     * object's delegate if the object is one (is_a); ClassCastException otherwise.
     */
    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
        if (narrowFrom == null || narrowTo.isInstance(narrowFrom))
            return narrowFrom;
        if (narrowFrom instanceof ObjectImpl) {
            ObjectImpl stub = (ObjectImpl) Utility.loadStub((ObjectImpl) narrowFrom, null, narrowTo, null, false);
            if (narrowTo.isInstance(stub) && ((ObjectImpl) narrowFrom)._is_a(stub._ids()[0]))
                return stub;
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
        throw new NO_IMPLEMENT("not supported by this ORB");
    }

    /** Through the loader, the latest user-defined loader, then the codebase. */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        return Utility.loadClassForClass(className, remoteCodebase, loader, null, null);
    }

    public boolean isLocal(Stub stub) throws RemoteException {
        try {
            return stub._is_local();
        } catch (SystemException e) {
            throw mapSystemException(e);
        }
    }
}
