package com.ibm.rmi.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * The base of the stream that reads RMI values, so that readObject methods see an
 * ObjectInputStream. readFields gives the fields that readClassFields reads, by name.
 */
public abstract class InputStreamHook extends ObjectInputStream {
    protected InputStreamHook() throws IOException {
        super();
    }

    /** The serializable fields of the current class, read from the stream, by name. */
    protected abstract HashMap readClassFields() throws IOException, ClassNotFoundException;

    public ObjectInputStream.GetField readFields() throws IOException, ClassNotFoundException {
        return new HookGetField(readClassFields());
    }

    private static class HookGetField extends ObjectInputStream.GetField {
        private final HashMap fields;

        HookGetField(HashMap fields) {
            this.fields = fields;
        }

        /** The fields do not come with a java.io description. */
        public java.io.ObjectStreamClass getObjectStreamClass() {
            return null;
        }

        public boolean defaulted(String name) {
            return !fields.containsKey(name);
        }

        public boolean get(String name, boolean val) {
            return ((Boolean) get(name, Boolean.valueOf(val))).booleanValue();
        }

        public byte get(String name, byte val) {
            return ((Byte) get(name, Byte.valueOf(val))).byteValue();
        }

        public char get(String name, char val) {
            return ((Character) get(name, Character.valueOf(val))).charValue();
        }

        public short get(String name, short val) {
            return ((Short) get(name, Short.valueOf(val))).shortValue();
        }

        public int get(String name, int val) {
            return ((Integer) get(name, Integer.valueOf(val))).intValue();
        }

        public long get(String name, long val) {
            return ((Long) get(name, Long.valueOf(val))).longValue();
        }

        public float get(String name, float val) {
            return ((Float) get(name, Float.valueOf(val))).floatValue();
        }

        public double get(String name, double val) {
            return ((Double) get(name, Double.valueOf(val))).doubleValue();
        }

        public Object get(String name, Object val) {
            return fields.containsKey(name) ? fields.get(name) : val;
        }
    }
}
