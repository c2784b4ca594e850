package com.ibm.rmi.io;

import java.lang.reflect.Field;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A serializable field of a class, as the reader of RMI values needs it.
 */
public class ObjectStreamField {
    /** The type code of the field: 'Z', 'B', 'C', 'S', 'I', 'J', 'F', 'D' for primitives. */
    public char getTypeCode() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.getTypeCode");
    }

    public ObjectStreamClass getObjectStreamClass() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.getObjectStreamClass");
    }

    public boolean isPrimitive() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.isPrimitive");
    }

    public String getName() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.getName");
    }

    /** The reflected field, or null when the local class has no such field. */
    public Field getField() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.getField");
    }

    /** The setter for the field, or null when it cannot be set. */
    public ReflectField getReflectField() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.getReflectField");
    }

    /** The class that declares the field. */
    public Class getClazz() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.getClazz");
    }

    /** The declared type of the field. */
    public Class getType() {
        throw new NO_IMPLEMENT("gap: ObjectStreamField.getType");
    }
}
