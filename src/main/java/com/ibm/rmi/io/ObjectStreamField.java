package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * A serializable field of a class: its name and type, and the local field behind it (none for a
 * serialPersistentFields entry that the class does not declare).
 */
public class ObjectStreamField implements Comparable {
    private final String name;
    private final Class type;
    private final Class clazz;
    private final Field field;
    private final ReflectField reflectField;
    private ObjectStreamClass typeDesc = null;

    ObjectStreamField(String name, Class type, Class clazz, Field field) {
        this.name = name;
        this.type = type;
        this.clazz = clazz;
        this.field = field;
        this.reflectField = field == null ? null : new ReflectField(field);
    }

    /** The type code of the field: 'Z', 'B', 'C', 'S', 'I', 'J', 'F', 'D' for primitives, 'L' or '['. */
    public char getTypeCode() {
        if (type == Integer.TYPE) return 'I';
        if (type == Byte.TYPE) return 'B';
        if (type == Boolean.TYPE) return 'Z';
        if (type == Long.TYPE) return 'J';
        if (type == Float.TYPE) return 'F';
        if (type == Double.TYPE) return 'D';
        if (type == Short.TYPE) return 'S';
        if (type == Character.TYPE) return 'C';
        return type.isArray() ? '[' : 'L';
    }

    /** The description of the field's declared type. */
    public synchronized ObjectStreamClass getObjectStreamClass() {
        if (typeDesc == null)
            typeDesc = ObjectStreamClass.lookup(type, false);
        return typeDesc;
    }

    public boolean isPrimitive() {
        return type.isPrimitive();
    }

    public String getName() {
        return name;
    }

    /** The reflected field, made accessible, or null when the local class has no such field. */
    public Field getField() {
        return field;
    }

    /** The setter for the field, or null when the local class has no such field. */
    public ReflectField getReflectField() {
        return reflectField;
    }

    /** The class that declares the field. */
    public Class getClazz() {
        return clazz;
    }

    /** The declared type of the field. */
    public Class getType() {
        return type;
    }

    /** Java-to-IDL order: primitive fields first, then the others, each group by name. */
    public int compareTo(Object o) {
        ObjectStreamField other = (ObjectStreamField) o;
        if (isPrimitive() != other.isPrimitive())
            return isPrimitive() ? -1 : 1;
        return name.compareTo(other.name);
    }
}
