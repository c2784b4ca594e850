package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.iiop.CDRReader;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;

/**
 * The local description of a class as RMI-IIOP reads and writes it: its serializable fields in
 * Java-to-IDL order, its serialization methods, and (as the declared type of a field or array
 * element) how a value of it is marshaled: value, object reference, abstract interface or any.
 */
public class ObjectStreamClass implements ClassDescription {
    private static final Hashtable descriptions = new Hashtable();
    private static final Class[] NO_ARGS = new Class[0];

    private final Class cl;
    private final boolean serializable;
    private final boolean externalizable;
    private ObjectStreamField[] fields = null;

    /** The class's private readObject(ObjectInputStream) method, or null. */
    public Method readObjectMethod = null;
    Method writeObjectMethod = null;
    private Method readResolveMethod = null;
    private Method writeReplaceMethod = null;
    private Constructor serialConstructor = null;

    /** The cached action that allocates an instance of an Externalizable class. */
    private Object serializableFactoryData = null;

    private ObjectStreamClass(Class cl) {
        this.cl = cl;
        externalizable = Externalizable.class.isAssignableFrom(cl);
        serializable = !externalizable && Serializable.class.isAssignableFrom(cl);
        if (serializable) {
            readObjectMethod = privateMethod(cl, "readObject", ObjectInputStream.class);
            writeObjectMethod = privateMethod(cl, "writeObject", ObjectOutputStream.class);
        }
        if (serializable || externalizable) {
            readResolveMethod = inheritableMethod(cl, "readResolve");
            writeReplaceMethod = inheritableMethod(cl, "writeReplace");
        }
    }

    public static ObjectStreamClass lookup(Class cl, short major, short minor) {
        ObjectStreamClass desc = (ObjectStreamClass) descriptions.get(cl);
        if (desc == null) {
            desc = new ObjectStreamClass(cl);
            descriptions.put(cl, desc);
        }
        return desc;
    }

    /** Looks up with the partner version of the value the thread reads or writes; flag is unused. */
    public static ObjectStreamClass lookup(Class cl, boolean flag) {
        Object pv = ValueHandlerImpl.THREAD_LOCAL_PV.get();
        if (pv == null)
            pv = PartnerVersion.UNKNOWN;
        return lookup(cl, ((PartnerVersion) pv).getPartnerMajor(), ((PartnerVersion) pv).getPartnerMinor());
    }

