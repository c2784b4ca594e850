/*
 * Tests the CDR input and output streams against one ORB built from the com.ibm.CORBA.iiop.ORB
 * class. Input streams are either built over hand-written bytes through in() or hex(), or come
 * from a writer through create_input_stream. The first checks fixed wire layouts, and the second
 * checks a write-then-read round trip. The tests cover primitive alignment in both byte orders,
 * char and wchar code sets under GIOP 1.1 and 1.2, error minor codes, principal and system
 * exception reads, and the per-thread loader stack.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/** Primitives, code sets and GIOP rules, and the misc. reads, on hand-built and written bytes. */
public class CDRCoreTest {
    /**
     * Shared by every test here and statically imported by CopierTest.
     */
    static final org.omg.CORBA.ORB ORB = newOrb(new Properties());

    static org.omg.CORBA.ORB newOrb(Properties props) {
        // Writes into the caller's Properties, so one object carries both this key and any
        // test-specific ones, such as a wchar default or pass-by-reference.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return org.omg.CORBA.ORB.init(new String[0], props);
    }

    /**
     * Takes ints so literals such as 0xe9 fit; the cast keeps the low eight bits, and the stream
     * spans the whole array with no connection.
     */
    static CDRInputStream in(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return new CDRInputStream(ORB, data, data.length);
    }

