package com.ibm.rmi.io;

import java.io.Serializable;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Allocates the uninitialised instance of a Serializable class whose fields are then read.
 */
public class SerializableFactoryStrategy {
    public static final SerializableFactoryStrategy SERIALIZABLE_FACTORY =
        new SerializableFactoryStrategy();

    public Serializable createSerializable(Class clazz, ObjectStreamClass desc) {
        throw new NO_IMPLEMENT("gap: SerializableFactoryStrategy.createSerializable");
    }
}
