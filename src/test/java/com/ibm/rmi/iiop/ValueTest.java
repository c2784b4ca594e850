/*
 * Checks that IDL values written by CDRWriter come back through CDRReader or CDRInputStream with
 * the same content, and that a second write of the same object reads back as the identical
 * instance. Account is a streamable value, and Custom is a custom value that nests an Account and
 * an enclosed value between start_value and end_value. Their factories are either registered in
 * the static block on the ORB shared with CDRCoreTest or found by name. One test reads the wire
 * layout word by word, and another feeds a hand-built byte stream through a factory that records
 * what it can read.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.io.Serializable;

import org.junit.Test;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringValueHelper;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CosNaming.NameComponent;

/** IDL values written by CDRWriter and read back, and a hand-built value encoding. */
public class ValueTest {
    /**
     * The ORB from CDRCoreTest, cast to the CORBA 2.3 type so that value factories can be
     * registered on it; registrations made here remain for every test that uses that ORB.
     */
    static final org.omg.CORBA_2_3.ORB ORB = (org.omg.CORBA_2_3.ORB) CDRCoreTest.ORB;
    /**
     * Repository id of Custom, used both by its _truncatable_ids and by the factory registration
     * in the static block, so the two must match for the reader to find the factory.
     */
    static final String CUSTOM_ID = "IDL:com/ibm/rmi/iiop/ValueTest$Custom:1.0";

    /**
     * _write and _read move the single balance as a CDR long, in the same order; _type returns
     * null, so no TypeCode is available for this value.
     */
    public static class Account implements StreamableValue {
        public int balance;

        public String[] _truncatable_ids() {
            return new String[] {"IDL:com/ibm/rmi/iiop/ValueTest$Account:1.0"};
        }

        public org.omg.CORBA.TypeCode _type() {
            return null;
        }

        public void _write(OutputStream os) {
            os.write_long(balance);
        }

        public void _read(InputStream is) {
            balance = is.read_long();
        }

        public String toString() {
            return "A" + balance;
        }
    }

