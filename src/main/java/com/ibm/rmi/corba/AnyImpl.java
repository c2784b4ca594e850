/*
 * Holds one typed CORBA value: a TypeCode plus either the value's CDR bytes in a private stream
 * or, for object references, values, value boxes and abstract interfaces, the Java object itself.
 * Values come in through read_value, which walks the TypeCode with copy to take exactly one value
 * off a stream, or through the insert methods, which reset the type and write a single primitive.
 * They go out through write_value, create_input_stream and the extract methods, which replay the
 * stored bytes. A change of type first drops the old bytes and object, so a stale value never
 * outlives its type.
 */
package com.ibm.rmi.corba;

import java.io.Serializable;
import java.util.Arrays;

import com.ibm.rmi.iiop.CDRWriter;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB's Any. The value is kept as its CDR bytes, written big-endian from offset 0 by walking the
 * TypeCode; object references, values and abstract interfaces are kept as the objects read.
 */
public class AnyImpl extends Any {
    /**
     * Makes the value streams; newWriter casts every output stream it gets to CDRWriter, so this
     * ORB has to hand out CDRWriter streams.
     */
    private final org.omg.CORBA.ORB orb;
    private TypeCode type;
    /**
     * The CDR bytes of a non-object value. They are null after type(TypeCode) until a value is
     * read or inserted, and write_value throws while they are null.
     */
    private CDRWriter data;
    /**
     * The value for the kinds isObjectKind accepts; it is null for every other kind.
     */
    private Object object;

