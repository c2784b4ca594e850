/*
 * Tests reading RMI values through full value descriptions, the CodeBase metadata that describes a
 * sender's class. One test reruns RMIValueTest's cases with IIOPInputStream's test flag on, and
 * the finally blocks clear that flag because it is set through a static method. Another test
 * checks what FVDCodeBaseImpl.meta reports for local classes. The last builds descriptions by hand
 * for classes whose fields differ from the local ones, and reads streams written in that sender's
 * field order through IIOPInputStream, including once on the portable path.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.FVDCodeBaseDelegate;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.omg.CORBA.PRIVATE_MEMBER;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.ValueMember;

/** The runtime CodeBase's full value descriptions, and values read through them. */
public class FVDTest {
    /**
     * Fields of several kinds, declared out of name order, so that meta's member order and type
     * codes can be checked.
     */
    static class Mixed extends Base {
        public int n;
        String s;
        int[] ints;
        java.rmi.Remote r;
        Object o;
    }

    interface Greeter {
        String greet(String who);
    }

    /**
     * Serializable so that a proxy built on it can be sent; invoke answers with word followed by
     * the first argument.
     */
    static class Handler implements InvocationHandler, Serializable {
        String word;

        public Object invoke(Object proxy, Method m, Object[] args) {
            return word + " " + args[0];
        }
    }

    @Test
    public void rmiValuesThroughFullValueDescriptions() {
        RMIValueTest t = new RMIValueTest();
        // The flag stays on for all five RMIValueTest cases and is cleared in finally, so later
        // tests do not read with it on.
        IIOPInputStream.setTestFVDFlag(true);
        try {
            t.readsWhatAnotherOrbWrote();
            t.serializableWithSuperclassAndCycle();
            t.writeObjectWithFormat1And2();
            t.fieldsExternalizableArraysEnumReplaceResolveValidation();
            t.jdkClasses();
        } finally {
            IIOPInputStream.setTestFVDFlag(false);
        }
    }