    /** The octets that the hex digits spell; spaces and an "IOR:" prefix are passed over. */
    static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        if (hex.startsWith("IOR:"))
            hex = hex.substring(4);
        // An odd trailing digit is dropped, since the length is halved with integer division.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static CDRInputStream hex(String hex) {
        byte[] b = bytes(hex);
        return new CDRInputStream(ORB, b, b.length);
    }

    static CDRWriter out() {
        return (CDRWriter) ORB.create_output_stream();
    }

    /**
     * Each value is aligned to its own size from stream start: octets at 1 and 2, short at 4, long
     * at 8, longlong at 16, float at 24, double at 32, ending at 40.
     */
    @Test
    public void primitivesBothByteOrdersWithAlignment() {
        // endian flag, octet, octet, pad, short, pad, long, pad, longlong, float, pad, double
        int[] big = {0, 7, 8, 0, 0x12, 0x34, 0, 0, 0x89, 0xab, 0xcd, 0xef, 0, 0, 0, 0,
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x3f, 0xc0, 0, 0, 0, 0, 0, 0,
            0xc0, 0x04, 0, 0, 0, 0, 0, 0};
        int[] little = {1, 7, 8, 0, 0x34, 0x12, 0, 0, 0xef, 0xcd, 0xab, 0x89, 0, 0, 0, 0,
            0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0, 0, 0xc0, 0x3f, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0x04, 0xc0};
        for (int[] bytes : new int[][] {big, little}) {
            CDRInputStream in = in(bytes);
            // Reads the flag octet at offset 0 and fixes the byte order for later reads, so one
            // set of assertions serves both arrays.
            in.consumeEndian();
            assertEquals(7, in.read_octet());
            assertEquals(8, in.read_octet());
            assertEquals(0x1234, in.read_short());
            assertEquals(0x89abcdef, in.read_long());
            assertEquals(0x0102030405060708L, in.read_longlong());
            assertEquals(1.5f, in.read_float(), 0f);
            assertEquals(-2.5d, in.read_double(), 0d);
            assertTrue(in.isAtEnd());
            // Past the 40 bytes, a further read fails with MARSHAL.
            try {
                in.read_octet();
                fail();
            } catch (MARSHAL expected) {
                assertEquals(1330446344, expected.minor);
            }
        }
    }

    @Test
    public void writtenArraysReadBack() {
        CDRWriter out = out();
        out.write_octet((byte) 1);
        out.write_long_array(new int[] {1, -2, 3}, 0, 3);
        out.write_boolean_array(new boolean[] {true, false}, 0, 2);
        out.write_double_array(new double[] {0.25, -8}, 0, 2);
        out.write_short_array(new short[] {-1, 9}, 0, 2);
        out.write_longlong_array(new long[] {Long.MIN_VALUE}, 0, 1);
        out.write_float_array(new float[] {3.5f}, 0, 1);
        out.write_octet_array(new byte[] {4, 5, 6}, 0, 3);
        // Trace: octet ends at 1, longs pad to 4 and end at 16, booleans at 18, doubles pad to 24
        // and end at 40, shorts at 44, longlong pads to 48 and ends at 56, float at 60, octets at
        // 63.
        assertEquals(63, out.get_offset()); // with the pads before the doubles and the longlong
        // Arrays carry no length or type on the wire, so reads must mirror the writes in kind,
        // count and order.
        CDRReader in = (CDRReader) out.create_input_stream();
        assertEquals(1, in.read_octet());
        int[] ints = new int[3];
        in.read_long_array(ints, 0, 3);
        assertArrayEquals(new int[] {1, -2, 3}, ints);
        boolean[] bools = new boolean[2];
        in.read_boolean_array(bools, 0, 2);
        assertTrue(bools[0] && !bools[1]);
        double[] doubles = new double[2];
        in.read_double_array(doubles, 0, 2);
        assertArrayEquals(new double[] {0.25, -8}, doubles, 0);
        short[] shorts = new short[2];
        in.read_short_array(shorts, 0, 2);
        assertArrayEquals(new short[] {-1, 9}, shorts);
        long[] longs = new long[1];
        in.read_longlong_array(longs, 0, 1);
        assertEquals(Long.MIN_VALUE, longs[0]);
        float[] floats = new float[1];
        in.read_float_array(floats, 0, 1);
        assertEquals(3.5f, floats[0], 0f);
        byte[] octets = new byte[3];
        in.read_octet_array(octets, 0, 3);
        assertArrayEquals(new byte[] {4, 5, 6}, octets);
    }

    @Test
    public void stringsInEachCodeSet() {
        // "\u00e9t\u00e9" in ISO 8859-1, then in UTF-8
        CDRInputStream in = in(0, 0, 0, 4, 0xe9, 't', 0xe9, 0, 0, 0, 0, 6, 0xc3, 0xa9, 't', 0xc3, 0xa9, 0);
        in.setCodeSets(TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UTF_16);
        assertEquals("\u00e9t\u00e9", in.read_string());
        in.setCodeSets(TcsToCharConverter.UTF_8, TcsToCharConverter.UTF_16);
        assertEquals("\u00e9t\u00e9", in.read_string());

        // GIOP 1.1 UCS-2, little-endian: wstring length counts chars with the null, then a wchar
        in = in(1, 0, 0, 0, 3, 0, 0, 0, 'h', 0, 'i', 0, 0, 0, 0x3a9 & 0xff, 0x03);
        in.consumeEndian();
        in.setGIOPVersion((byte) 1, (byte) 1);
        in.setCodeSets(TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UCS_2);
        assertEquals("hi", in.read_wstring());
        assertEquals('\u03a9', in.read_wchar());

        // GIOP 1.2 UTF-16: octet counts, big-endian without a mark, byte-order marks honoured
        in = in(0, 0, 0, 0, 0, 0, 0, 4, 0, 'h', 0, 'i', 0, 0, 0, 6, 0xff, 0xfe, 'o', 0, 'k', 0,
            4, 0xfe, 0xff, 0x03, 0xa9, 2, 0x03, 0xa9);
        in.consumeEndian();
        in.setCodeSets(TcsToCharConverter.UTF_8, TcsToCharConverter.UTF_16);
        // Moves the read position to offset 4, where the first wstring's length begins.
        in.reset(4);
        assertEquals("hi", in.read_wstring());
        assertEquals("ok", in.read_wstring());
        assertEquals('\u03a9', in.read_wchar());
        assertEquals('\u03a9', in.read_wchar());

        // a little-endian UTF-16 sender: GIOP 1.1 units, then GIOP 1.2 units without and with either mark
        in = in(1, 0, 0xac, 0x20, 3, 0, 0, 0, 'o', 0, 'k', 0, 0, 0);
        in.consumeEndian();
        in.setGIOPVersion((byte) 1, (byte) 1);
        in.setCodeSets(TcsToCharConverter.UTF_8, TcsToCharConverter.UTF_16);
        assertEquals('\u20ac', in.read_wchar());
        assertEquals("ok", in.read_wstring());
        in = in(1, 2, 0xac, 0x20, 4, 0, 0, 0, 'o', 0, 'k', 0, 6, 0, 0, 0, 0xff, 0xfe, 'o', 0, 'k', 0,
            0, 0, 6, 0, 0, 0, 0xfe, 0xff, 0, 'o', 0, 'k');
        in.consumeEndian();
        in.setCodeSets(TcsToCharConverter.UTF_8, TcsToCharConverter.UTF_16);
        assertEquals('\u20ac', in.read_wchar());
        for (int i = 0; i < 3; i++)
            assertEquals("ok", in.read_wstring());

        // and what the writer writes with the ORB's code sets reads back
        CDRWriter out = out();
        out.write_string("caf\u00e9");
        out.write_wstring("\u65e5\u672c");
        out.write_wchar('\u00df');
        out.write_char('x');
        CDRReader back = (CDRReader) out.create_input_stream();
        assertEquals("caf\u00e9", back.read_string());
        assertEquals("\u65e5\u672c", back.read_wstring());
        assertEquals('\u00df', back.read_wchar());
        assertEquals('x', back.read_char());
    }

    @Test
    public void codeSetAndGIOPVersionErrors() {
        // Expected minors for connection types 0, 1 and 2, indexed by the loop variable.
        int[] minors = {1229125870, 1330446342, 1330446341};
        for (byte type = 0; type < 3; type++) {
            CDRInputStream in = in(0, 0, 0, 2, 0, 'a');
            // Under GIOP 1.0 each wchar read fails; only the minor code changes with the
            // connection type.
            in.setGIOPVersion((byte) 1, (byte) 0);
            in.setConnectionType(type);
            try {
                in.read_wchar();
                fail();
            } catch (MARSHAL expected) {
                assertEquals(minors[type], expected.minor);
            }
        }
        CDRInputStream in = in(0, 0, 0, 2, 'a', 0);
        // A two-byte code set given as the char code set is refused with INTERNAL rather than
        // read.
        in.setCodeSets(TcsToCharConverter.UCS_2, TcsToCharConverter.UTF_16);
        try {
            in.read_string();
            fail();
        } catch (INTERNAL expected) {
            assertEquals(1229125043, expected.minor);
        }
        in = in(2, 0, 'a');
        // A zero wchar code set means none was negotiated, so a wchar read fails with BAD_PARAM.
        in.setCodeSets(TcsToCharConverter.UTF_8, 0);
        try {
            in.read_wchar();
            fail();
        } catch (BAD_PARAM expected) {
            assertEquals(1330446359, expected.minor);
        }
        // the writer refuses what its char code set cannot hold
        CDRWriter out = out();
        out.setCodeSets(TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UTF_16);
        out.write_string("gr\u00fc\u00dfe");
        // Length 6 counts the NUL; the two German letters fit Latin-1 as the single octets fc and
        // df.
        assertArrayEquals(bytes("00000006 6772fcdf6500"), out.toByteArray());
        for (int i = 0; i < 2; i++) {
            try {
                // The euro sign has no Latin-1 octet, so both the string and the char write throw.
                if (i == 0)
                    out.write_string("\u20ac");
                else
                    out.write_char('\u20ac');
                fail();
            } catch (DATA_CONVERSION expected) {
                assertEquals(1330446337, expected.minor);
            }
        }
        // the ORB's wchar default stands in for a connection that negotiated none
        Properties props = new Properties();
        props.put("com.ibm.CORBA.WCharDefault", "0x00010100");
        org.omg.CORBA.ORB orb = newOrb(props);
        in = new CDRInputStream(orb, new byte[] {2, 0, 'a'}, 3, new TestConnection());
        assertEquals('a', in.read_wchar());
    }

    @Test
    public void principalExceptionsAndUserExceptionPeek() {
        CDRWriter out = out();
        out.write_long(3);
        out.write_octet_array(new byte[] {1, 2, 3}, 0, 3);
        out.write_string("IDL:omg.org/CORBA/MARSHAL:1.0");
        out.write_long(1229125858);
        out.write_long(CompletionStatus._COMPLETED_MAYBE);
        out.write_string("IDL:acme/Oops:1.0");
        CDRReader in = (CDRReader) out.create_input_stream();
        // The principal is a length-prefixed octet sequence: long 3, then three octets.
        assertArrayEquals(new byte[] {1, 2, 3}, in.read_Principal().name());
        // Reads id, minor and completion status in writer order, giving a MARSHAL because of the
        // id.
        SystemException ex = in.readSystemException();
        assertTrue(ex instanceof MARSHAL);
        assertEquals(1229125858, ex.minor);
        assertEquals(CompletionStatus.COMPLETED_MAYBE, ex.completed);
        int at = in.get_offset();
        // Peeking reads the id but restores the position, so the full read below still sees it.
        assertEquals("IDL:acme/Oops:1.0", in.peekUserExceptionId());
        assertEquals(at, in.get_offset());
        assertEquals("IDL:acme/Oops:1.0", in.read_string());
    }

    @Test
    public void ludclStackNestsPerThread() throws Exception {
        final ClassLoader a = new ClassLoader() { };
        final ClassLoader b = new ClassLoader() { };
        // pushLUDCL keeps a stack per thread, and peek returns the latest push.
        CDRReader.pushLUDCL(a, true);
        CDRReader.pushLUDCL(b, true);
        assertSame(b, CDRReader.peekLUDCLNoIncrement());
        final ClassLoader[] seen = new ClassLoader[1];
        Thread other = new Thread() {
            public void run() {
                seen[0] = CDRReader.peekLUDCLNoIncrement();
            }
        };
        other.start();
        other.join();
        // The other thread has its own empty stack.
        assertNull(seen[0]);
        // Pops come back last-in first-out, and both are popped so this thread's stack is empty
        // afterwards.
        assertSame(b, CDRReader.popLUDCL());
        assertSame(a, CDRReader.popLUDCL());
        assertNull(CDRReader.peekLUDCLNoIncrement());
    }

    /** A connection that negotiated no wchar code set. */
    static class TestConnection implements Connection {
        /**
         * Only the code-set getters matter to the wchar read; the rest return fixed values.
         */
        public int getCharCodeSet() { return TcsToCharConverter.UTF_8; }
        public int getWCharCodeSet() { return 0; }
        public short getPartnerMajor() { return 0; }
        public short getPartnerMinor() { return 0; }
        public short getPartnerExtended() { return 0; }
        public byte getStreamFormatVersion() { return 2; }
        public void setCodeBaseRefBytes(com.ibm.wsspi.buffermgmt.WsByteBuffer[] bytes, boolean replace) { }
        public com.ibm.CORBA.iiop.IOR getCodeBaseRef() { return null; }
        public Object getFVDCodeBase() { return null; }
    }
}
