package com.ibm.rmi.util;

/**
 * A GIOP protocol version and the rules that differ between versions.
 */
public final class GIOPVersion {
    private final byte major;
    private final byte minor;

    private GIOPVersion(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public static GIOPVersion getGIOPVersion(byte major, byte minor) {
        return new GIOPVersion(major, minor);
    }

    /** GIOP 1.0 does not carry wchar or wstring data. */
    public boolean allowReceivingWideCharacters(org.omg.CORBA.ORB orb) {
        return major > 1 || (major == 1 && minor >= 1);
    }
}