    @Test
    public void metaDescribesTheLocalClass() {
        FVDCodeBaseImpl cb = (FVDCodeBaseImpl) new ValueHandlerImpl().getRunTimeCodeBase();
        String id = RepositoryId.createForAnyType(Mixed.class);
        FullValueDescription fvd = cb.meta(id);
        assertEquals(id + " false", fvd.id + " " + fvd.is_custom);
        assertEquals(RepositoryId.createForAnyType(Base.class), fvd.base_value);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fvd.members.length; i++) {
            ValueMember m = fvd.members[i];
            sb.append(m.name + " " + m.type.kind().value() + " " + m.id + " " + m.access + "; ");
        }
        // The one primitive, n, comes first, then the object fields by name rather than in
        // declaration order; only the public n has PUBLIC_MEMBER access, and the others have 0.
        assertEquals("n 3 RMI:int:0000000000000000 " + PUBLIC_MEMBER.value + "; ints 30 RMI:[I:0000000000000000:"
            + "4DBA602676EAB2A5 0; o 11 RMI:java.lang.Object:0000000000000000 0; r 14 RMI:java.rmi.Remote:"
            + "0000000000000000 0; s 30 IDL:omg.org/CORBA/WStringValue:1.0 0; ", sb.toString());
        // Base's own description has an empty base_value.
        assertEquals("", cb.meta(fvd.base_value).base_value);
        assertTrue(cb.meta(RepositoryId.createForAnyType(Custom.class)).is_custom);
        // A class that cannot be found gets no description at all.
        assertNull(cb.meta("RMI:no.such.Class:0000000000000000"));
        // a codebase IOR given as bytes (here a nil one) names the sender's CodeBase instead
        CDRInputStream in = RMIValueTest.foreign("");
        in.setCodeBaseRefBytes(new WsByteBuffer[] {new WsByteBuffer(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0})});
        assertTrue(in.getFVDCodeBase() instanceof FVDCodeBaseDelegate);
    }

    @Test
    public void proxyValueReadsBackAsProxy() {
        Handler h = new Handler();
        h.word = "hi";
        Greeter g = (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class[] {Greeter.class}, h);
        assertTrue(RepositoryId.get(RepositoryId.createForAnyType(g.getClass())).isProxy());
        for (int fvd = 0; fvd < 2; fvd++) {
            IIOPInputStream.setTestFVDFlag(fvd == 1);
            try {
                // With the test flag off and then on, the proxy must come back as a proxy whose
                // handler kept word = "hi".
                Greeter back = (Greeter) RMIValueTest.roundTrip((Serializable) g, 1, null);
                assertTrue(Proxy.isProxyClass(back.getClass()));
                assertEquals("hi you", back.greet("you"));
            } finally {
                IIOPInputStream.setTestFVDFlag(false);
            }
        }
    }

    /**
     * Builds a private member description with version "1.0" and the type code that
     * FVDCodeBaseImpl derives for the class.
     */
    static ValueMember member(String name, Class type) {
        return new ValueMember(name, RepositoryId.createForAnyType(type), "", "1.0", FVDCodeBaseImpl.typeCode(type), null,
            PRIVATE_MEMBER.value);
    }

    @Test
    public void senderClassWithOtherFields() throws Exception {
        // the sender's Node: no Base, an unknown int, value as a long, an unknown String, next of another class
        final FullValueDescription fvd = new FullValueDescription();
        fvd.id = "RMI:com.ibm.rmi.io.Node:1111111111111111";
        fvd.base_value = "";
        fvd.members = new ValueMember[] {member("gone", int.class), member("value", long.class),
            member("flag", boolean.class), member("extra", String.class), member("name", String.class),
            member("next", Mixed.class)};
        // Written in the sender's member order: gone 7, value as the longlong 9, flag, extra "xy",
        // name "ab" and a null next.
        CDRWriter out = (CDRWriter) RMIValueTest.ORB.create_output_stream();
        out.write_long(7);
        out.write_longlong(9);
        out.write_boolean(true);
        out.write_value("xy");
        out.write_value("ab");
        out.write_value(null);
        // A sender CodeBase that knows only the description held in fvd, which the test changes in
        // place for the later cases.
        CodeBase sender = new CodeBase() {
            public FullValueDescription meta(String id) {
                return fvd.id.equals(id) ? fvd : null;
            }
        };
        // also on the portable path, where the reader has no CDRReader
        for (int portable = 0; portable < 2; portable++) {
            IIOPInputStream.usePortableInterface = portable == 1;
            try {
                IIOPInputStream is = new IIOPInputStream();
                is.setOrbStream((CDRReader) out.create_input_stream());
                is.setSender(sender);
                Node n = (Node) is.simpleReadObject(Node.class, fvd.id, 0);
                // Only flag and name are taken; value stays 0 because the sender sent it as a
                // long, and stamp stays 0 because the sender has no Base.
                assertEquals("0 true ab null 0", n.value + " " + n.flag + " " + n.name + " " + n.next + " " + n.stamp);
            } finally {
                IIOPInputStream.usePortableInterface = false;
            }
        }
        // the sender's Mixed declares o a String, sent as a value and not as an any
        fvd.id = "RMI:com.ibm.rmi.io.FVDTest$Mixed:1111111111111111";
        fvd.members = new ValueMember[] {member("o", String.class)};
        out = (CDRWriter) RMIValueTest.ORB.create_output_stream();
        out.write_value("w");
        IIOPInputStream is = new IIOPInputStream();
        is.setOrbStream((CDRReader) out.create_input_stream());
        is.setSender(sender);
        assertEquals("w", ((Mixed) is.simpleReadObject(Mixed.class, fvd.id, 0)).o);
        // and through readFields: the sender's label is a String, this Fields' an Object
        fvd.id = "RMI:com.ibm.rmi.io.Fields:1111111111111111";
        fvd.is_custom = true;
        fvd.members = new ValueMember[] {member("count", int.class), member("label", String.class)};
        out = (CDRWriter) RMIValueTest.ORB.create_output_stream();
        // Custom data starts with the format version 1 and a true flag for the default field data,
        // then count 6 and label "six".
        out.write_octet((byte) 1);
        out.write_boolean(true);
        out.write_long(6);
        out.write_value("six");
        is = new IIOPInputStream();
        is.setOrbStream((CDRReader) out.create_input_stream());
        is.setSender(sender);
        // Fields keeps the label in lbl; the String sent for the sender's label arrives there
        // through readFields.
        assertEquals("six", ((Fields) is.simpleReadObject(Fields.class, fvd.id, 0)).lbl);
    }
}
