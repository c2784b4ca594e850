package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.TcsToCharConverter;

import org.junit.Test;

/** J6: RMI values written by CDRWriter and read by read_value(), and bytes that another ORB wrote. */
public class RMIValueTest {
    static final org.omg.CORBA.ORB ORB;

    static {
        java.util.Properties props = new java.util.Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB = org.omg.CORBA.ORB.init(new String[0], props);
    }

    static CDRInputStream foreign(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        CDRInputStream in = new CDRInputStream(ORB, b, b.length);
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
        assertEquals("a 1 true 9 Z 7", a.name + " " + a.value + " " + a.flag + " " + a.stamp + " " + a.c + " " + a.notSent);
        assertEquals("b", a.next.name);
        assertSame(a, a.next.next);
        // writeObject with stream format 1: chunked, version 1, defaultWriteObject called, fields, custom data
        Custom c = (Custom) foreign("7fffff0a0000003c524d493a636f6d2e69626d2e726d692e696f2e437573746f6d3a4442453936314331373541453036"
            + "46353a37344146384437323945453830383531000000000801010000000000037fffff0a0000002349444c3a6f6d672e"
            + "6f72672f434f5242412f57537472696e6756616c75653a312e300000000000060000000200780000fffffffe00000005"
            + "00000005000000007fffff0affffffffffffffb4000000060000000200740000ffffffff").read_value(Custom.class);
        assertEquals("3 x 5 t", c.a + " " + c.s + " " + c.extra + " " + c.tail);
    }
}
