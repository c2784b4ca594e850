/*
 * Serializable classes that exercise each serialization hook the RMI value tests cover: a
 * non-serializable superclass, custom writeObject/readObject with extra data,
 * serialPersistentFields with PutField/GetField, readResolve, writeReplace, validation callbacks
 * and Externalizable. Probe records how a stream answers a read past the end of a class's custom
 * data. Two static fields carry state between a test and a read: Custom.probe picks what Probe
 * tries, and Validated.log collects the priorities in the order the callbacks run, so a test sets
 * or clears them before reading.
 */
package com.ibm.rmi.io;

import java.io.*;
import java.util.ArrayList;

/** Value classes that the RMI value tests write and read (also in the bytes captured from another ORB). */
class Root {
    /**
     * Root is not Serializable, so reading runs its no-arg constructor and this initializer sets 7
     * again, whatever the sender's value was.
     */
    int notSent = 7; // not serializable: set by Root's constructor on reading
}

/**
 * First serializable class in the chain; stamp and c form its serialized fields, and Node's fields
 * follow them.
 */
class Base extends Root implements Serializable {
    long stamp;
    char c;
}

class Node extends Base {
    int value;
    boolean flag;
    String name;
    /**
     * Since next is itself a Node, a chain or cycle of nodes is written with back-references to
     * objects already sent.
     */
    Node next;
}

class Custom implements Serializable {
    /**
     * Static, so never serialized; a test sets it before reading to choose what Probe.ends tries
     * after the custom data.
     */
    static int probe;
    int a;
    String s;
    transient int extra;
    transient Object tail;
    transient String ends;

    /**
     * The order default fields, tail, extra must match readObject exactly, or the int and object
     * reads meet the wrong type.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(tail);
        out.writeInt(extra);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        tail = in.readObject();
        extra = in.readInt();
        // Runs only after all custom data is consumed, so it shows how the stream answers one more
        // read.
        ends = Probe.ends(in, probe);
    }
}

/** readObject without writeObject: the sender sends the fields only. */
class ReadOnly implements Serializable {
    int a;
    transient String ends;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Two probes in a row, an int then an object, with both results appended into one string.
        ends = Probe.ends(in, 1) + Probe.ends(in, 2);
    }
}

/** A newer writeObject adds what readObject leaves unread: a value with no state, so no chunk. */
class Newer implements Serializable {
    int a;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Single has no fields; readObject never reads it, so the reader must skip this leftover
        // value.
        out.writeObject(new Single());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
}

/** An old field kept in the stream alone, which defaultReadObject passes over. */
class Renamed implements Serializable {
    /**
     * Declares "old" and "s" as the stream fields; writeObject never puts "old", so it goes out
     * with the default 0.
     */
    private static final java.io.ObjectStreamField[] serialPersistentFields = {
        new java.io.ObjectStreamField("old", int.class), new java.io.ObjectStreamField("s", String.class)};
    String s;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.putFields().put("s", s);
        out.writeFields();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
}

/** writeObject without defaultWriteObject: the header says so, custom data only. */
class NoDefault implements Serializable {
    /**
     * Transient, so no field is written by default; v travels only as custom data.
     */
    transient int v;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(v);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        v = in.readInt();
    }
}

class Probe {
    // reads past the custom data: 1 an int, 2 an object
    static String ends(ObjectInputStream in, int what) throws IOException, ClassNotFoundException {
        try {
            // Any what other than 1 or 2 reads nothing; a successful read drops the value and
            // returns "".
            Object o = what == 1 ? Integer.valueOf(in.readInt()) : what == 2 ? in.readObject() : null;
            return "";
        } catch (EOFException e) {
            // Thrown when the int read runs past the end of the custom data.
            return "EOF";
        } catch (OptionalDataException e) {
            // e.eof tells the end of custom data (true) from primitive data in the way (false),
            // giving "ODEtrue" or "ODEfalse".
            return "ODE" + e.eof;
        }
    }
}

class Fields implements Serializable {
    /**
     * Stream names count and label differ from the Java fields n and lbl, and label is typed
     * Object.
     */
    private static final java.io.ObjectStreamField[] serialPersistentFields = {
        new java.io.ObjectStreamField("count", int.class), new java.io.ObjectStreamField("label", Object.class)};
    transient int n;
    transient String lbl;

    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField f = out.putFields();
        f.put("count", n);
        f.put("label", lbl);
        out.writeFields();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField f = in.readFields();
        // The defaults -1 and "none" are returned when the sender's descriptor has no such field.
        n = f.get("count", -1);
        lbl = (String) f.get("label", "none");
    }
}

/**
 * BLUE has a body, so its class is an anonymous subclass, and its toString gives "b" instead of
 * its name.
 */
enum Color { RED, GREEN, BLUE { public String toString() { return "b"; } } }

class Single implements Serializable {
    static final Single ONE = new Single();

    /**
     * Every read copy is replaced by ONE, so tests can compare by identity.
     */
    Object readResolve() {
        return ONE;
    }
}

class Stand implements Serializable {
    Object writeReplace() {
        // The stream carries Color.RED in place of this object, so the reader gets a Color.
        return Color.RED;
    }
}

class Validated implements Serializable, ObjectInputValidation {
    static ArrayList log = new ArrayList();
    int prio;

    Validated(int prio) {
        this.prio = prio;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Higher priorities run first, so for prio 1 the log becomes 11 then 1.
        in.registerValidation(this, prio);
        // This object is never serialized; it only adds a second entry to the log.
        in.registerValidation(new Validated(prio + 10), prio + 10);
    }

    public void validateObject() {
        log.add(Integer.valueOf(prio));
    }
}

class Ext implements Externalizable {
    int x;
    Object o;

    /**
     * Reading creates the instance through this public no-arg constructor, then calls
     * readExternal.
     */
    public Ext() {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(x);
        out.writeObject(o);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order writeExternal wrote.
        x = in.readInt();
        o = in.readObject();
    }
}
