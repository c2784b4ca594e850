/*
 * Runs another ORB in a child JVM and tests this ORB against it, and against a scripted socket
 * server on the loopback address. startSender compiles a variant of RemoteValue and launches
 * RemoteSender with that variant first on the classpath. It keeps the three lines the child prints
 * in static fields that the tests read: the CodeBase IOR, the name service IOR and the hex of a
 * written RemoteValue. serve accepts one connection per canned GIOP reply and records the request
 * each reply answered, so tests can compare exact request bytes. The child process is destroyed
 * after the class.
 */
package com.ibm.rmi.iiop;

import static com.ibm.rmi.iiop.CDRCoreTest.bytes;
import static com.ibm.rmi.iiop.CDRCoreTest.hex;
import static org.junit.Assert.*;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.rmi.MarshalException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

/** Another ORB in a separate JVM answers our GIOP 1.2 requests. */
public class RemoteSenderTest {
    /**
     * The RMI repository id used to query the child's CodeBase; the same string must come back as
     * the description's id.
     */
    static final String ARRAY_LIST = "RMI:java.util.ArrayList:F655154F32815380:7881D21D99C7619D";
    /**
     * Applies to the whole class, so a hung child JVM or a blocked readLine in startSender cannot
     * hold the run past two minutes.
     */
    @ClassRule
    public static final Timeout TIMEOUT = Timeout.seconds(120);
    private static Process sender;
    /**
     * Set once by startSender from the child's output, in the order the child prints them, and
     * only read by the tests.
     */
    private static String codeBaseIOR, nameServiceIOR, valueHex;

