/*
 * Holds one reflected field, made accessible once when built, and forwards each typed setter to
 * the matching Field method, so callers store values without an access step on each call.
 */
package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * Sets the value of one field of an object, final fields included.
 */
public class ReflectField {
    private final Field field;

    public ReflectField(Field field) {
        this.field = field;
        // A null field fails here with NullPointerException; ObjectStreamField builds one only
        // when the local class declares the field.
        this.field.setAccessible(true);
    }

    /**
     * For a primitive field, Field.set unwraps the boxed value, and a mismatched type throws
     * IllegalArgumentException.
     */
    public void set(Object obj, Object value) throws IllegalAccessException {
        field.set(obj, value);
    }

    /**
     * The primitive setters avoid boxing; under Field rules a value may widen into a wider field,
     * so setInt works on a long field.
     */
    public void setBoolean(Object obj, boolean value) throws IllegalAccessException {
        field.setBoolean(obj, value);
    }

    public void setByte(Object obj, byte value) throws IllegalAccessException {
        field.setByte(obj, value);
    }

    public void setChar(Object obj, char value) throws IllegalAccessException {
        field.setChar(obj, value);
    }

    public void setShort(Object obj, short value) throws IllegalAccessException {
        field.setShort(obj, value);
    }

    public void setInt(Object obj, int value) throws IllegalAccessException {
        field.setInt(obj, value);
    }

    public void setFloat(Object obj, float value) throws IllegalAccessException {
        field.setFloat(obj, value);
    }

    public void setLong(Object obj, long value) throws IllegalAccessException {
        field.setLong(obj, value);
    }

    public void setDouble(Object obj, double value) throws IllegalAccessException {
        field.setDouble(obj, value);
    }
}
