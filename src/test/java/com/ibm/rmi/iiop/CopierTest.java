/*
 * Checks that argument copies keep identity inside a copy while sharing nothing with the original.
 * The copies come from the copiers ObjectCopierFactory creates and from javax.rmi.CORBA.Util. Cell
 * builds a cycle with shared members, and Custom adds data through writeObject, so both default
 * and custom serialization are exercised. kinds mixes holders, a stub, a system exception and
 * null, to check which are copied and which are kept. One test starts a second JVM whose main
 * repeats the checks over a different ORB's streams.
 */
package com.ibm.rmi.iiop;

import static com.ibm.rmi.iiop.CDRCoreTest.ORB;
import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.UtilDelegateImpl;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.MarshalException;
import java.util.*;

import javax.rmi.CORBA.Util;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringHolder;

/** Argument copies through the four copiers and javax.rmi.CORBA.Util, with this ORB and another. */
public class CopierTest {
    /**
     * graph points shared and nums of both cells at one object, so a copy can be checked for kept
     * aliasing.
     */
    static class Cell implements Serializable {
        String name;
        Cell next;
        Object shared;
        int[] nums;
    }

    /** writeObject/readObject with extra objects and primitives, holding a HashMap and an ArrayList. */
    static class Custom implements Serializable {
        HashMap map = new HashMap();
        ArrayList list = new ArrayList();
        transient Object extra;
        transient long n;

        /**
         * The extra object and long follow the default fields, so readObject must read them back
         * in the same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(extra);
            out.writeLong(n);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            extra = in.readObject();
            n = in.readLong();
        }
    }

    // a cycle a <-> b, a list and an array shared by both
    static Cell graph() {
        Cell a = new Cell(), b = new Cell();
        a.name = "a";
        b.name = "b";
        a.next = b;
        b.next = a;
        a.shared = b.shared = new ArrayList(Arrays.asList("s"));
        a.nums = b.nums = new int[] {1, 2};
        return a;
    }

    /** The copy equals the original, identity kept inside it, nothing shared with it. */
    static void checkGraph(Cell a, Object copy) {
        Cell c = (Cell) copy;
        // The copy must close its own cycle, share its own list and array between both cells, and
        // equal the original's without reusing them.
        check(c != a && c.next != a.next && c.next.next == c && "b".equals(c.next.name)
            && c.shared == c.next.shared && c.shared != a.shared && c.shared.equals(a.shared)
            && c.nums == c.next.nums && c.nums != a.nums && Arrays.equals(c.nums, a.nums));
    }

    static void check(boolean ok) {
        if (!ok)
            throw new AssertionError();
    }

    static _Foo_Stub STUB; // made once the ORB has set the stub delegate
    /**
     * Kept as one instance so copies can be compared by identity.
     */
    static final BAD_PARAM SYS = new BAD_PARAM();

    static Object[] kinds(Cell a) {
        // Made lazily and kept, so every kinds array holds the same stub and copy[2] can be
        // checked by identity.
        if (STUB == null)
            STUB = new _Foo_Stub();
        return new Object[] {"hi", new IntHolder(5), STUB, null, SYS, new StringHolder(), a, a.next};
    }

    static void checkKinds(Object[] args, Object[] copy, Cell a) {
        // The string, stub and exception come back equal or identical, the holders come back as
        // new objects, and copy[6].next must be copy[7], so identity holds across array elements.
        check(copy[0].equals("hi") && ((IntHolder) copy[1]).value == 5 && copy[1] != args[1]
            && copy[2] == STUB && copy[3] == null && copy[4] == SYS && copy[5] != args[5]
            && ((StringHolder) copy[5]).value == null && ((Cell) copy[6]).next == copy[7]);
        checkGraph(a, copy[6]);
    }

    @Test
    public void graphThroughEachCopierAndUtil() throws Exception {
        Cell a = graph();
        ObjectCopier deep = ObjectCopierFactory.create(ORB, null, a, Cell.class);
        assertTrue(deep.isDeepCopyAllowed());
        checkGraph(a, deep.getCopy());
        // With no object given, the test writes the value into the copier's output stream before
        // asking for the copy.
        ObjectCopier stream = ObjectCopierFactory.create(ORB, null, null);
        ((CDRWriter) stream.getOutputStream()).write_value(a);
        checkGraph(a, stream.getCopy());
        Object[] args = kinds(a);
        ObjectCopier array = ObjectCopierFactory.create(ORB, null, args, null, null);
        array.getOutputStream().write_long(5); // the IntHolder's value, the only data it reads
        // The array copier fills the given array in place and returns it.
        assertSame(args, array.getCopy());
        // args now holds the copies, so a fresh kinds array stands for the originals.
        checkKinds(kinds(a), args, a);
        checkKinds(args = kinds(a), Util.copyObjects(args, ORB), a);
        checkGraph(a, Util.copyObject(a, ORB));
    }

    @Test
    public void writeObjectReplayedWithHashMapAndArrayList() throws Exception {
        Custom c = new Custom();
        c.list.add(c);
        c.list.add("x");
        c.map.put("k", c.list);
        c.extra = c.map;
        c.n = 7;
        Custom copy = (Custom) ObjectCopierFactory.create(ORB, null, c, null).getCopy();
        assertNotSame(c.map, copy.map);
        // These identities show aliasing kept across the default fields and the writeObject
        // extras.
        assertSame(copy.list, copy.map.get("k"));
        assertSame(copy, copy.list.get(0));
        assertSame(copy.map, copy.extra);
        assertEquals(Arrays.asList(copy, "x"), copy.list);
        assertEquals(7, copy.n);
    }

