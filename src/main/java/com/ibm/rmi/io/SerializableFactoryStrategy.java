package com.ibm.rmi.io;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;

/**
 * Allocates the uninitialised instance of a Serializable class whose fields are then read: only the
 * no-arg constructor of its first non-serializable superclass runs.
 */
public class SerializableFactoryStrategy {
    public static final SerializableFactoryStrategy SERIALIZABLE_FACTORY =
        new SerializableFactoryStrategy();

    public Serializable createSerializable(Class clazz, ObjectStreamClass desc) throws IOException {
        try {
            return (Serializable) desc.getSerialConstructor().newInstance(new Object[0]);
        } catch (InvalidClassException e) {
            throw e;
        } catch (Exception e) {
            InvalidClassException ice = new InvalidClassException(clazz.getName(), e.toString());
            ice.initCause(e);
            throw ice;
        }
    }
}
