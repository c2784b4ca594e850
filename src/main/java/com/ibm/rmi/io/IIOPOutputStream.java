/*
 * Writes an RMI-IIOP value's body onto orbStream, which setOrbStream must set before any write.
 * simpleWriteObject chooses the layout by class: arrays go to writeArray, enums by name,
 * Externalizable through writeExternal, and serializable classes through writeClassState once per
 * class from the topmost down. While a writeObject runs, the field calls pass through startFields,
 * which writes the pending header as true. Every custom data write passes through startData, which
 * writes it as false and, under format 2, opens the enclosing value once. writeCollocated reuses
 * the same hooks for an in-memory copy, where markers collects the objects instead of writing
 * them.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Object output stream that writes the body of an RMI-IIOP value to an ORB output stream, the
 * mirror of IIOPInputStream: the serializable classes from the topmost down, each with its default
 * fields, or for a class with writeObject the stream format version, the 'defaultWriteObject called'
 * boolean, the fields and the custom data (with format 2 enclosed in a value, or a null value when
 * there is none). Externalizable values have the format version 1 and their data; arrays their
 * length and elements; enums their name. Written as this ORB's own version.
 */
public class IIOPOutputStream extends ObjectOutputStream {
    private static final int ENCLOSE_NONE = 0;  // no enclosure
    private static final int ENCLOSE_START = 1; // the enclosure opens at the first custom data
    private static final int ENCLOSE_END = 2;   // the enclosure is open

    private OutputStream orbStream;
    /**
     * Set by simpleWriteObject and read by writeClassState for every class that has writeObject.
     */
    private byte formatVersion = 1;
    /**
     * The object and class whose writeObject or writeExternal is running; startFields and
     * putFields throw NotActiveException while either is null.
     */
    private Object currentObject = null;
    private ObjectStreamClass currentClassDesc = null;
    private boolean headerPending = false; // the 'defaultWriteObject called' boolean is not written yet
    private int currentEnclose = ENCLOSE_NONE;
    /**
     * Reset for each class, so one class's put values never reach another's fields.
     */
    private PutFieldImpl putFields = null;
    private HashMap markers = null; // collocated copy: the objects written, numbered from 1

    public IIOPOutputStream() throws IOException {
        super();
    }

    public void setOrbStream(OutputStream orbStream) {
        this.orbStream = orbStream;
    }