    @Test
    public void localCallThroughTieAndStubsInCopies() throws Exception {
        final Serializable[] got = new Serializable[1];
        FooTie tie = new FooTie();
        tie.setTarget(new Foo() {
            public Serializable echo(Serializable arg) {
                return got[0] = arg;
            }
        });
        tie.orb(ORB);
        CDRWriter out = CDRCoreTest.out();
        out.write_Object(tie);
        // Writing the tie and reading it back as Foo yields a stub on the same ORB, through which
        // echo is called.
        Foo stub = (Foo) out.create_input_stream().read_Object(Foo.class);
        Cell a = graph();
        // The argument is copied before the target sees it and the result again before it returns,
        // so got[0], result and a are three distinct graphs.
        Object result = stub.echo(a);
        checkGraph(a, got[0]);
        checkGraph(a, result);
        assertNotSame(got[0], result);
        // stubs written by writeObject: a stub kept, an array of stubs copied once
        Custom c = new Custom();
        Foo[] stubs = {stub};
        c.map.put("s", stub);
        c.map.put("a", stubs);
        c.extra = stubs;
        Custom copy = (Custom) Util.copyObject(c, ORB);
        Foo[] copied = (Foo[]) copy.extra;
        // The stub is kept as it is, while the array holding it is copied once and that copy is
        // shared by map and extra.
        assertTrue(copy.map.get("s") == stub && copied != stubs && copied[0] == stub && copy.map.get("a") == copied);
        assertSame(SYS, Util.copyObject(SYS, ORB));
    }

    @Test
    public void holdersFromHandBuiltCdr() throws Exception {
        IntHolder given = new IntHolder();
        Object[] args = {new IntHolder(1), "x", new StringHolder("?")};
        ObjectCopier copier = ObjectCopierFactory.create(ORB, null, args, null, new Object[] {given});
        // long 5, then string "hi" (length 3 with its NUL), both big-endian from offset 0
        byte[] cdr = {0, 0, 0, 5, 0, 0, 0, 3, 'h', 'i', 0};
        // The IntHolder takes bytes 0 to 3, the StringHolder takes length 3 at 4 and h, i, NUL at
        // 8; the plain string reads nothing.
        copier.getOutputStream().write_octet_array(cdr, 0, cdr.length);
        copier.getCopy();
        // The object given in the last create argument replaces the IntHolder in args[0] and
        // receives the read value.
        assertSame(given, args[0]);
        assertEquals(5, given.value);
        assertEquals("hi", ((StringHolder) args[2]).value);
    }

    @Test
    public void loaderPassByReferenceAndFailures() throws Exception {
        Cell a = graph();
        URL classes = Cell.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform parent cannot see the test classes, so this loader defines its own Cell,
        // distinct from Cell.class.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
        Object copy = ObjectCopierFactory.create(ORB, loader, a, Cell.class).getCopy();
        assertSame(loader, copy.getClass().getClassLoader());
        assertEquals(Cell.class.getName(), copy.getClass().getName());
        Properties props = new Properties();
        // With pass-by-reference, no loader leaves the original in place, while a loader still
        // gets a copy in that loader's class.
        props.put("com.ibm.CORBA.PassByReference", "true");
        org.omg.CORBA.ORB byRef = CDRCoreTest.newOrb(props);
        Object[] args = {a};
        ObjectCopierFactory.create(byRef, null, args, null, null).getCopy();
        assertSame(a, args[0]);
        ObjectCopierFactory.create(byRef, loader, args, null, null).getCopy();
        assertSame(loader, args[0].getClass().getClassLoader());

        // From here every copy fails: the copiers with MARSHAL, and Util with a MarshalException
        // whose detail is that MARSHAL.
        a.next.shared = new Object(); // not serializable
        try {
            ObjectCopierFactory.create(ORB, null, a, null).getCopy();
            fail();
        } catch (MARSHAL expected) {
        }
        ObjectCopier array = ObjectCopierFactory.create(ORB, null, new Object[] {a}, null, null);
        // A second getCopy on the same copier fails the same way.
        for (int i = 0; i < 2; i++) {
            try {
                array.getCopy();
                fail();
            } catch (MARSHAL expected) {
            }
        }
        try {
            Util.copyObject(a, ORB);
            fail();
        } catch (MarshalException expected) {
            assertTrue(expected.detail instanceof MARSHAL);
        }
    }

    /** Another ORB, in a JVM whose class path puts it first: the stream copiers over its own streams. */
    @Test(timeout = 60000)
    public void streamCopiersOverAnotherOrbsStreams() throws Exception {
        // target/sender comes first on the class path, then the util delegate, these tests and
        // JUnit.
        String cp = "target/sender/*" + File.pathSeparator + location(UtilDelegateImpl.class) + File.pathSeparator
            + location(CopierTest.class) + File.pathSeparator + location(Test.class);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
            CopierTest.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The child's merged output is the failure message, so a failing copy shows its trace.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.endsWith("copied" + System.lineSeparator()));
    }

    static String location(Class c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // Picks another ORB class; check confirms it is not a com.ibm.rmi.ORB, so UtilDelegateImpl
        // must copy over foreign streams.
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, props);
        check(!(orb instanceof com.ibm.rmi.ORB));
        UtilDelegateImpl util = new UtilDelegateImpl();
        Cell a = graph();
        checkGraph(a, util.copyObject(a, orb));
        checkKinds(kinds(a), util.copyObjects(kinds(a), orb), a);
        System.out.println("copied");
        // Exits explicitly so the parent sees status 0 even if ORB threads are still running.
        System.exit(0);
    }
}