    private static Method privateMethod(Class cl, String name, Class arg) {
        try {
            Method m = cl.getDeclaredMethod(name, new Class[] {arg});
            int mods = m.getModifiers();
            if (m.getReturnType() != Void.TYPE || !Modifier.isPrivate(mods) || Modifier.isStatic(mods))
                return null;
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // An Object name() method of the class or of a superclass that the class inherits
    private static Method inheritableMethod(Class cl, String name) {
        for (Class c = cl; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, NO_ARGS);
                int mods = m.getModifiers();
                if (m.getReturnType() != Object.class || Modifier.isStatic(mods) || Modifier.isAbstract(mods))
                    return null;
                if (c != cl && (Modifier.isPrivate(mods)
                        || (!Modifier.isPublic(mods) && !Modifier.isProtected(mods) && !samePackage(c, cl))))
                    return null;
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static boolean samePackage(Class a, Class b) {
        return a.getClassLoader() == b.getClassLoader() && a.getPackageName().equals(b.getPackageName());
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    /** Serializable and not Externalizable. */
    public boolean isSerializable() {
        return serializable;
    }

    /** Externalizable, or a class with writeObject in its serializable hierarchy: written chunked. */
    public boolean isCustomMarshaled() {
        for (ObjectStreamClass d = this; d != null && (d.serializable || d.externalizable); d = d.getSuperclass())
            if (d.externalizable || d.writeObjectMethod != null)
                return true;
        return false;
    }

    /** Applies the class's readResolve method to the object, if it has one. */
    public Object readResolve(Object obj) {
        return invoke(readResolveMethod, obj);
    }

    /** Applies the class's writeReplace method to the object, if it has one. */
    public Object writeReplace(Object obj) {
        return invoke(writeReplaceMethod, obj);
    }

    private static Object invoke(Method m, Object obj) {
        if (m == null || obj == null)
            return obj;
        try {
            return m.invoke(obj, new Object[0]);
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw ValueHandlerImpl.marshal(t);
        }
    }

    /** The serializable fields, in Java-to-IDL order; the array is shared. */
    public synchronized ObjectStreamField[] getFieldsNoCopy() {
        if (fields == null)
            fields = serializable ? computeFields() : new ObjectStreamField[0];
        return fields;
    }

    private ObjectStreamField[] computeFields() {
        ArrayList list = new ArrayList();
        java.io.ObjectStreamField[] persistent = null;
        try {
            Field spf = cl.getDeclaredField("serialPersistentFields");
            int mods = spf.getModifiers();
            if (Modifier.isStatic(mods) && Modifier.isFinal(mods) && Modifier.isPrivate(mods)) {
                spf.setAccessible(true);
                persistent = (java.io.ObjectStreamField[]) spf.get(null);
            }
        } catch (NoSuchFieldException e) {
            // the default fields are serialized
        } catch (Exception e) {
            MARSHAL m = new MARSHAL("serialPersistentFields of " + cl.getName() + ": " + e,
                1229125809, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
        if (persistent != null) {
            for (int i = 0; i < persistent.length; i++) {
                String name = persistent[i].getName();
                Class type = persistent[i].getType();
                Field f = null;
                try {
                    f = cl.getDeclaredField(name);
                    if (f.getType() != type || Modifier.isStatic(f.getModifiers()))
                        f = null;
                } catch (NoSuchFieldException e) {
                    // a field of the stream only
                }
                list.add(new ObjectStreamField(name, type, cl, f));
            }
        } else {
            Field[] declared = cl.getDeclaredFields();
            for (int i = 0; i < declared.length; i++) {
                int mods = declared[i].getModifiers();
                if (!Modifier.isStatic(mods) && !Modifier.isTransient(mods))
                    list.add(new ObjectStreamField(declared[i].getName(), declared[i].getType(), cl, declared[i]));
            }
        }
        ObjectStreamField[] result = (ObjectStreamField[]) list.toArray(new ObjectStreamField[list.size()]);
        Arrays.sort(result);
        return result;
    }

    /**
     * The local field for a member of the sender's class description, or null: a field of the name
     * whose primitive kind is the member's, or that is not primitive when the member is not.
     */
    public ObjectStreamField getField(ValueMember member) {
        ObjectStreamField[] all = getFieldsNoCopy();
        int kind = member.type.kind().value();
        for (int i = 0; i < all.length; i++)
            if (all[i].getName().equals(member.name))
                return (all[i].isPrimitive() ? FVDCodeBaseImpl.primitiveKind(all[i].getType()) == kind
                    : !ValueMemberWrapper.isPrimitive(kind)) ? all[i] : null;
        return null;
    }

    public Class forClass() {
        return cl;
    }

    public ObjectStreamClass getSuperclass() {
        Class sup = cl.getSuperclass();
        return sup == null ? null : lookup(sup, false);
    }

    /** The class itself declares a private writeObject(ObjectOutputStream) method. */
    public boolean hasWriteObject() {
        return writeObjectMethod != null;
    }

    public String getName() {
        return cl.getName();
    }

    /** The no-arg constructor of the first non-serializable superclass, for the class. */
    synchronized Constructor getSerialConstructor() throws InvalidClassException {
        if (serialConstructor == null) {
            serialConstructor = sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(cl);
            if (serialConstructor == null)
                throw new InvalidClassException(cl.getName(), "no valid constructor");
        }
        return serialConstructor;
    }

    public synchronized Object getSerializableFactoryData() {
        return serializableFactoryData;
    }

    /** Caches the allocation action and returns it. */
    public synchronized Object getSerializableFactoryData(java.security.PrivilegedExceptionAction action) {
        serializableFactoryData = action;
        return serializableFactoryData;
    }

    public Class getType() {
        return cl;
    }

    /** Marshaled as a value: neither an object reference, an abstract interface nor an any. */
    public boolean isValueType(CDRReader s) {
        return !cl.isPrimitive() && !isRemoteInterface() && !isAbstractInterface(s) && !isAny();
    }

    public boolean isRemoteInterface() {
        return cl.isInterface() && (Remote.class.isAssignableFrom(cl) || org.omg.CORBA.Object.class.isAssignableFrom(cl));
    }

    /** A non-remote interface whose methods all throw RemoteException or a superclass of it. */
    public boolean isAbstractInterface(CDRReader s) {
        if (!cl.isInterface() || isRemoteInterface() || isAny())
            return false;
        Method[] methods = cl.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] exceptions = methods[i].getExceptionTypes();
            boolean throwsRemote = false;
            for (int j = 0; j < exceptions.length; j++)
                throwsRemote |= exceptions[j].isAssignableFrom(RemoteException.class);
            if (!throwsRemote)
                return false;
        }
        return true;
    }

    /** java.lang.Object, java.io.Serializable and java.io.Externalizable map to an IDL any. */
    public boolean isAny() {
        return cl == Object.class || cl == Serializable.class || cl == Externalizable.class;
    }
}