    public AnyImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
        // A new any holds tk_null with an empty stream, so write_value copies nothing instead of
        // throwing BAD_OPERATION.
        type = TypeCodeImpl.primitive(TCKind._tk_null);
        data = newWriter();
    }

    private CDRWriter newWriter() {
        return (CDRWriter) orb.create_output_stream();
    }

    /**
     * Gives the kind after looking through aliases, so an alias of long counts as long for extract
     * and for the object test; a BadKind while unaliasing becomes BAD_TYPECODE.
     */
    private static int realKind(TypeCode tc) {
        try {
            return TypeCodeImpl.unalias(tc).kind().value();
        } catch (UserException e) {
            throw new BAD_TYPECODE(e.toString());
        }
    }

    /**
     * These kinds are kept as Java objects and written back through the stream's object and value
     * methods instead of as stored bytes.
     */
    private static boolean isObjectKind(int kind) {
        return kind == TCKind._tk_objref || kind == TCKind._tk_value || kind == TCKind._tk_value_box
            || kind == TCKind._tk_abstract_interface;
    }

    public TypeCode type() {
        return type;
    }

    /**
     * Setting a type discards the old value. Until read_value or an insert runs, write_value
     * throws for non-object kinds, and an object kind writes a null object.
     */
    public void type(TypeCode tc) {
        type = tc;
        data = null;
        object = null;
    }

    /** Reads exactly the value that tc describes. */
    public void read_value(InputStream in, TypeCode tc) {
        type(tc);
        int kind = realKind(tc);
        if (isObjectKind(kind)) {
            object = readObject(in, kind);
        } else {
            data = newWriter();
            // copy takes exactly the bytes of one tc value from in, leaving in just after it.
            copy(tc, in, data);
        }
    }

    /**
     * Replays the stored value through copy instead of copying raw octets, so out lays the value
     * down with its own alignment and code sets rather than those of offset 0.
     */
    public void write_value(OutputStream out) {
        int kind = realKind(type);
        if (isObjectKind(kind))
            writeObject(out, kind, object);
        else if (data == null)
            throw new BAD_OPERATION("The any has no value", 0, CompletionStatus.COMPLETED_NO);
        else
            copy(type, data.create_input_stream(), out);
    }

    public OutputStream create_output_stream() {
        return orb.create_output_stream();
    }

    public InputStream create_input_stream() {
        CDRWriter value = data;
        // Without stored bytes (an object kind, or no value yet) the value is first written into a
        // fresh stream; for a non-object kind with no value, write_value throws BAD_OPERATION
        // here.
        if (value == null) {
            value = newWriter();
            write_value(value);
        }
        return value.create_input_stream();
    }

    public boolean equal(Any any) {
        if (!type.equal(any.type()))
            return false;
        // Both sides are written into fresh streams from offset 0, so equal values give identical
        // bytes; the other any is written through its own write_value, whatever its class.
        CDRWriter mine = newWriter(), theirs = newWriter();
        write_value(mine);
        any.write_value(theirs);
        return Arrays.equals(mine.toByteArray(), theirs.toByteArray());
    }

    // Reads one value of type tc from in and writes it to out
    private void copy(TypeCode tc, InputStream in, OutputStream out) {
        try {
            int kind = tc.kind().value();
            switch (kind) {
            case TCKind._tk_null:
            case TCKind._tk_void:
                break;
            // Kinds of the same CDR size share one read and write pair, and the bits pass
            // unchanged: ushort travels as short; ulong, float and enum as a 4-octet long;
            // ulonglong and double as an 8-octet longlong; boolean as an octet.
            case TCKind._tk_short:
            case TCKind._tk_ushort:
                out.write_short(in.read_short());
                break;
            case TCKind._tk_long:
            case TCKind._tk_ulong:
            case TCKind._tk_float:
            case TCKind._tk_enum:
                out.write_long(in.read_long());
                break;
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
            case TCKind._tk_double:
                out.write_longlong(in.read_longlong());
                break;
            case TCKind._tk_boolean:
            case TCKind._tk_octet:
                out.write_octet(in.read_octet());
                break;
            case TCKind._tk_char:
                out.write_char(in.read_char());
                break;
            case TCKind._tk_wchar:
                out.write_wchar(in.read_wchar());
                break;
            case TCKind._tk_string:
                out.write_string(in.read_string());
                break;
            case TCKind._tk_wstring:
                out.write_wstring(in.read_wstring());
                break;
            case TCKind._tk_any:
                out.write_any(in.read_any());
                break;
            case TCKind._tk_TypeCode:
                out.write_TypeCode(in.read_TypeCode());
                break;
            case TCKind._tk_Principal:
                // A Principal is a long length and then that many octets.
                int size = in.read_long();
                out.write_long(size);
                copyOctets(in, out, size);
                break;
            case TCKind._tk_fixed:
                // Fixed is packed decimal, one half-octet per digit plus a sign half-octet,
                // rounded up: 5 digits give (5+2)/2 = 3 octets, and 4 digits also give 3.
                copyOctets(in, out, (tc.fixed_digits() + 2) / 2);
                break;
            case TCKind._tk_objref:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_abstract_interface:
                // Object kinds nested in a constructed value are decoded and encoded again, not
                // copied as bytes.
                writeObject(out, kind, readObject(in, kind));
                break;
            case TCKind._tk_alias:
                // An alias has no bytes of its own; its value is that of the aliased type.
                copy(tc.content_type(), in, out);
                break;
            case TCKind._tk_except:
                out.write_string(in.read_string()); // the repository id, then the members
                // fall through
            case TCKind._tk_struct:
                // Struct members follow one another with no count on the wire.
                for (int i = 0; i < tc.member_count(); i++)
                    copy(tc.member_type(i), in, out);
                break;
            case TCKind._tk_union:
                copyUnion(tc, in, out);
                break;
            case TCKind._tk_sequence:
                // A sequence carries its element count ahead of the elements, while an array's
                // count comes only from its TypeCode.
                int count = in.read_long();
                out.write_long(count);
                for (int i = 0; i < count; i++)
                    copy(tc.content_type(), in, out);
                break;
            case TCKind._tk_array:
                for (int i = 0; i < tc.length(); i++)
                    copy(tc.content_type(), in, out);
                break;
            default:
                // Any other kind, native for instance, has no value that can be copied, so it is
                // refused.
                throw new MARSHAL("Unexpected type " + kind + " in any", 1229125804, CompletionStatus.COMPLETED_NO);
            }
        } catch (UserException e) {
            // A BadKind or Bounds from a TypeCode that lacks a parameter its kind needs comes out
            // as BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString());
        }
    }

    // The member is the one whose label has the discriminator's CDR bytes, else the default one
    private void copyUnion(TypeCode tc, InputStream in, OutputStream out) throws UserException {
        TypeCode discriminator = tc.discriminator_type();
        // The discriminator goes into a scratch stream first, so its bytes can be matched against
        // each label and then passed on to out.
        CDRWriter value = newWriter();
        copy(discriminator, in, value);
        copy(discriminator, value.create_input_stream(), out);
        // default_index is -1 when the union has no default member; if no label matches either,
        // nothing follows the discriminator.
        int member = tc.default_index();
        for (int i = 0; i < tc.member_count(); i++) {
            // The default member's label is an octet placeholder, not a discriminator value, so it
            // is never matched.
            if (i == tc.default_index())
                continue;
            CDRWriter label = newWriter();
            // Each label is written from offset 0, just like the discriminator: a long
            // discriminator 2 gives 00 00 00 02, the same bytes as a label holding long 2.
            tc.member_label(i).write_value(label);
            if (Arrays.equals(label.toByteArray(), value.toByteArray())) {
                member = i;
                break;
            }
        }
        if (member >= 0)
            copy(tc.member_type(member), in, out);
    }

    private static void copyOctets(InputStream in, OutputStream out, int size) {
        byte[] octets = new byte[size];
        in.read_octet_array(octets, 0, size);
        out.write_octet_array(octets, 0, size);
    }

    /**
     * Value and value_box go through read_value and abstract interfaces through
     * read_abstract_interface; both need a CORBA 2.3 stream, and the cast fails otherwise.
     */
    private static Object readObject(InputStream in, int kind) {
        if (kind == TCKind._tk_objref)
            return in.read_Object();
        org.omg.CORBA_2_3.portable.InputStream in23 = (org.omg.CORBA_2_3.portable.InputStream) in;
        return kind == TCKind._tk_abstract_interface ? in23.read_abstract_interface() : in23.read_value();
    }

    private static void writeObject(OutputStream out, int kind, Object value) {
        if (kind == TCKind._tk_objref) {
            out.write_Object((org.omg.CORBA.Object) value);
            return;
        }
        // Mirrors readObject, so the same kinds need a CORBA 2.3 output stream.
        org.omg.CORBA_2_3.portable.OutputStream out23 = (org.omg.CORBA_2_3.portable.OutputStream) out;
        if (kind == TCKind._tk_abstract_interface)
            out23.write_abstract_interface(value);
        else
            out23.write_value((Serializable) value);
    }

    // Starts a value of a primitive kind
    private OutputStream insert(int kind) {
        // Sets the type to the plain primitive kind and starts an empty stream for the one value
        // the caller then writes.
        type(TypeCodeImpl.primitive(kind));
        data = newWriter();
        return data;
    }

    // The value, if this any holds the kind
    private InputStream extract(int kind) {
        // The held kind, after unaliasing, has to match, and a non-object kind also needs stored
        // bytes. For object kinds the stream returned is null, and callers read object instead.
        if (realKind(type) != kind || (data == null && !isObjectKind(kind)))
            throw new BAD_OPERATION("The any holds no value of kind " + kind, 0, CompletionStatus.COMPLETED_NO);
        return data == null ? null : data.create_input_stream();
    }

    public short extract_short() {
        return extract(TCKind._tk_short).read_short();
    }

    public void insert_short(short value) {
        insert(TCKind._tk_short).write_short(value);
    }

    public int extract_long() {
        return extract(TCKind._tk_long).read_long();
    }

    public void insert_long(int value) {
        insert(TCKind._tk_long).write_long(value);
    }

    public long extract_longlong() {
        return extract(TCKind._tk_longlong).read_longlong();
    }

    public void insert_longlong(long value) {
        insert(TCKind._tk_longlong).write_longlong(value);
    }

    public short extract_ushort() {
        // ushort and ulong come back in signed Java types: a ushort of 65535 reads as -1.
        return extract(TCKind._tk_ushort).read_ushort();
    }

    public void insert_ushort(short value) {
        insert(TCKind._tk_ushort).write_ushort(value);
    }

    public int extract_ulong() {
        return extract(TCKind._tk_ulong).read_ulong();
    }

    public void insert_ulong(int value) {
        insert(TCKind._tk_ulong).write_ulong(value);
    }

    public long extract_ulonglong() {
        return extract(TCKind._tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long value) {
        insert(TCKind._tk_ulonglong).write_ulonglong(value);
    }

    public float extract_float() {
        return extract(TCKind._tk_float).read_float();
    }

    public void insert_float(float value) {
        insert(TCKind._tk_float).write_float(value);
    }

    public double extract_double() {
        return extract(TCKind._tk_double).read_double();
    }

    public void insert_double(double value) {
        insert(TCKind._tk_double).write_double(value);
    }

    public boolean extract_boolean() {
        return extract(TCKind._tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean value) {
        insert(TCKind._tk_boolean).write_boolean(value);
    }

    public char extract_char() {
        return extract(TCKind._tk_char).read_char();
    }

    public void insert_char(char value) {
        insert(TCKind._tk_char).write_char(value);
    }

    public char extract_wchar() {
        return extract(TCKind._tk_wchar).read_wchar();
    }

    public void insert_wchar(char value) {
        insert(TCKind._tk_wchar).write_wchar(value);
    }

    public byte extract_octet() {
        return extract(TCKind._tk_octet).read_octet();
    }

    public void insert_octet(byte value) {
        insert(TCKind._tk_octet).write_octet(value);
    }

    public Any extract_any() {
        // insert_any wrote the nested any whole, TypeCode and value, so read_any rebuilds both.
        return extract(TCKind._tk_any).read_any();
    }

    public void insert_any(Any value) {
        insert(TCKind._tk_any).write_any(value);
    }

    public String extract_string() {
        return extract(TCKind._tk_string).read_string();
    }

    public void insert_string(String value) {
        insert(TCKind._tk_string).write_string(value);
    }

    public String extract_wstring() {
        return extract(TCKind._tk_wstring).read_wstring();
    }

    public void insert_wstring(String value) {
        insert(TCKind._tk_wstring).write_wstring(value);
    }

    public TypeCode extract_TypeCode() {
        return extract(TCKind._tk_TypeCode).read_TypeCode();
    }

    public void insert_TypeCode(TypeCode value) {
        insert(TCKind._tk_TypeCode).write_TypeCode(value);
    }

    public org.omg.CORBA.Object extract_Object() {
        // Called only for its kind check, because the reference lives in object and not in the
        // byte stream.
        extract(TCKind._tk_objref);
        return (org.omg.CORBA.Object) object;
    }

    public void insert_Object(org.omg.CORBA.Object value) {
        // Uses the TypeCode of CORBA::Object itself.
        insert_Object(value, new TypeCodeImpl(TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object"));
    }

    public void insert_Object(org.omg.CORBA.Object value, TypeCode tc) {
        // Aliases of an objref TypeCode pass, since realKind looks through them.
        if (realKind(tc) != TCKind._tk_objref)
            throw new BAD_PARAM("Not an object reference TypeCode", 0, CompletionStatus.COMPLETED_NO);
        type(tc);
        object = value;
    }

    public Serializable extract_Value() {
        int kind = realKind(type);
        // Both value and value_box anys pass: the kind asked for is value_box only when the any
        // holds one and tk_value otherwise, so any other kind fails the check.
        extract(kind == TCKind._tk_value_box ? kind : TCKind._tk_value);
        return (Serializable) object;
    }

    public void insert_Value(Serializable value) {
        // Only the two-argument form stores a value; this one always throws NO_IMPLEMENT.
        throw new NO_IMPLEMENT("insert_Value needs the value's TypeCode here", 0, CompletionStatus.COMPLETED_NO);
    }

    public void insert_Value(Serializable value, TypeCode tc) {
        // The TypeCode's kind is not checked here; write_value later picks write_value or
        // write_abstract_interface by that kind.
        type(tc);
        object = value;
    }
}