    @BeforeClass
    public static void startSender() throws Exception {
        // the sender's version of RemoteValue: "gone" more, "kept" fewer
        File dir = Files.createTempDirectory("sender").toFile();
        File src = new File(dir, "RemoteValue.java");
        FileWriter w = new FileWriter(src);
        // The variant keeps serialVersionUID 1L like the local class, adds a field gone that the
        // local RemoteValue lacks, and lacks the local field kept.
        w.write("package com.ibm.rmi.iiop; public class RemoteValue implements java.io.Serializable {"
            + " private static final long serialVersionUID = 1L;"
            + " int a = 1; String gone = \"gone\"; long z = 3; String s = \"s\"; }");
        w.close();
        // The system compiler returns 0 on success. The class file lands in dir, which goes first
        // on the child's classpath, so it shadows the RemoteValue compiled with these tests.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        // The location the test classes were loaded from, so the child can load RemoteSender.
        String testClasses = new File(RemoteSender.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String cp = dir + File.pathSeparator + "target/sender/*" + File.pathSeparator + testClasses;
        // The child uses the same Java installation as this JVM and is told which class to write.
        // Its stderr goes to a file, since only stdout is read here.
        sender = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
            RemoteSender.class.getName(), "com.ibm.rmi.iiop.RemoteValue").redirectError(new File("target/sender/stderr.log")).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(sender.getInputStream()));
        // readLine blocks until the child prints each line. If the child dies first, readLine
        // gives null and the assert below fails, with the cause left in the stderr log.
        codeBaseIOR = r.readLine();
        nameServiceIOR = r.readLine();
        valueHex = r.readLine();
        assertNotNull(valueHex);
    }

    @AfterClass
    public static void stopSender() throws Exception {
        // sender is still null when the launch failed before a process existed.
        if (sender != null)
            sender.destroy();
    }

    /**
     * A stream with no data, used only to carry the child's CodeBase reference; getFVDCodeBase on
     * it reaches the child over GIOP.
     */
    static CDRInputStream codeBaseStream() {
        CDRInputStream in = new CDRInputStream(CDRCoreTest.ORB, new byte[0], 0);
        in.setCodeBaseRefBytes(new WsByteBuffer[] {new WsByteBuffer(bytes(codeBaseIOR))});
        return in;
    }

    // an IOR of type IDL:T:1.0 for 127.0.0.1:port and a one-octet key; components: code sets (char
    // ISO 8859-1; wchar UCS-2, converting UTF-16) and max stream format 2
    static String ior(String port, String key) {
        // port must be four hex digits (two octets) and key two hex digits (one octet), as the
        // callers' String.format("%04x") and literals supply; the fixed hex around them fits only
        // these widths.
        return "0000000a49444c3a543a312e30000000" + "00000001" + "00000000" + "0000004a"
            + "00010200" + "0000000a" + "3132372e302e302e3100" + port + "00000001" + key + "000000"
            + "00000002" + "00000001" + "00000018" + "00000000" + "00010001" + "00000000" + "00010100"
            + "00000001" + "00010109" + "00000026" + "00000002" + "0002";
    }

    // answers the first request of each connection with the next reply; gives the requests
    static FutureTask<byte[][]> serve(final ServerSocket server, final byte[]... replies) {
        FutureTask<byte[][]> requests = new FutureTask<byte[][]>(new Callable<byte[][]>() {
            public byte[][] call() throws Exception {
                // got[i] receives the full request answered by the i-th reply.
                byte[][] got = new byte[replies.length][];
                for (int i = 0; i < replies.length; i++) {
                    Socket s = server.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Every GIOP message starts with a 12-octet header whose last four octets give
                    // the size of the rest. ByteBuffer reads them big-endian, so only big-endian
                    // requests are sized right. Example: a size of 0x40 gives a 76-octet array,
                    // with 64 octets left to read.
                    byte[] head = new byte[12];
                    in.readFully(head);
                    got[i] = Arrays.copyOf(head, 12 + ByteBuffer.wrap(head).getInt(8));
                    in.readFully(got[i], 12, got[i].length - 12);
                    // Closing after one reply makes the client open a new connection for each
                    // later request, which is what the accept loop expects.
                    s.getOutputStream().write(replies[i]);
                    s.close();
                }
                // Closing the listener once every reply is used makes any further connection
                // attempt fail instead of hanging.
                server.close();
                return got;
            }
        });
        // The server runs on its own thread because the client calls below block until they get a
        // reply. get on the task returns the requests once all replies are sent.
        new Thread(requests).start();
        return requests;
    }

    @Test
    public void forwardThenLittleEndianReplyOnTheWire() throws Exception {
        // Port 0 picks a free port. The backlog of 2 covers the two connections: the original
        // request and the forwarded one.
        final ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        String port = String.format("%04x", server.getLocalPort());
        final byte[][] replies = {
            // LOCATION_FORWARD to key "b"
            bytes("47494f50" + "01020001" + "00000072" + "00000001" + "00000003" + "00000000" + ior(port, "62")),
            // little-endian NO_EXCEPTION with a SendingContextRunTime context, body aligned to 8: "ok", 5
            bytes("47494f50" + "01020101" + "90000000" + "01000000" + "00000000" + "01000000"
                + "06000000" + "6a000000" + "00000000" + ior(port, "62") + "000000000000"
                + "03000000" + "6f6b0000" + "05000000")};
        FutureTask<byte[][]> requests = serve(server, replies);
        // The stub targets key "a" (0x61) at the server's port.
        ObjectImpl obj = (ObjectImpl) hex(ior(port, "61")).read_Object();
        InputStream reply = null;
        // The first _invoke receives the forward, which surfaces as RemarshalException. The loop
        // then rebuilds the request against the forwarded reference, and the assert allows exactly
        // one such retry.
        for (int tries = 0; reply == null; tries++) {
            OutputStream out = obj._request("echo", true);
            out.write_long(7);
            try {
                reply = obj._invoke(out);
            } catch (RemarshalException e) {
                assertEquals(0, tries);
            }
        }
        CDRReader in = (CDRReader) reply;
        assertEquals("ok", in.read_string());
        assertEquals(5, in.read_long());
        // The code sets and stream format match the components that ior() puts in every IOR here.
        assertEquals(TcsToCharConverter.ISO_8859_1, in.getTcsC());
        assertEquals(TcsToCharConverter.UTF_16, in.getTcsW());
        assertEquals(2, in.getStreamFormatVersion());
        // The reply's SendingContextRunTime context carried ior(port, "62"), so the connection now
        // holds that reference as the peer's CodeBase, with type id IDL:T:1.0.
        assertTrue(in.getFVDCodeBase() instanceof FVDCodeBaseDelegate);
        assertEquals("IDL:T:1.0", ((com.ibm.rmi.IOR) in.getConnection().getCodeBaseRef()).getTypeId());
        // Waits for the server thread; both replies must have been sent by this point.
        byte[][] got = requests.get(10, TimeUnit.SECONDS);
        // GIOP 1.2 Request, id 1, response expected, KeyAddr "a", "echo", CodeSets context
        // (ISO 8859-1, UTF-16), body aligned to 8: 7
        assertArrayEquals(bytes("47494f50" + "01020000" + "00000040" + "00000001" + "03000000" + "00000000"
            + "00000001" + "61000000" + "00000005" + "6563686f" + "00000000" + "00000001" + "00000001"
            + "0000000c" + "00000000" + "00010001" + "00010109" + "00000000" + "00000007"), got[0]);
        // Offset 28 is where the one-octet key lies in the request above: 12 header octets, then
        // request id, flags, addressing disposition with padding, and key length, 4 octets each.
        // So the retry went to key "b".
        assertEquals('b', got[1][28]);
    }

    @Test
    public void rmiStubCallsAndTieReadBack() throws Exception {
        // Backlog 1, because only one request is expected to reach the wire.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String port = String.format("%04x", server.getLocalPort());
        // The prefix that write_value(String) puts before the string's wide characters; it is used
        // both to build the reply and to check the request.
        String wstringValue = "7fffff02" + "00000023" + "49444c3a6f6d672e6f72672f434f5242412f57537472696e6756616c75653a312e3000";
        // NO_EXCEPTION for request 3: "ok"
        FutureTask<byte[][]> requests = serve(server, bytes("47494f50" + "01020001" + "00000040" + "00000003"
            + "00000000" + "00000000" + wstringValue + "00" + "00000004" + "006f006b"));
        // Reading with _Foo_Stub.class gives a typed RMI stub whose methods marshal through this
        // ORB.
        Foo stub = (Foo) hex(ior(port, "61")).read_Object(_Foo_Stub.class);
        // not serializable, in custom data and in a field of type Object: MARSHAL, so MarshalException
        CopierTest.Cell cell = new CopierTest.Cell();
        cell.shared = new Object();
        Serializable[] bad = {new ArrayList(Arrays.asList(new Thread())), cell};
        // Each failure must be caught while marshaling and reported as MarshalException with the
        // ORB's MARSHAL as its detail. Neither call reaches the server, which answers only one
        // connection.
        for (int i = 0; i < 2; i++) {
            try {
                stub.echo(bad[i]);
                fail();
            } catch (MarshalException expected) {
                assertEquals(1229125809, ((MARSHAL) expected.detail).minor);
            }
        }
        // The stub still works after the failed calls. The only request the server sees carries id
        // 3, so its reply names id 3.
        assertEquals("ok", stub.echo("after"));
        // request 3, the first sent: the CodeSets context, "after" as write_value(String) writes it
        assertArrayEquals(bytes("47494f50" + "01020000" + "00000076" + "00000003" + "03000000" + "00000000"
            + "00000001" + "61000000" + "00000005" + "6563686f" + "00000000" + "00000001" + "00000001"
            + "0000000c" + "00000000" + "00010001" + "00010109" + "00000000" + wstringValue + "00"
            + "0000000a" + "00610066007400650072"), requests.get(10, TimeUnit.SECONDS)[0]);
        // a connected tie read without expected class: the stub of its type id, on its delegate
        FooTie tie = new FooTie();
        // Connects the tie to the shared ORB, so writing it produces a local reference.
        tie.orb(CDRCoreTest.ORB);
        CDRWriter out = CDRCoreTest.out();
        out.write_Object(tie);
        ObjectImpl local = (ObjectImpl) out.create_input_stream().read_Object();
        // Read without an expected class, the type id picks _Foo_Stub, and the stub reuses the
        // tie's own delegate.
        assertTrue(local instanceof _Foo_Stub && local._get_delegate() == tie._get_delegate());
    }

    @Test
    public void metaOverGiop() {
        // Asks the child's CodeBase, over GIOP, for the full value description of ArrayList.
        CodeBase codeBase = codeBaseStream().getFVDCodeBase();
        FullValueDescription fvd = codeBase.meta(ARRAY_LIST);
        assertEquals(ARRAY_LIST, fvd.id);
        // ArrayList serializes through its own writeObject, so it is custom; size is its only
        // non-transient field.
        assertTrue(fvd.is_custom);
        assertEquals(1, fvd.members.length);
        assertEquals("size", fvd.members[0].name);
        // A second lookup of the same id returns the same object, so the description is not
        // fetched again.
        assertSame(fvd, codeBase.meta(ARRAY_LIST));
    }

    @Test
    public void exceptionsFromSender() {
        // the sender's CodeBase lacks the class: a system exception; its naming context lacks the name: NotFound
        try {
            // The child does not know this class, so its reply is a system exception, raised here
            // with the minor code and completion status it carried.
            codeBaseStream().getFVDCodeBase().meta("RMI:no.Such:0000000000000000");
            fail();
        } catch (NO_IMPLEMENT e) {
            assertEquals(0x4f4d0002, e.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
        CDRInputStream in = hex(nameServiceIOR);
        // The IOR text starts with its byte-order octet, which is consumed before read_Object.
        in.consumeEndian();
        // The naming context type id maps to a stub that implements NamingContextExt.
        NamingContextExt ctx = (NamingContextExt) in.read_Object();
        try {
            // NotFound is a user exception and must come back in its typed form with its reason.
            // Any other exception fails the test with its cause.
            ctx.resolve_str("missing");
            fail();
        } catch (NotFound e) {
            assertEquals(NotFoundReason.missing_node, e.why);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void senderValueOfOtherVersion() {
        // fields matched by name: "gone" skipped, "kept" left at its default, the rest read right
        CDRInputStream in = hex(valueHex);
        // Gives the reader the child's CodeBase, from which the child's field list for its
        // RemoteValue can be learned, since the local class has different fields.
        in.setCodeBaseRefBytes(new WsByteBuffer[] {new WsByteBuffer(bytes(codeBaseIOR))});
        RemoteValue v = (RemoteValue) in.read_value();
        // Only a, z and s exist in both versions: gone is read and dropped, and kept stays 0.
        assertEquals(1, v.a);
        assertEquals(0, v.kept);
        assertEquals(3, v.z);
        assertEquals("s", v.s);
    }
}

/**
 * The local RemoteValue has the same serialVersionUID as the child's variant and no initializers,
 * so every value checked must come from the stream.
 */
class RemoteValue implements Serializable {
    private static final long serialVersionUID = 1L;
    int a;
    long kept;
    long z;
    String s;
}
