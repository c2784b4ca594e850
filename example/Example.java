/*
 * Builds two Items that point at each other and share one tag list, writes one of them and a
 * wide-string any to an ORB output stream, and reads both back from an input stream made from it.
 * It prints whether the cycle and the shared list survived the round trip. It then copies both
 * Items with a String and a null through Util.copyObjects, which goes to the configured Util
 * delegate, and prints whether the copies are new objects that still point at each other.
 */
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;

/** Writes a Serializable graph and an any, reads them back, and copies call arguments. */
public class Example {
    static class Item implements Serializable {
        String name;
        Item next;
        ArrayList<String> tags = new ArrayList<String>();

        Item(String name) {
            this.name = name;
        }

        public String toString() {
            return name + tags + " -> " + next.name;
        }
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB orb = ORB.init(args, props);

        Item a = new Item("a"), b = new Item("b");
        a.next = b;
        b.next = a;
        a.tags.add("first");
        // Replaces b's own list with a's, so both Items hold one list object; the printout checks
        // that read_value keeps that identity.
        b.tags = a.tags;
        Any any = orb.create_any();
        any.insert_wstring("hello");

        CDRWriter out = (CDRWriter) orb.create_output_stream();
        out.write_value(a);
        out.write_any(any);
        // The input stream reads the writer's bytes in order, so the value must be read before the
        // any, as they were written.
        CDRReader in = (CDRReader) out.create_input_stream();
        Item back = (Item) in.read_value();
        System.out.println("graph: " + back + ", " + back.next + "; cycle kept: " + (back.next.next == back)
            + ", list shared: " + (back.tags == back.next.tags));
        System.out.println("any: " + in.read_any().extract_wstring());

        Object[] copies = Util.copyObjects(new Object[] {a, b, "text", null}, orb);
        Item c = (Item) copies[0];
        System.out.println("copies: " + Arrays.asList(copies) + "; new objects: " + (c != a)
            + ", sharing kept: " + (c.next == copies[1]));
    }
}
