package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ValueMember;

/**
 * The local description of a Serializable or Externalizable class, as the reader of RMI values
 * needs it.
 */
public class ObjectStreamClass implements ClassDescription {
    /** The class's private readObject(ObjectInputStream) method, or null. */
    public Method readObjectMethod = null;

    /** The cached action that allocates an instance of an Externalizable class. */
    private Object serializableFactoryData = null;

    public static ObjectStreamClass lookup(Class cl, short major, short minor) {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.lookup");
    }

    public static ObjectStreamClass lookup(Class cl, boolean flag) {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.lookup");
    }

    public boolean isExternalizable() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.isExternalizable");
    }

    public boolean isSerializable() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.isSerializable");
    }

    /** Applies the class's readResolve method to the object, if it has one. */
    public Object readResolve(Object obj) {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.readResolve");
    }

    public ObjectStreamField[] getFieldsNoCopy() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.getFieldsNoCopy");
    }

    public ObjectStreamField getField(ValueMember member) {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.getField");
    }

    public Class forClass() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.forClass");
    }

    public ObjectStreamClass getSuperclass() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.getSuperclass");
    }

    public boolean hasWriteObject() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.hasWriteObject");
    }

    public String getName() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.getName");
    }

    public synchronized Object getSerializableFactoryData() {
        return serializableFactoryData;
    }

    /** Caches the allocation action and returns it. */
    public synchronized Object getSerializableFactoryData(PrivilegedExceptionAction action) {
        serializableFactoryData = action;
        return serializableFactoryData;
    }

    public Class getType() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.getType");
    }

    public boolean isValueType(CDRReader s) {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.isValueType");
    }

    public boolean isRemoteInterface() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.isRemoteInterface");
    }

    public boolean isAbstractInterface(CDRReader s) {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.isAbstractInterface");
    }

    public boolean isAny() {
        throw new NO_IMPLEMENT("gap: ObjectStreamClass.isAny");
    }
}
