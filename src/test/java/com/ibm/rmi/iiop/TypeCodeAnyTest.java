/*
 * Checks this ORB's handling of TypeCodes and anys. Anys are written and read back, and the stream
 * must stand exactly after each one. TypeCodes are read from hand-built bytes with indirections,
 * and unions and enums must select their members. Error cases are checked, as are the optimized
 * any reads that return the value itself. A value for an any is made by writing its fields into a
 * separate stream and reading them with read_value against a TypeCode. ORB is CDRCoreTest's shared
 * ORB, and LONG is its long TypeCode.
 */
package com.ibm.rmi.iiop;

import static com.ibm.rmi.iiop.CDRCoreTest.hex;
import static org.junit.Assert.*;

import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;

/** TypeCodes and anys, on hand-built and written bytes. */
public class TypeCodeAnyTest {
    static final org.omg.CORBA.ORB ORB = CDRCoreTest.ORB;
    static final TypeCode LONG = ORB.get_primitive_tc(TCKind.tk_long);

    @Test
    public void anysReadBackAndTheStreamStandsAfterThem() {
        TypeCode point = ORB.create_struct_tc("IDL:Point:1.0", "Point", new StructMember[] {
            new StructMember("tag", ORB.get_primitive_tc(TCKind.tk_octet), null),
            new StructMember("x", ORB.get_primitive_tc(TCKind.tk_double), null)});
        // Bound 0 makes the sequence unbounded.
        TypeCode shorts = ORB.create_sequence_tc(0, ORB.get_primitive_tc(TCKind.tk_short));
        CDRWriter out = CDRCoreTest.out();
        out.write_octet((byte) 5); // so that the double is aligned differently in the stream and in the any
        Any any = ORB.create_any();
        any.insert_long(-7);
        // write_any puts the TypeCode before the value, so each any can be read back without
        // knowing its type in advance.
        out.write_any(any);
        any.insert_string("hello");
        out.write_any(any);
        CDRWriter value = CDRCoreTest.out();
        value.write_octet((byte) 1);
        value.write_double(2.5);
        Any struct = ORB.create_any();
        // read_value reads the octet and the aligned double from value's stream into the any,
        // guided by the point TypeCode.
        struct.read_value(value.create_input_stream(), point);
        out.write_any(struct);
        value = CDRCoreTest.out();
        // A sequence is its element count followed by its elements: 2, then 3 and 4.
        value.write_long(2);
        value.write_short((short) 3);
        value.write_short((short) 4);
        Any seq = ORB.create_any();
        seq.read_value(value.create_input_stream(), shorts);
        out.write_any(seq);
        out.write_octet((byte) 9);

        CDRReader in = (CDRReader) out.create_input_stream();
        assertEquals(5, in.read_octet());
        assertEquals(-7, in.read_any().extract_long());
        assertEquals("hello", in.read_any().extract_string());
        Any struct2 = in.read_any();
        assertTrue(struct2.type().equal(point));
        // equal compares contents as well, so the struct's fields survived the move to a different
        // alignment.
        assertTrue(struct2.equal(struct));
        InputStream fields = struct2.create_input_stream();
        assertEquals(1, fields.read_octet());
        assertEquals(2.5, fields.read_double(), 0);
        Any seq2 = in.read_any();
        assertTrue(seq2.type().equal(shorts));
        InputStream items = seq2.create_input_stream();
        assertEquals(2, items.read_long());
        assertEquals(3, items.read_short());
        assertEquals(4, items.read_short());
        // The trailing octet comes right after the last any and nothing follows, so each read_any
        // consumed exactly what write_any wrote.
        assertEquals(9, in.read_octet());
        assertTrue(in.isAtEnd());
    }