    // found by its name, as IDL compilers generate it
    public static class AccountDefaultFactory implements ValueFactory {
        /**
         * Hands the stream a fresh Account whose state the stream then fills in.
         */
        public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) {
            return in.read_value(new Account());
        }
    }

    /** A nested value and custom data enclosed with start_value/end_value. */
    public static class Custom implements CustomValue {
        public int n;
        public Serializable inner;

        public String[] _truncatable_ids() {
            return new String[] {CUSTOM_ID};
        }

        /**
         * The write order is n, the nested value, an enclosed value holding n / 2.0, then n as an
         * octet; unmarshal must read in exactly this order, and for n = 4 the enclosure carries
         * 2.0 and the octet 4.
         */
        public void marshal(DataOutputStream os) {
            os.write_long(n);
            os.write_Value(inner);
            ((ValueOutputStream) os).start_value("IDL:enclosure:1.0");
            os.write_double(n / 2.0);
            ((ValueOutputStream) os).end_value();
            os.write_octet((byte) n);
        }

        /**
         * Mirrors marshal step by step and checks the enclosed double and the trailing octet
         * against n, so a misplaced read inside the custom data fails the test at this point.
         */
        public void unmarshal(DataInputStream is) {
            n = is.read_long();
            inner = is.read_Value();
            ((ValueInputStream) is).start_value();
            assertEquals(n / 2.0, is.read_double(), 0);
            ((ValueInputStream) is).end_value();
            assertEquals(n, is.read_octet());
        }

        public String toString() {
            return "C" + n + inner;
        }
    }

    static {
        // Registers Custom's factory under CUSTOM_ID when the class loads, so reads of that
        // repository id build a Custom and let its unmarshal fill it.
        ORB.register_value_factory(CUSTOM_ID, new ValueFactory() {
            public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) {
                return in.read_value(new Custom());
            }
        });
    }

    // valuetype AccountBox sequence<Account>; found by its name too
    public static class AccountBoxHelper implements BoxedValueHelper {
        /**
         * Reads a length, then that many Account values; each element goes through read_value, so
         * it can be the target of a later indirection.
         */
        public Serializable read_value(InputStream is) {
            Account[] a = new Account[is.read_long()];
            for (int i = 0; i < a.length; i++)
                a[i] = (Account) ((org.omg.CORBA_2_3.portable.InputStream) is).read_value();
            return a;
        }

        /**
         * Writes the layout that read_value expects: the array length as a long, then each Account
         * as a value.
         */
        public void write_value(OutputStream os, Serializable v) {
            os.write_long(((Account[]) v).length);
            for (Account a : (Account[]) v)
                ((org.omg.CORBA_2_3.portable.OutputStream) os).write_value(a);
        }

        public String get_id() {
            return "IDL:com/ibm/rmi/iiop/ValueTest$AccountBox:1.0";
        }
    }

    /**
     * Compares a NameComponent by id and kind, and any other value by String.valueOf, for example
     * "C6A9" for custom(6, 9).
     */
    static String text(Object v) {
        return v instanceof NameComponent ? ((NameComponent) v).id + "/" + ((NameComponent) v).kind : String.valueOf(v);
    }

    /**
     * Builds a Custom holding n and a new Account with the given balance as its nested value.
     */
    static Custom custom(int n, int balance) {
        Custom custom = new Custom();
        custom.n = n;
        custom.inner = new Account();
        ((Account) custom.inner).balance = balance;
        return custom;
    }

    @Test
    public void eachValueKindReadsBackAndTheSecondTimeByIndirection() {
        // Each value is written twice in a row; the second write must become an indirection, which
        // the reader returns as the same object it built the first time.
        Serializable[] values = {"text", java.util.ArrayList.class, new NameComponent("id", "kind"), custom(5, 1).inner,
            custom(6, 9)};
        CDRWriter out = CDRCoreTest.out();
        for (Serializable v : values) {
            out.write_value(v);
            out.write_value(v);
        }
        // A boxed string written with its helper ends the stream, and it must be read with the
        // same helper before isAtEnd can hold.
        out.write_value("boxed", new StringValueHelper());
        CDRReader in = (CDRReader) out.create_input_stream();
        for (Serializable v : values) {
            Serializable first = in.read_value();
            assertEquals(text(v), text(first));
            assertSame(first, in.read_value());
        }
        assertEquals("boxed", in.read_value(new StringValueHelper()));
        assertTrue(in.isAtEnd());
    }

    @Test
    public void boxHoldingAValueAndValuesReadWithNoExpectedClass() {
        CDRWriter out = CDRCoreTest.out();
        // Two single-element boxes: each is written through the helper, then its element alone,
        // then the box again, so both later writes are indirections.
        Account[][] boxes = {{new Account()}, {new Account()}};
        for (Account[] box : boxes) {
            out.write_value(box, new AccountBoxHelper());
            out.write_value(box[0]);
            out.write_value(box, new AccountBoxHelper());
        }
        for (int i = 0; i < 2; i++) {
            // Each Account is followed by a long 9, which shows that the reader stops exactly at
            // the end of the value.
            out.write_value(custom(0, i).inner);
            out.write_long(9);
        }
        CDRReader in = (CDRReader) out.create_input_stream();
        for (int i = 0; i < 2; i++) {
            // The first box is read with its helper and the second with none, so the reader has to
            // locate a helper by itself.
            Account[] box = (Account[]) (i == 0 ? in.read_value(new AccountBoxHelper()) : in.read_value());
            assertSame(box[0], in.read_value());
            assertSame(box, in.read_value());
        }
        // A null expected class on both read_value and fast_read_value still yields the Account,
        // A0 then A1.
        assertEquals("A0", String.valueOf(in.read_value((Class) null)));
        assertEquals(9, in.read_long());
        assertEquals("A1", String.valueOf(in.fast_read_value((Class) null)));
        assertEquals(9, in.read_long());
    }

    @Test
    public void chunksNestingAndEndTagsOnTheWire() {
        CDRWriter out = CDRCoreTest.out();
        // custom(4, 2) gives n = 4 and a nested Account with balance 2, and the numbers below
        // trace that value.
        out.write_value(custom(4, 2));
        // A plain CDRInputStream over the written bytes reads the encoding back as primitives
        // instead of as values.
        CDRInputStream in = new CDRInputStream(ORB, out.toByteArray(), out.get_offset());
        assertEquals(0x7fffff0a, in.read_long()); // chunked, one repository id
        assertEquals(CUSTOM_ID, in.read_string());
        assertEquals(4, in.read_long()); // chunk: n
        assertEquals(4, in.read_long());
        assertEquals(0x7fffff0a, in.read_long()); // the nested value is chunked too
        in.read_string();
        // The nested Account's chunk: length 4, balance 2, then end tag -2, which closes the
        // second nesting level.
        assertArrayEquals(new int[] {4, 2, -2}, new int[] {in.read_long(), in.read_long(), in.read_long()});
        assertEquals(0x7fffff0a, in.read_long()); // the enclosure
        assertEquals("IDL:enclosure:1.0", in.read_string());
        // 12 is 4 bytes of padding to align the double plus the double's 8 bytes, and 4 / 2.0
        // gives 2.0.
        assertEquals(12, in.read_long()); // pad and double
        assertEquals(2.0, in.read_double(), 0);
        // -2 ends the enclosure, then a chunk of length 1 holds the octet n.
        assertArrayEquals(new int[] {-2, 1}, new int[] {in.read_long(), in.read_long()});
        assertEquals(4, in.read_octet());
        // -1 ends the outermost Custom.
        assertEquals(-1, in.read_long());
        assertTrue(in.isAtEnd());
    }

    @Test
    public void handBuiltChunkedValuesWithIndirectionsAndEnclosures() {
        // The factory reads a long-counted octet string, opens an enclosed value and reads longs
        // until MARSHAL is thrown, then appends the minor code, so each result ends with that
        // code.
        ORB.register_value_factory("IDL:t/V:1.0", new ValueFactory() {
            public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) {
                byte[] octets = new byte[in.read_long()];
                in.read_octet_array(octets, 0, octets.length);
                String s = new String(octets) + ":";
                ((ValueInputStream) in).start_value();
                try {
                    while (true)
                        s += in.read_long() + ",";
                } catch (MARSHAL m) {
                    s += m.minor;
                }
                ((ValueInputStream) in).end_value();
                return s;
            }
        });
        // Indirection offsets are relative to their own position, so inserting or removing bytes
        // in this table breaks every later indirection.
        CDRInputStream in = CDRCoreTest.in(
            0x7f, 0xff, 0xff, 0x0b, 0, 0, 0, 4, 'c', 'b', ':', 0, // chunked, codebase "cb:",
            0, 0, 0, 12, 'I', 'D', 'L', ':', 't', '/', 'V', ':', '1', '.', '0', 0, // repository id
            0, 0, 0, 5, 0, 0, 0, 3, 'a', 0, 0, 0, 0, 0, 0, 2, 'b', 'c', 0, 0, // long 3 and "abc" in two chunks
            0x7f, 0xff, 0xff, 0x0a, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xd4, // enclosure, repid indirection
            0, 0, 0, 4, 0, 0, 0, 7, 0xff, 0xff, 0xff, 0xfe, 0xff, 0xff, 0xff, 0xff, // long 7, end tags -2 and -1
            0x7f, 0xff, 0xff, 0x0b, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xb0, // codebase indirection
            0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xb0, 0, 0, 0, 4, 0, 0, 0, 0, // repid indirection, long 0
            0, 0, 0, 0, 0xff, 0xff, 0xff, 0xff, // null enclosure, end tag
            0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0x8c, // indirection to the first value
            0x7f, 0xff, 0xff, 0x04); // undefined type information
        // The first value is "abc" from two chunks, 7 from the enclosure, then the minor code from
        // the read past the enclosure's end.
        Serializable first = in.read_value("IDL:t/V:1.0");
        assertEquals("abc:7,1330446344", first);
        // The second value reuses the first one's codebase and repository id through indirections,
        // has no octets, and its null enclosure gives no long before the MARSHAL.
        assertEquals(":1330446344", in.read_value("IDL:t/V:1.0"));
        // An indirection to the first value returns the very object the factory made.
        assertSame(first, in.read_value("IDL:t/V:1.0"));
        // Undefined type information cannot be read, so this read must throw MARSHAL with the
        // given minor code.
        try {
            in.read_value();
            fail();
        } catch (MARSHAL expected) {
            assertEquals(1229125789, expected.minor);
        }
    }
}
