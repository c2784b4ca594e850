package com.ibm.CORBA.iiop;

import java.util.Arrays;

/**
 * The object key of a profile, which names an object inside the server that holds it.
 * Two keys are equal when their octets are.
 */
public class ObjectKey {
    private final byte[] bytes;

    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean equals(Object other) {
        return other instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) other).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
