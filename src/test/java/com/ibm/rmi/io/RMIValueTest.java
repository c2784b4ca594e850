/*
 * Round-trips RMI values through the IBM ORB's CDRWriter and CDRReader, and reads hex dumps of
 * streams that another ORB wrote. roundTrip writes one value with a chosen stream format version
 * and reads it back with or without an expected class, and foreign turns a hex string into a
 * CDRInputStream with fixed code sets. The tests cover superclass fields, cycles, writeObject data
 * in formats 1 and 2, readFields, Externalizable, arrays, enums, replacement and resolution,
 * validation, JDK collections and the portable reading path. FVDTest calls several of these tests
 * directly with its test flag on.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.TcsToCharConverter;

import java.io.Serializable;
import java.util.*;

import org.junit.Test;

/** RMI values written by CDRWriter and read by read_value(), and bytes that another ORB wrote. */
public class RMIValueTest {
    /**
     * An ORB of its own, created through ORB.init with the ORBClass property and also used by
     * FVDTest.
     */
    static final org.omg.CORBA.ORB ORB;

    static {
        java.util.Properties props = new java.util.Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB = org.omg.CORBA.ORB.init(new String[0], props);
    }

    static CDRInputStream foreign(String hex) {
        // Two hex digits make each byte; an odd final digit is dropped, and an empty string gives
        // an empty stream.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        CDRInputStream in = new CDRInputStream(ORB, b, b.length);
        // Fixes ISO-8859-1 for chars and UTF-16 for wide chars, so strings in the dump decode
        // without any negotiation.
        in.setCodeSets(TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UTF_16);
        return in;
    }

    @Test
    public void readsWhatAnotherOrbWrote() {
        // a Node cycle: unchunked, Base's fields (c, stamp) then Node's (flag, value, name, next), indirections
        Node a = (Node) foreign("7fffff020000003a524d493a636f6d2e69626d2e726d692e696f2e4e6f64653a31394539444139394134344239343846"
            + "3a443542354636343744384138453741440002005a000000000000000000000901000000000000017fffff0200000023"
            + "49444c3a6f6d672e6f72672f434f5242412f57537472696e6756616c75653a312e30000000000002006100007fffff02"
            + "ffffffffffffff700200000000000000000000000000000000000000000000027fffff02ffffffffffffffa400000002"
            + "00620000ffffffffffffff38").read_value();
        // notSent comes out as 7 here, as it does in the round trip where 0 was set.
        assertEquals("a 1 true 9 Z 7", a.name + " " + a.value + " " + a.flag + " " + a.stamp + " " + a.c + " " + a.notSent);
        assertEquals("b", a.next.name);
        // next.next comes back as a itself, because an indirection closes the cycle.
        assertSame(a, a.next.next);
        // writeObject, stream format 1: chunked; version 1, defaultWriteObject called, fields, then custom data
        Custom c = (Custom) foreign("7fffff0a0000003c524d493a636f6d2e69626d2e726d692e696f2e437573746f6d3a4442453936314331373541453036"
            + "46353a36463443343645384541303739454445000000000801010000000000037fffff0a0000002349444c3a6f6d672e"
            + "6f72672f434f5242412f57537472696e6756616c75653a312e300000000000060000000200780000fffffffe00000001"
            + "000000007fffff0affffffffffffffb8000000060000000200740000fffffffe0000000400000005ffffffff").read_value(Custom.class);
        assertEquals("3 x 5 t", c.a + " " + c.s + " " + c.extra + " " + c.tail);
    }

    static Object roundTrip(Serializable value, int format, Class cls) {
        CDRWriter out = (CDRWriter) ORB.create_output_stream();
        // The format byte becomes the stream format version for writeObject data; the tests use 1
        // and 2.
        out.setStreamFormatVersion((byte) format);
        out.write_value(value);
        CDRReader in = (CDRReader) out.create_input_stream();
        // A null cls reads with no expected class, so the type comes from the stream alone.
        return cls == null ? in.read_value() : in.read_value(cls);
    }

    @Test
    public void serializableWithSuperclassAndCycle() {
        Node a = new Node();
        a.value = -4;
        a.flag = true;
        a.name = "\u00e9a";
        a.stamp = Long.MIN_VALUE;
        a.c = '\u03a9';
        // notSent is set to 0 but expected back as 7, so its value must not come from the stream.
        a.notSent = 0;
        a.next = new Node();
        a.next.next = a;
        for (int i = 0; i < 2; i++) {
            // Read once without and once with the expected class; both reads must rebuild the
            // cycle through a.next.next.
            Node b = (Node) roundTrip(a, 1, i == 0 ? null : Node.class);
            assertEquals("\u00e9a -4 true " + Long.MIN_VALUE + " \u03a9 7", b.name + " " + b.value + " " + b.flag + " " + b.stamp + " " + b.c + " " + b.notSent);
            assertSame(b, b.next.next);
            assertNull(b.next.name);
        }
    }

