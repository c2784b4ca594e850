package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRWriter;

/**
 * The IIOP profile (TAG_INTERNET_IOP) of an object reference: where the object is and its object
 * key. Of the tagged components (IIOP 1.1 and later) the Java codebase, the code sets and the
 * maximum stream format version are kept; the IOR keeps the profile's own octets for writing it back.
 */
public class Profile {
    public static final int TAG_INTERNET_IOP = 0;
    private static final int TAG_JAVA_CODEBASE = 25;
    private static final int TAG_CODE_SETS = 1;
    private static final int TAG_RMI_CUSTOM_MAX_STREAM_FORMAT = 38;

    private byte major = 1;
    private byte minor = 2;
    private final String host;
    private final int port;
    private final ObjectKey key;
    private String codebase;
    private int[] charCodeSets;
    private int[] wcharCodeSets;
    private byte maxStreamFormatVersion;

    public Profile(String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /** Reads the encapsulated ProfileBody of IIOP 1.0 to 1.2. */
    Profile(org.omg.CORBA.ORB orb, byte[] data) {
        CDRInputStream in = CDRInputStream.encapsulation(orb, data);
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
                    codebase = CDRInputStream.encapsulation(orb, component).read_string();
                else if (tag == TAG_CODE_SETS && charCodeSets == null) {
                    CDRInputStream info = CDRInputStream.encapsulation(orb, component);
                    charCodeSets = readCodeSets(info);
                    wcharCodeSets = readCodeSets(info);
                } else if (tag == TAG_RMI_CUSTOM_MAX_STREAM_FORMAT && maxStreamFormatVersion == 0)
                    maxStreamFormatVersion = CDRInputStream.encapsulation(orb, component).read_octet();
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

    // A CodeSetComponent: the native code set, then the conversion code sets
    private static int[] readCodeSets(CDRInputStream in) {
        int nativeSet = in.read_ulong();
        int[] sets = new int[in.read_ulong() + 1];
        sets[0] = nativeSet;
        in.read_ulong_array(sets, 1, sets.length - 1);
        return sets;
    }

    static byte[] readOctets(org.omg.CORBA.portable.InputStream in) {
        byte[] bytes = new byte[in.read_ulong()];
        in.read_octet_array(bytes, 0, bytes.length);
        return bytes;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The server's native char code set followed by its conversion code sets; null without TAG_CODE_SETS. */
    public int[] getCharCodeSets() {
        return charCodeSets;
    }

    /** The same for wchar. */
    public int[] getWCharCodeSets() {
        return wcharCodeSets;
    }

    /** The TAG_RMI_CUSTOM_MAX_STREAM_FORMAT component's version, or 0 without one. */
    public byte getMaxStreamFormatVersion() {
        return maxStreamFormatVersion;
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