    @Test
    public void handBuiltRecursiveRepeatedBoundedAndValueTypeCodes() throws Exception {
        // An indirection is the marker ffffffff followed by a signed offset counted from the
        // offset's own position. ffffffb4 is -76 and sits at position 76, so it points to 0;
        // ffffffa8 is -88 at position 88, again 0. The inner sequence encapsulation is big-endian
        // inside a little-endian one.
        CDRInputStream in = hex("0000000f 0000004c" // struct, encapsulation of 76 octets
            + " 01000000 0d000000 49444c3a4e6f64653a312e3000 000000" // little-endian; "IDL:Node:1.0"
            + " 05000000 4e6f646500 000000 01000000 05000000 6b69647300 000000" // "Node", 1 member "kids"
            + " 13000000 10000000" // sequence, encapsulation of 16 octets
            + " 00000000 ffffffff ffffffb4 00000000" // big-endian; indirection to position 0; bound 0
            + " ffffffff ffffffa8" // the same struct again, through an indirection to position 0
            + " 00000012 00000008" // string<8>
            + " 0000001d 00000032 00000000 0000000a 49444c3a563a312e3000 0000" // value "IDL:V:1.0"
            + " 00000002 5600 0000 00000000" // "V", no modifier (a short), no concrete base (tk_null)
            + " 00000001 00000002 7800 0000 00000003 0001"); // member "x", long, public
        TypeCode node = in.read_TypeCode();
        assertEquals(TCKind.tk_struct, node.kind());
        assertEquals("IDL:Node:1.0", node.id());
        assertEquals("Node", node.name());
        assertEquals("kids", node.member_name(0));
        TypeCode kids = node.member_type(0);
        assertEquals(TCKind.tk_sequence, kids.kind());
        assertEquals(0, kids.length());
        // The indirection resolves to the struct still being read, so the recursion yields the
        // same object, not a copy.
        assertSame(node, kids.content_type());
        // A later indirection to position 0 returns the TypeCode already read there.
        assertSame(node, in.read_TypeCode());
        TypeCode bounded = in.read_TypeCode();
        assertEquals(TCKind.tk_string, bounded.kind());
        assertEquals(8, bounded.length());
        TypeCode value = in.read_TypeCode();
        assertEquals(TCKind.tk_value, value.kind());
        assertEquals("IDL:V:1.0", value.id());
        assertEquals(0, value.type_modifier());
        assertNull(value.concrete_base_type());
        assertEquals("x", value.member_name(0));
        assertEquals(TCKind.tk_long, value.member_type(0).kind());
        assertEquals(PUBLIC_MEMBER.value, value.member_visibility(0));
        assertTrue(in.isAtEnd());

        // what the writer makes of them reads back equal, the recursion again through an indirection
        CDRWriter out = CDRCoreTest.out();
        // node's member is a sequence of node itself, so the writer must emit an indirection to
        // close the cycle.
        out.write_TypeCode(node);
        out.write_TypeCode(value);
        CDRReader back = (CDRReader) out.create_input_stream();
        TypeCode node2 = back.read_TypeCode();
        assertTrue(node2.equal(node));
        // The reader rebuilds the cycle, so node2 is the content type of its own member.
        assertSame(node2, node2.member_type(0).content_type());
        assertTrue(back.read_TypeCode().equal(value));
        assertTrue(back.isAtEnd());
    }

    @Test
    public void unionEnumAndNestedStructsRoundTripAndSelectTheirMember() throws Exception {
        TypeCode item = ORB.create_struct_tc("IDL:Item:1.0", "Item", new StructMember[] {
            new StructMember("n", LONG, null)});
        TypeCode bag = ORB.create_struct_tc("IDL:Bag:1.0", "Bag", new StructMember[] {
            new StructMember("items", ORB.create_sequence_tc(0, item), null),
            new StructMember("label", ORB.create_string_tc(10), null)});
        TypeCode color = ORB.create_enum_tc("IDL:Color:1.0", "Color", new String[] {"red", "green"});
        Any one = ORB.create_any();
        one.insert_long(1);
        Any dflt = ORB.create_any();
        dflt.insert_octet((byte) 0);
        TypeCode u = ORB.create_union_tc("IDL:U:1.0", "U", LONG, new UnionMember[] {
            new UnionMember("s", one, ORB.create_string_tc(0), null), new UnionMember("c", dflt, color, null)});
        CDRWriter out = CDRCoreTest.out();
        out.write_TypeCode(bag);
        out.write_TypeCode(u);
        out.write_long(1); // discriminator 1 selects "s"
        out.write_string("x");
        out.write_long(5); // any other selects the default member "c"
        // The enum value green, index 1, as the content of c.
        out.write_long(1);
        // Read right after the second union, this octet shows that each union read consumed only
        // the discriminator and the selected member.
        out.write_octet((byte) 7);

        CDRReader in = (CDRReader) out.create_input_stream();
        TypeCode bag2 = in.read_TypeCode();
        assertTrue(bag2.equal(bag));
        assertEquals("IDL:Item:1.0", bag2.member_type(0).content_type().id());
        TypeCode u2 = in.read_TypeCode();
        assertTrue(u2.equal(u));
        // Index 1 is c, the default member.
        assertEquals(1, u2.default_index());
        assertEquals(1, u2.member_label(0).extract_long());
        assertEquals("green", u2.member_type(1).member_name(1));
        Any a = ORB.create_any();
        // Reads discriminator 1, picks s and reads its string; the any's stream then gives both
        // back in order.
        a.read_value(in, u2);
        InputStream v = a.create_input_stream();
        assertEquals(1, v.read_long());
        assertEquals("x", v.read_string());
        a.read_value(in, u2);
        v = a.create_input_stream();
        assertEquals(5, v.read_long());
        assertEquals(1, v.read_long());
        assertEquals(7, in.read_octet());

        // a simple TypeCode used twice goes out twice in full: indirections only name TypeCodes with ids
        out = CDRCoreTest.out();
        out.write_TypeCode(ORB.create_struct_tc("IDL:t/P2:1.0", "P2", new StructMember[] {
            new StructMember("a", LONG, null), new StructMember("b", LONG, null)}));
        assertArrayEquals(CDRCoreTest.bytes("0000000f 0000003c 00000000 0000000d 49444c3a742f50323a312e30 00000000"
            + " 00000003 50320000 00000002 00000002 61000000 00000003 00000002 62000000 00000003"), out.toByteArray());

        // aliases and names count for equal, not for equivalent; a recursive sequence names its struct
        TypeCode alias = ORB.create_alias_tc("IDL:L:1.0", "L", LONG);
        assertFalse(alias.equal(LONG));
        // equivalent looks through aliases and ignores names; equal does neither.
        assertTrue(alias.equivalent(LONG));
        TypeCode renamed = ORB.create_struct_tc("IDL:Item:1.0", "Other", new StructMember[] {
            new StructMember("m", LONG, null)});
        assertFalse(renamed.equal(item));
        assertTrue(renamed.equivalent(item));
        TypeCode tree = ORB.create_struct_tc("IDL:T:1.0", "T", new StructMember[] {
            new StructMember("kids", ORB.create_recursive_sequence_tc(0, 1), null)});
        assertSame(tree, tree.member_type(0).content_type());
    }