    @Test
    public void writeObjectWithFormat1And2() {
        Custom c = new Custom();
        c.a = 3;
        c.s = "x";
        c.extra = 5;
        c.tail = Arrays.asList("t");
        // format 1, then format 2 reading past the data: an int, an object
        for (int probe = 0; probe < 3; probe++) {
            // probe is static in Custom, so it is reset to 0 after the loop; probe 0 uses format 1
            // and the others use format 2, and ends records what reading past the data met.
            Custom.probe = probe;
            Custom back = (Custom) roundTrip(c, probe == 0 ? 1 : 2, Custom.class);
            assertEquals("3 x 5 [t]", back.a + " " + back.s + " " + back.extra + " " + back.tail);
            assertEquals(new String[] {"", "EOF", "ODEtrue"}[probe], back.ends);
        }
        Custom.probe = 0;
        NoDefault d = new NoDefault();
        d.v = 4;
        for (int format = 1; format <= 2; format++)
            assertEquals(4, ((NoDefault) roundTrip(d, format, null)).v);
        ReadOnly r = new ReadOnly();
        r.a = 8;
        r = (ReadOnly) roundTrip(r, 2, null);
        assertEquals("8 EOFODEtrue", r.a + " " + r.ends);
        Newer n = new Newer();
        n.a = 2;
        Renamed o = new Renamed();
        o.s = "s";
        for (int format = 1; format <= 2; format++) {
            // A string follows the two values in the list, so reading "after" correctly shows that
            // each value was consumed up to its end.
            List l = (List) roundTrip(new ArrayList(Arrays.asList(n, o, "after")), format, null);
            assertEquals("2 s after", ((Newer) l.get(0)).a + " " + ((Renamed) l.get(1)).s + " " + l.get(2));
        }
    }

    @Test
    public void fieldsExternalizableArraysEnumReplaceResolveValidation() {
        Fields f = new Fields();
        f.n = 6;
        f.lbl = "six";
        f = (Fields) roundTrip(f, 2, null);
        assertEquals("6 six", f.n + " " + f.lbl);
        Ext e = new Ext();
        e.x = 9;
        // e refers to itself, so the read must resolve the inner reference to the outer object.
        e.o = e;
        Ext e2 = (Ext) roundTrip(e, 2, Ext.class);
        assertEquals(9, e2.x);
        assertSame(e2, e2.o);
        assertArrayEquals(new int[] {1, -1}, (int[]) roundTrip(new int[] {1, -1}, 1, null));
        assertArrayEquals(new String[] {"a", null, "a"}, (String[]) roundTrip(new String[] {"a", null, "a"}, 1, String[].class));
        Object[] objects = {"s", Integer.valueOf(3), null, Color.RED, null};
        // The array holds itself as its last element, which must come back as an indirection to
        // the new array.
        objects[4] = objects;
        Object[] back = (Object[]) roundTrip(objects, 1, null);
        assertEquals(Arrays.asList("s", 3, null, Color.RED), Arrays.asList(back).subList(0, 4));
        assertSame(back, back[4]);
        assertSame(Color.GREEN, roundTrip(Color.GREEN, 1, null));
        assertSame(Color.BLUE, roundTrip(Color.BLUE, 1, null)); // a constant with a body: class Color$1
        // Even with Color.class expected, the constant with a body still resolves to the shared
        // BLUE.
        assertSame(Color.BLUE, roundTrip(Color.BLUE, 1, Color.class));
        // A new Single is replaced by ONE on the way, and a Stand by RED.
        assertSame(Single.ONE, roundTrip(new Single(), 1, null));
        assertSame(Color.RED, roundTrip(new Stand(), 1, null));
        Validated.log.clear();
        roundTrip(new Validated(1), 1, null);
        // The log is static and cleared before the call, and after the read it must hold exactly
        // 11, then 1.
        assertEquals(Arrays.asList(11, 1), Validated.log);
    }

    @Test
    public void jdkClasses() {
        ArrayList list = new ArrayList(Arrays.asList("x", Long.valueOf(2)));
        // The list contains itself, so its third element must come back as the new list.
        list.add(list);
        ArrayList back = (ArrayList) roundTrip(list, 2, null);
        assertEquals(Arrays.asList("x", 2L), back.subList(0, 2));
        assertSame(back, back.get(2));
        HashMap map = new HashMap();
        map.put("k", new Date(12345L));
        map.put(Integer.valueOf(1), null);
        // The map holds a null value and a Date, and equals compares the content after the round
        // trip.
        assertEquals(map, roundTrip(map, 1, HashMap.class));
    }

    @Test
    public void portablePath() {
        Node a = new Node();
        a.value = 5;
        a.name = "p";
        // usePortableInterface is a static field, reset in finally so that no other test reads
        // through the portable interface.
        IIOPInputStream.usePortableInterface = true;
        try {
            Node b = (Node) roundTrip(a, 1, Node.class);
            assertEquals("5 p", b.value + " " + b.name);
        } finally {
            IIOPInputStream.usePortableInterface = false;
        }
    }
}
