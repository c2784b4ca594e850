/*
 * Reads CDR-encoded object references and checks which stub each one becomes. A reference can
 * become a typed stub found from its type id, or a generic stub when no class matches. A requested
 * proxy class is mapped to the stub of its interface, and a reference to a connected local object
 * gives back the servant itself. The nested Cdr builder assembles an IOR byte by byte, so reading
 * is checked against input the ORB did not write. The other helpers write IORs through the ORB and
 * read them back from the same buffer, in order.
 */
package com.ibm.rmi.iiop;

import static com.ibm.rmi.iiop.CDRCoreTest.ORB;
import static com.ibm.rmi.iiop.CDRCoreTest.in;
import static com.ibm.rmi.iiop.CDRCoreTest.out;
import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming._NamingContextStub;
import org.omg.stub.java.rmi._Remote_Stub;

/** Object references read into stubs, fallbacks, local objects, abstract interfaces. */
public class ObjectRefTest {
    static final String FOO = "RMI:com.ibm.rmi.iiop.Foo:0000000000000000";
    static final String NAMING = "IDL:omg.org/CosNaming/NamingContext:1.0";

    /** CDR built by hand: an encapsulation starting with its byte-order octet. */
    static class Cdr {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        /**
         * le makes every multibyte value little-endian. The constructor writes le first as the
         * byte-order octet (1 for little, 0 for big), so all later alignment counts from that
         * octet, as offsets inside an encapsulation do.
         */
        final boolean le;

        Cdr(boolean le) {
            this.le = le;
            b.write(le ? 1 : 0);
        }

        Cdr octet(int v) {
            b.write(v);
            return this;
        }

        /**
         * Pads with zeros to an even offset, then writes two octets. write keeps only the low
         * eight bits, so v >>> 8 gives the high octet. Example: ushort(2809) is 0x0AF9, written F9
         * 0A when le and 0A F9 otherwise.
         */
        Cdr ushort(int v) {
            while (b.size() % 2 != 0) b.write(0);
            b.write(le ? v : v >>> 8);
            b.write(le ? v >>> 8 : v);
            return this;
        }

        /**
         * Pads to a multiple of four, then writes the low octet first when le and the high octet
         * first otherwise. Example: big-endian ulong(25) after five octets writes three zeros,
         * then 00 00 00 19.
         */
        Cdr ulong(int v) {
            while (b.size() % 4 != 0) b.write(0);
            for (int i = 0; i < 4; i++)
                b.write(v >>> (le ? 8 * i : 24 - 8 * i));
            return this;
        }

        /**
         * A sequence of octets: its length as an aligned ulong, then the raw bytes, with no
         * padding after them.
         */
        Cdr octets(byte[] v) {
            ulong(v.length);
            b.write(v, 0, v.length);
            return this;
        }

        /**
         * Appends the terminating NUL, so the count includes it: "host" goes out as length 5
         * followed by five octets.
         */
        Cdr string(String s) {
            return octets((s + "\0").getBytes());
        }
    }

    /**
     * An IOR with one profile for host h, port 1, whose object key is the bytes of the type id, so
     * references with different type ids differ in their keys too.
     */
    static IOR ior(String typeId) {
        return new IOR((com.ibm.rmi.ORB) ORB, typeId, new Profile("h", 1, new ObjectKey(typeId.getBytes())));
    }

    /**
     * Writes one IOR per type id into one stream and returns a reader over those same bytes, to be
     * read back in the same order.
     */
    static CDRInputStream written(String... typeIds) {
        CDRWriter out = out();
        for (String id : typeIds)
            ior(id).write(out);
        return (CDRInputStream) out.create_input_stream();
    }

    static com.ibm.CORBA.iiop.Delegate delegate(Object stub) {
        return (com.ibm.CORBA.iiop.Delegate) ((ObjectImpl) stub)._get_delegate();
    }