    /** Writes the body of the value obj with the stream format version (1 or 2) for custom data. */
    public void simpleWriteObject(Object obj, byte formatVersion) throws IOException {
        // Only stream format versions 1 and 2 are accepted.
        if (formatVersion < 1 || formatVersion > 2)
            throw new MARSHAL("Requested stream format not supported", 1330446343, CompletionStatus.COMPLETED_MAYBE);
        this.formatVersion = formatVersion;
        Class cl = obj.getClass();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "simpleWriteObject", cl);
        if (cl.isArray()) {
            writeArray(obj, cl.getComponentType());
        } else if (obj instanceof Enum) {
            // An enum is sent as its constant name, written as a String value.
            orbStream.write_value(((Enum) obj).name());
        } else {
            ObjectStreamClass desc = ObjectStreamClass.lookup(cl, false);
            if (desc.isExternalizable()) {
                // Externalizable data is preceded by format version 1; writeExternal then writes
                // through this stream's write methods.
                orbStream.write_octet((byte) 1);
                currentObject = obj;
                ((Externalizable) obj).writeExternal(this);
            } else if (desc.isSerializable()) {
                ArrayList hierarchy = new ArrayList();
                // Walking up and inserting at index 0 puts the topmost serializable ancestor
                // first. Example: for C extends B extends A, with A serializable and Object not,
                // the list is [A, B, C].
                for (ObjectStreamClass d = desc; d != null && d.isSerializable(); d = d.getSuperclass())
                    hierarchy.add(0, d);
                for (int i = 0; i < hierarchy.size(); i++)
                    writeClassState(obj, (ObjectStreamClass) hierarchy.get(i));
            } else {
                throw new NotSerializableException(cl.getName());
            }
        }
        // Cleared so that a stray defaultWriteObject or putFields call after the write throws
        // NotActiveException.
        currentObject = null;
    }

    /**
     * Collocated copy: runs the writeObject of desc (writeExternal for an Externalizable) on obj,
     * keeping the objects it writes in markers, numbered from 1, and its primitives in the ORB
     * stream; defaultWriteObject writes nothing, as the copy takes the fields from obj. Returns
     * whether writeFields was called: its fields and all later data then go to the ORB stream.
     */
    public boolean writeCollocated(Object obj, ObjectStreamClass desc, HashMap markers) throws IOException {
        // A non-null markers selects collocated mode in writeObjectOverride and
        // defaultWriteObject.
        this.markers = markers;
        currentObject = obj;
        currentClassDesc = desc;
        putFields = null;
        if (desc.isExternalizable())
            ((Externalizable) obj).writeExternal(this);
        else if (desc.hasWriteObject())
            invokeWriteObject(obj, desc);
        // Only writeFields() sets markers to null during the call, so null here means it ran.
        boolean writeFieldsInvoked = this.markers == null;
        // Cleared so that a later simpleWriteObject writes objects instead of recording them.
        this.markers = null;
        return writeFieldsInvoked;
    }

    private void writeClassState(Object obj, ObjectStreamClass desc) throws IOException {
        currentObject = obj;
        currentClassDesc = desc;
        putFields = null;
        if (!desc.hasWriteObject()) {
            // Without writeObject only the default fields go out, with no version octet and no
            // header boolean.
            writeFields(obj, desc.getFieldsNoCopy(), null);
            return;
        }
        // Custom layout: the format version octet, then the header boolean, which is written
        // lazily by whichever comes first of startFields, startData or the end of the class.
        orbStream.write_octet(formatVersion);
        headerPending = true;
        currentEnclose = formatVersion == 2 ? ENCLOSE_START : ENCLOSE_NONE;
        invokeWriteObject(obj, desc);
        // Reached with the header still pending only if writeObject wrote nothing, so false is
        // recorded.
        writeHeader(false);
        // Under format 2 with no custom data, a null value stands in for the enclosure; if the
        // enclosure was opened, it is closed here.
        if (currentEnclose == ENCLOSE_START)
            orbStream.write_value(null);
        else if (currentEnclose == ENCLOSE_END)
            ((ValueOutputStream) orbStream).end_value();
        currentEnclose = ENCLOSE_NONE;
    }

    private void invokeWriteObject(Object obj, ObjectStreamClass desc) throws IOException {
        try {
            // The target's IOException, RuntimeException or Error is rethrown as it is; any other
            // checked throwable is wrapped in an Error.
            desc.writeObjectMethod.invoke(obj, new Object[] {this});
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IOException)
                throw (IOException) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new Error("internal error", t);
        } catch (IllegalAccessException e) {
            throw new NotSerializableException(desc.getName() + ": " + e);
        }
    }

    // The 'defaultWriteObject called' boolean, if not written yet
    private void writeHeader(boolean called) {
        // Makes sure the header boolean is written at most once per class.
        if (headerPending) {
            headerPending = false;
            orbStream.write_boolean(called);
        }
    }

    // Before custom data: the header says defaultWriteObject was not called, and format 2 opens the enclosure
    private void startData() {
        writeHeader(false);
        if (currentEnclose == ENCLOSE_START) {
            // Under format 2 the custom data is wrapped in a value whose id swaps the first four
            // characters of the class's repository id for "RMI:org.omg.custom.". Example:
            // "RMI:a.B:H:S" becomes "RMI:org.omg.custom.a.B:H:S".
            String repId = RepositoryId.createForAnyType(currentClassDesc.forClass());
            ((ValueOutputStream) orbStream).start_value("RMI:org.omg.custom." + repId.substring(4));
            // Later data goes into the same open enclosure, and writeClassState closes it.
            currentEnclose = ENCLOSE_END;
        }
    }

    private void startFields() throws NotActiveException {
        if (currentObject == null || currentClassDesc == null)
            throw new NotActiveException("not in writeObject");
        // True in the header tells the reader that the default fields come next.
        writeHeader(true);
    }

    public void defaultWriteObject() throws IOException {
        startFields();
        // In a collocated copy the fields are taken from the object directly, so nothing is
        // written.
        if (markers != null)
            return;
        writeFields(currentObject, currentClassDesc.getFieldsNoCopy(), null);
    }

    public ObjectOutputStream.PutField putFields() throws IOException {
        if (currentObject == null || currentClassDesc == null)
            throw new NotActiveException("putFields");
        // Repeated calls within one class return the same PutField.
        if (putFields == null)
            putFields = new PutFieldImpl();
        return putFields;
    }

    public void writeFields() throws IOException {
        if (putFields == null)
            throw new NotActiveException("no current PutField object");
        startFields();
        // Clearing markers tells writeCollocated that writeFields ran, and sends all later data to
        // the ORB stream.
        markers = null;
        writeFields(null, currentClassDesc.getFieldsNoCopy(), putFields.values);
    }

    // The fields in order, from the object or (when values is set) from putFields
    private void writeFields(Object obj, ObjectStreamField[] fields, HashMap values) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            Object value = null;
            if (values != null) {
                // A field never put reads as null, which writePrimitive and write_value turn into
                // zero, false or a null value.
                value = values.get(field.getName());
            } else if (field.getField() != null) {
                try {
                    value = field.getField().get(obj);
                } catch (IllegalAccessException e) {
                    throw new NotSerializableException(field.getClazz().getName() + "." + field.getName() + ": " + e);
                }
            }
            if (field.isPrimitive())
                writePrimitive(field.getTypeCode(), value);
            else
                writeObjectField(field.getObjectStreamClass(), value);
        }
    }

    private void writePrimitive(char typeCode, Object value) {
        // The type codes are the JVM descriptor letters; a missing primitive becomes zero or
        // false.
        switch (typeCode) {
            case 'Z':
                orbStream.write_boolean(value != null && ((Boolean) value).booleanValue());
                break;
            case 'B':
                orbStream.write_octet(value == null ? 0 : ((Byte) value).byteValue());
                break;
            case 'C':
                orbStream.write_wchar(value == null ? 0 : ((Character) value).charValue());
                break;
            case 'S':
                orbStream.write_short(value == null ? 0 : ((Short) value).shortValue());
                break;
            case 'I':
                orbStream.write_long(value == null ? 0 : ((Integer) value).intValue());
                break;
            case 'J':
                orbStream.write_longlong(value == null ? 0 : ((Long) value).longValue());
                break;
            case 'F':
                orbStream.write_float(value == null ? 0 : ((Float) value).floatValue());
                break;
            default:
                // Handles 'D', and any other code also falls through here.
                orbStream.write_double(value == null ? 0 : ((Double) value).doubleValue());
        }
    }

    // A field or array element as its declared type says: any, object reference, abstract interface or value
    private void writeObjectField(ObjectStreamClass type, Object value) throws IOException {
        // Checked in this order, so a type that qualifies as more than one is written as the first
        // that matches.
        if (type.isAny()) {
            Util.writeAny(orbStream, value);
        } else if (type.isRemoteInterface()) {
            Util.writeRemoteObject(orbStream, value);
        } else if (type.isAbstractInterface(null)) {
            Util.writeAbstractObject(orbStream, value);
        } else {
            // A non-serializable value is rejected before anything is written for it.
            if (value != null && !(value instanceof Serializable))
                throw new NotSerializableException(value.getClass().getName());
            orbStream.write_value((Serializable) value);
        }
    }

    private void writeArray(Object array, Class component) throws IOException {
        int length = Array.getLength(array);
        // The length comes first. Primitive arrays go in one bulk call; object arrays go element
        // by element according to the component type's description.
        orbStream.write_ulong(length);
        if (component == Integer.TYPE) {
            orbStream.write_long_array((int[]) array, 0, length);
        } else if (component == Byte.TYPE) {
            orbStream.write_octet_array((byte[]) array, 0, length);
        } else if (component == Boolean.TYPE) {
            orbStream.write_boolean_array((boolean[]) array, 0, length);
        } else if (component == Long.TYPE) {
            orbStream.write_longlong_array((long[]) array, 0, length);
        } else if (component == Float.TYPE) {
            orbStream.write_float_array((float[]) array, 0, length);
        } else if (component == Double.TYPE) {
            orbStream.write_double_array((double[]) array, 0, length);
        } else if (component == Short.TYPE) {
            orbStream.write_short_array((short[]) array, 0, length);
        } else if (component == Character.TYPE) {
            orbStream.write_wchar_array((char[]) array, 0, length);
        } else {
            ObjectStreamClass desc = ObjectStreamClass.lookup(component, false);
            Object[] elements = (Object[]) array;
            for (int i = 0; i < length; i++)
                writeObjectField(desc, elements[i]);
        }
    }

    /** An object of custom data: an abstract interface (a reference or a value). */
    protected final void writeObjectOverride(Object obj) throws IOException {
        if (markers != null) {
            // Objects are numbered by arrival: the third object recorded gets key 3, and a Remote
            // one then writes false, 0xfffffff0, 3.
            markers.put(Integer.valueOf(markers.size() + 1), obj);
            if (obj instanceof Remote || obj instanceof Remote[]) {
                // the reader reads these from the stream: a collocated reference (tag 0xfffffff0) to the marker
                orbStream.write_boolean(false);
                orbStream.write_long(0xfffffff0);
                orbStream.write_long(markers.size());
            }
            return;
        }
        // Outside a collocated copy, the header and enclosure come first, then the object as an
        // abstract interface.
        startData();
        Util.writeAbstractObject(orbStream, obj);
    }

    public void write(int b) {
        // Every custom data write first calls startData, so the header and the format 2 enclosure
        // precede the first byte.
        startData();
        orbStream.write_octet((byte) b);
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        startData();
        orbStream.write_octet_array(b, off, len);
    }

    public void writeBoolean(boolean v) {
        startData();
        orbStream.write_boolean(v);
    }

    public void writeByte(int v) {
        startData();
        orbStream.write_octet((byte) v);
    }

    public void writeShort(int v) {
        startData();
        orbStream.write_short((short) v);
    }

    public void writeChar(int v) {
        startData();
        orbStream.write_wchar((char) v);
    }

    public void writeInt(int v) {
        startData();
        orbStream.write_long(v);
    }

    public void writeLong(long v) {
        startData();
        orbStream.write_longlong(v);
    }

    public void writeFloat(float v) {
        startData();
        orbStream.write_float(v);
    }

    public void writeDouble(double v) {
        startData();
        orbStream.write_double(v);
    }

    public void writeBytes(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) s.charAt(i);
        write(bytes, 0, bytes.length);
    }

    public void writeChars(String s) {
        startData();
        // The chars are written as wchars with no length prefix, whereas writeUTF sends a
        // length-carrying wstring.
        orbStream.write_wchar_array(s.toCharArray(), 0, s.length());
    }

    public void writeUTF(String s) {
        startData();
        orbStream.write_wstring(s);
    }

    /**
     * Both flush and close do nothing; the caller owns orbStream.
     */
    public void flush() {
    }

    public void close() {
    }

    /**
     * Keeps put values by name, and writeFields reads them in the class's field order, so the
     * order of put calls does not matter; a repeated put keeps the last value.
     */
    private static class PutFieldImpl extends ObjectOutputStream.PutField {
        private final HashMap values = new HashMap();

        public void put(String name, boolean val) {
            values.put(name, Boolean.valueOf(val));
        }

        public void put(String name, byte val) {
            values.put(name, Byte.valueOf(val));
        }

        public void put(String name, char val) {
            values.put(name, Character.valueOf(val));
        }

        public void put(String name, short val) {
            values.put(name, Short.valueOf(val));
        }

        public void put(String name, int val) {
            values.put(name, Integer.valueOf(val));
        }

        public void put(String name, long val) {
            values.put(name, Long.valueOf(val));
        }

        public void put(String name, float val) {
            values.put(name, Float.valueOf(val));
        }

        public void put(String name, double val) {
            values.put(name, Double.valueOf(val));
        }

        public void put(String name, Object val) {
            values.put(name, val);
        }

        /** Use ObjectOutputStream.writeFields instead. */
        public void write(ObjectOutput out) throws IOException {
            throw new IOException("PutField.write is not supported; use writeFields");
        }
    }
}
