package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRReader;

import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

public final class Utility {
    private static final String SYSEX_PREFIX = "IDL:omg.org/CORBA/";

    private Utility() {
    }

    /**
     * Reads a system exception reply body: the exception's repository id, its minor code and its
     * completion status. An id that names no OMG system exception gives UNKNOWN.
     */
    public static SystemException readSystemException(CDRReader in) {
        String id = in.read_string();
        int minor = in.read_long();
        CompletionStatus status = CompletionStatus.from_int(in.read_long());
        if (id.startsWith(SYSEX_PREFIX) && id.endsWith(":1.0")) {
            String name = "org.omg.CORBA." + id.substring(SYSEX_PREFIX.length(), id.length() - 4);
            try {
                Class cls = Class.forName(name, true, SystemException.class.getClassLoader());
                if (SystemException.class.isAssignableFrom(cls))
                    return (SystemException) cls.getConstructor(new Class[] {String.class, int.class, CompletionStatus.class})
                        .newInstance(new Object[] {"", Integer.valueOf(minor), status});
            } catch (Exception e) {
                com.ibm.CORBA.ras.Trc.info(e, Utility.class.getName(), "readSystemException");
            }
        }
        return new UNKNOWN(id, minor, status);
    }

    /**
     * A stub sharing the object's delegate: of the stub class iface, else of the stub
     * class of the interface iface_, else, for a tie, of the stub class of its type id. Null when
     * none of these applies or no stub can be made.
     */
    public static org.omg.CORBA.Object loadStub(org.omg.CORBA.Object obj, Class iface, Class iface_, String codebase, boolean flag) {
        if (!(obj instanceof ObjectImpl) || (iface == null && iface_ == null && !(obj instanceof Tie)))
            return null;
        try {
            String repId = iface_ != null ? RepositoryId.createForAnyType(iface_) : ((ObjectImpl) obj)._ids()[0];
            Class cls = iface != null ? iface : loadStubClass(repId, codebase, iface_, obj.getClass().getClassLoader());
            ObjectImpl stub = (ObjectImpl) cls.newInstance();
            stub._set_delegate(((ObjectImpl) obj)._get_delegate());
            return stub;
        } catch (Exception e) {
            Trc.info(e, Utility.class.getName(), "loadStub");
            return null;
        }
    }

    /**
     * The stub class for a repository id: for "RMI:p.I:..." p._I_Stub (or org.omg.stub.p._I_Stub),
     * for "IDL:p/I:1.0" p._IStub, loaded through the stream's loader, the expected class's loader,
     * then as repository ids load (the latest user-defined loader, the codebase).
     */
    public static Class loadStubClass(String repId, String codebase, Class expected, ClassLoader loader) throws ClassNotFoundException {
        String name = RepositoryId.get(repId).getClassName();
        if (name == null)
            throw new ClassNotFoundException("no stub for " + repId);
        int dot = name.lastIndexOf('.') + 1;
        boolean rmi = repId.startsWith("RMI:");
        String stub = name.substring(0, dot) + "_" + name.substring(dot) + (rmi ? "_Stub" : "Stub");
        try {
            return loadClass(stub, codebase, expected, loader);
        } catch (ClassNotFoundException e) {
            if (!rmi)
                throw e;
            return loadClass("org.omg.stub." + stub, codebase, expected, loader);
        }
    }

    /** The class named by an RMI or IDL repository id, or null when it cannot be loaded. */
    public static Class classForRepId(String repId, ClassLoader loader) {
        try {
            return RepositoryId.get(repId).getClassFromType(null, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // Through the stream's loader, the expected class's loader, then as repository ids load
    private static Class loadClass(String name, String codebase, Class expected, ClassLoader loader) throws ClassNotFoundException {
        return loadClassForClass(name, codebase, expected == null ? null : expected.getClassLoader(), expected, loader);
    }

    /** The Helper of a boxed IDL value type: the class's Helper, or the one the repository id names. */
    public static BoxedValueHelper getHelper(Class cls, String codebase, String repId) {
        String name = cls != null ? cls.getName() : RepositoryId.get(repId).getClassName();
        try {
            ClassLoader loader = cls == null ? null : cls.getClassLoader();
            return (BoxedValueHelper) loadClassForClass(name + "Helper", codebase, loader, cls, loader).newInstance();
        } catch (Exception e) {
            throw noFactory("helper", repId, e);
        }
    }

    /**
     * The factory of an IDL value: the one registered with the ORB for the repository id, else an
     * instance of the value class's DefaultFactory.
     */
    public static ValueFactory getFactory(Class cls, String codebase, org.omg.CORBA.ORB orb, String repId) {
        if (orb instanceof org.omg.CORBA_2_3.ORB) {
            ValueFactory factory = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(repId);
            if (factory != null)
                return factory;
        }
        String name = cls != null ? cls.getName() : RepositoryId.get(repId).getClassName();
        try {
            ClassLoader loader = cls == null ? null : cls.getClassLoader();
            return (ValueFactory) loadClassForClass(name + "DefaultFactory", codebase, loader, cls, loader).newInstance();
        } catch (Exception e) {
            throw noFactory("factory", repId, e);
        }
    }

    // MARSHAL with the OMG minor code 1: no value factory
    private static MARSHAL noFactory(String what, String repId, Exception cause) {
        MARSHAL m = new MARSHAL("Unable to locate value " + what + " for " + repId, 0x4f4d0001,
            CompletionStatus.COMPLETED_MAYBE);
        m.initCause(cause);
        return m;
    }

    /** Reads the body of a ClassDesc value, its codebase and repository id, and loads the class. */
    public static Class readClassValue(CDRReader in) {
        String codebase = (String) in.read_value(String.class);
        String repId = (String) in.read_value(String.class);
        try {
            return RepositoryId.get(repId).getClassFromType(codebase, in.getClassLoader());
        } catch (ClassNotFoundException cnfe) {
            MARSHAL m = new MARSHAL("Unable to read value from underlying bridge : ClassNotFoundException "
                + cnfe.getMessage(), 1229125786, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(cnfe);
            throw m;
        }
    }

    /** Loads a class that belongs with relatedType: through relatedLoader first, else as repository ids load. */
    public static Class loadClassForClass(String className, String codebase, ClassLoader loader, Class relatedType,
        ClassLoader relatedLoader) throws ClassNotFoundException {
        if (relatedLoader != null) {
            try {
                return Class.forName(className, false, relatedLoader);
            } catch (ClassNotFoundException e) {
                // try the other loaders
            }
        }
        return RepositoryId.loadClass(className, codebase, loader);
    }

    /** Reads an abstract interface; an object reference is narrowed to cl, a value returned as read. */
    public static Object readAbstractAndNarrow(org.omg.CORBA_2_3.portable.InputStream in, Class cl) {
        Object obj = in.read_abstract_interface();
        if (obj instanceof org.omg.CORBA.Object)
            return PortableRemoteObject.narrow(obj, cl);
        return obj;
    }

    public static Object readObjectAndNarrow(org.omg.CORBA_2_3.portable.InputStream in, Class cl) {
        org.omg.CORBA.Object obj = in.read_Object();
        return obj == null ? null : PortableRemoteObject.narrow(obj, cl);
    }
}
