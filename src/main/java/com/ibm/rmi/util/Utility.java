package com.ibm.rmi.util;

import com.ibm.rmi.iiop.CDRReader;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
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

    public static org.omg.CORBA.Object loadStub(org.omg.CORBA.Object obj, Class iface, Class iface_, String codebase, boolean flag) {
        throw new NO_IMPLEMENT("gap: Utility.loadStub");
    }

    public static Class loadStubClass(String repId, String codebase, Class expected, ClassLoader loader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("gap: Utility.loadStubClass");
    }

    public static BoxedValueHelper getHelper(Class cls, String codebase, String repId) {
        throw new NO_IMPLEMENT("gap: Utility.getHelper");
    }

    public static ValueFactory getFactory(Class cls, String codebase, org.omg.CORBA.ORB orb, String repId) {
        throw new NO_IMPLEMENT("gap: Utility.getFactory");
    }

    public static Class readClassValue(CDRReader in) {
        throw new NO_IMPLEMENT("gap: Utility.readClassValue");
    }

    public static Class loadClassForClass(String className, String codebase, ClassLoader loader, Class relatedType,
        ClassLoader relatedLoader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("gap: Utility.loadClassForClass");
    }

    public static Object readAbstractAndNarrow(org.omg.CORBA_2_3.portable.InputStream in, Class cl) {
        throw new NO_IMPLEMENT("gap: Utility.readAbstractAndNarrow");
    }

    public static Object readObjectAndNarrow(org.omg.CORBA_2_3.portable.InputStream in, Class cl) {
        throw new NO_IMPLEMENT("gap: Utility.readObjectAndNarrow");
    }
}
