package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRWriter;

/**
 * The IIOP profile (TAG_INTERNET_IOP) of an object reference: where the object is and its object
 * key. Of the tagged components (IIOP 1.1 and later) only the Java codebase is kept; the IOR
 * keeps the profile's own octets for writing it back.
 */
public class Profile {
    public static final int TAG_INTERNET_IOP = 0;
    private static final int TAG_JAVA_CODEBASE = 25;

    private byte major = 1;
    private byte minor = 2;
    private final String host;
    private final int port;
    private final ObjectKey key;
    private String codebase;

    public Profile(String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /** Reads the encapsulated ProfileBody of IIOP 1.0 to 1.2. */
    Profile(org.omg.CORBA.ORB orb, byte[] data) {
        CDRInputStream in = encapsulation(orb, data);
        major = in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        port = in.read_ushort() & 0xffff;
        key = new ObjectKey(readOctets(in));
        if (minor >= 1) {
            for (int n = in.read_ulong(); n > 0; n--) {
                int tag = in.read_ulong();
                byte[] component = readOctets(in);
                if (tag == TAG_JAVA_CODEBASE && codebase == null)
                    codebase = encapsulation(orb, component).read_string();
            }
        }
    }

    /** The encapsulated ProfileBody: big-endian, without tagged components. */
    byte[] toEncapsulation(org.omg.CORBA.ORB orb) {
        CDRWriter out = new CDRWriter(orb);
        out.write_boolean(false);
        out.write_octet(major);
        out.write_octet(minor);
        out.write_string(host);
        out.write_ushort((short) port);
        byte[] keyBytes = key.getBytes();
        out.write_ulong(keyBytes.length);
        out.write_octet_array(keyBytes, 0, keyBytes.length);
        if (minor >= 1)
            out.write_ulong(0);
        return out.toByteArray();
    }

    static CDRInputStream encapsulation(org.omg.CORBA.ORB orb, byte[] data) {
        CDRInputStream in = new CDRInputStream(orb, data, data.length);
        in.consumeEndian();
        return in;
    }

    static byte[] readOctets(org.omg.CORBA.portable.InputStream in) {
        byte[] bytes = new byte[in.read_ulong()];
        in.read_octet_array(bytes, 0, bytes.length);
        return bytes;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    /** The TAG_JAVA_CODEBASE component's URL, or null. */
    public String getCodebase() {
        return codebase;
    }

    /** Profiles are equal when they name the same object at the same place. */
    public boolean equals(Object other) {
        if (!(other instanceof Profile))
            return false;
        Profile p = (Profile) other;
        return host.equals(p.host) && port == p.port && key.equals(p.key);
    }

    public int hashCode() {
        return host.hashCode() ^ port ^ key.hashCode();
    }
}