    @Test
    public void readsHandBuiltIORIntoTypedStub() {
        // The data of the codebase component, itself a big-endian encapsulation holding the URL
        // string.
        byte[] codebase = new Cdr(false).string("http://cb/").b.toByteArray();
        // IIOP 1.1 profile body, little-endian, with TAG_ORB_TYPE and TAG_JAVA_CODEBASE components
        byte[] body = new Cdr(true).octet(1).octet(1).string("host").ushort(2809).octets(new byte[] {9, 8, 7})
            .ulong(2).ulong(0).octets(new byte[] {5}).ulong(25).octets(codebase).b.toByteArray();
        // The whole IOR, big-endian: type id FOO and two tagged profiles, first tag 1 with three
        // opaque octets, then tag 0 carrying the body built above.
        byte[] bytes = new Cdr(false).string(FOO).ulong(2).ulong(1).octets(new byte[] {1, 2, 3})
            .ulong(0).octets(body).b.toByteArray();
        CDRInputStream in = new CDRInputStream(ORB, bytes, bytes.length);
        // The IOR starts with the byte-order octet of its encapsulation, which must be consumed
        // before read_Object can see the type id.
        in.consumeEndian();
        Object stub = in.read_Object();
        assertTrue(stub instanceof _Foo_Stub);
        IOR ior = ((ClientDelegate) delegate(stub)).getIOR();
        assertEquals("http://cb/", ior.getCodebase());
        StringBuilder hex = new StringBuilder("IOR:");
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        // The stringified form is "IOR:" followed by the hex of the exact encapsulation, so the
        // uninterpreted profile and every component come out unchanged.
        assertEquals(hex.toString(), ior.stringify());
        // A reference to another host carries no local servant.
        assertNull(delegate(stub).getCorbaServant());
        // nil: empty type id, no profiles
        assertNull(in(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0).read_Object());
    }

    @Test
    public void stubClassFromTypeIdOrGenericStub() {
        CDRInputStream in = written(NAMING, "IDL:com/ibm/rmi/iiop/Missing:1.0", "RMI:com.ibm.rmi.iiop.Missing:0000000000000000");
        // A standard CosNaming type id maps to its generated stub. An unknown IDL id falls back to
        // the generic CORBA stub, and an unknown RMI id to the generic remote stub.
        assertTrue(in.read_Object() instanceof _NamingContextStub);
        assertTrue(in.read_Object() instanceof _ObjectStub);
        assertTrue(in.read_Object() instanceof _Remote_Stub);
    }

    @Test
    public void readObjectOfInterfaceAndNarrow() {
        CDRInputStream in = written(FOO, FOO, "RMI:com.ibm.rmi.iiop.SubFoo:0000000000000000", NAMING);
        Object a = in.read_Object(Foo.class);
        // a dynamic stub class stands for its first interface; the stub class now comes from the cache
        Object b = in.read_Object(Proxy.getProxyClass(Foo.class.getClassLoader(), Foo.class, DynamicStub.class));
        // Each read builds a new stub instance, yet the two compare equal with the same hash
        // because they hold the same IOR.
        assertTrue(a instanceof _Foo_Stub && b instanceof _Foo_Stub && a != b);
        assertTrue(a.equals(b) && a.hashCode() == b.hashCode());
        // no stub for SubFoo: _Remote_Stub, narrowed to Foo as SubFoo's class extends Foo
        Object c = Utility.readObjectAndNarrow(in, Foo.class);
        // This IOR has a different type id and key, so its stub is not equal to a.
        assertTrue(c instanceof _Foo_Stub && !c.equals(a));
        try {
            // The remaining reference is a naming context, which cannot become a Foo stub.
            in.read_Object(Foo.class);
            fail();
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void connectedObjectReadBackLocally() {
        ObjectImpl servant = new ObjectImpl() {
            public String[] _ids() {
                return new String[] {NAMING};
            }
        };
        // Connecting registers the servant with the shared ORB, so the reader recognizes
        // references to it as local until the disconnect below.
        ORB.connect(servant);
        CDRWriter out = out();
        out.write_Object(servant);
        out.write_Object(servant);
        out.write_abstract_interface(servant);
        out.write_Object(servant);
        out.write_Object(null);
        CDRInputStream in = (CDRInputStream) out.create_input_stream();
        // Read with no expected class, a local reference yields the servant itself.
        assertSame(servant, in.read_Object());
        ObjectImpl stub = (ObjectImpl) in.read_Object(_NamingContextStub.class);
        assertTrue(stub instanceof _NamingContextStub && stub._is_local());
        assertSame(servant, delegate(stub).getCorbaServant());
        assertSame(servant, in.read_abstract_interface());
        // From here on the servant is no longer connected, so the next reference reads back as a
        // remote stub that still denotes the same object.
        ORB.disconnect(servant);
        ObjectImpl remote = (ObjectImpl) in.read_Object();
        assertTrue(remote instanceof _NamingContextStub && !remote._is_local() && remote._is_equivalent(servant));
        // write_Object(null) wrote a nil reference.
        assertNull(in.read_Object());
    }
}