    @Test
    public void wrongKindsBadIndirectionsAndBounds() throws Exception {
        // readAnyOpt and fast_readAnyOpt take only objects, values and abstract interfaces
        try {
            // A short TypeCode and its value, neither an object, value nor abstract interface, so
            // each optimized read refuses it with its own minor code.
            hex("00000002 0007").readAnyOpt();
            fail();
        } catch (MARSHAL expected) {
            assertEquals(1229125804, expected.minor);
        }
        try {
            hex("00000002 0007").fast_readAnyOpt();
            fail();
        } catch (MARSHAL expected) {
            assertEquals(1229125810, expected.minor);
        }
        try {
            // The offset -8 at position 4 points to -4, before the stream starts.
            hex("ffffffff fffffff8").read_TypeCode(); // points before the stream
            fail();
        } catch (MARSHAL expected) {
        }
        try {
            // A primitive TypeCode has no id.
            LONG.id();
            fail();
        } catch (BadKind expected) {
        }
        try {
            // A one-member enum accepts only index 0.
            ORB.create_enum_tc("IDL:E:1.0", "E", new String[] {"a"}).member_name(1);
            fail();
        } catch (Bounds expected) {
        }
        Any any = ORB.create_any();
        any.insert_long(3);
        try {
            // Extraction must match the type held by the any.
            any.extract_string();
            fail();
        } catch (BAD_OPERATION expected) {
        }
    }

    @Test
    public void optAnysOfValuesObjectsAbstractInterfacesAndCollocatedReferences() {
        ObjectImpl servant = new ObjectImpl() {
            public String[] _ids() {
                return new String[] {"IDL:T:1.0"};
            }
        };
        // Connected so that the optimized reads can resolve the written references to the servant
        // itself.
        ORB.connect(servant);
        CDRWriter out = (CDRWriter) ORB.create_output_stream();
        // Writes the same three TypeCode and value pairs twice: the first round for readAnyOpt,
        // the second for fast_readAnyOpt.
        for (int round = 0; round < 2; round++) {
            encapsulated(out, TCKind._tk_value_box, "IDL:omg.org/CORBA/WStringValue:1.0", ORB.create_wstring_tc(0));
            out.write_value("hello");
            out.write_TypeCode(ORB.create_interface_tc("IDL:T:1.0", "T"));
            out.write_Object(servant);
            encapsulated(out, TCKind._tk_abstract_interface, "IDL:T:1.0", null);
            out.write_abstract_interface(servant);
        }
        out.write_long(-16); // the collocated value tag, then the cross-reference pointer
        out.write_long(5);
        CDRInputStream in = (CDRInputStream) out.create_input_stream();
        // readAnyOpt returns the value itself, not an Any.
        assertEquals("hello", in.readAnyOpt());
        assertSame(servant, in.readAnyOpt());
        assertSame(servant, in.readAnyOpt());
        assertEquals("hello", in.fast_readAnyOpt());
        assertSame(servant, in.fast_readAnyOpt());
        assertSame(servant, in.fast_readAnyOpt());
        // The tag -16 is read as a cross-reference only in collocated mode; the reader then
        // returns a marker holding the pointer instead of a value.
        in.setIsCollocated(true);
        assertEquals(5, ((CDRReader.COLLOCATED_REF_VALUE) in.fast_readAnyOpt()).getCrossRefPointer());
        // Undoes the connect on the shared ORB.
        ORB.disconnect(servant);
    }

    // A TypeCode of the kind with id, name and an optional content type in its encapsulation
    static void encapsulated(CDRWriter out, int kind, String id, TypeCode content) {
        // The encapsulation is built on its own writer so that its length is known before it is
        // written. It holds the id, an empty name and, for a value box, the content TypeCode.
        CDRWriter enc = out.newEncapsulation();
        enc.write_string(id);
        enc.write_string("");
        if (content != null)
            enc.write_TypeCode(content);
        byte[] bytes = enc.toByteArray();
        // Kind, then the encapsulation as a sequence of octets: its length followed by its bytes.
        out.write_long(kind);
        out.write_long(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);
    }
}
