package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRWriter;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a type id and tagged profiles. The first IIOP profile is
 * decoded; every profile keeps its octets, so the reference is written back as it was read.
 * A nil reference has an empty type id and no profiles.
 */
public class IOR extends com.ibm.CORBA.iiop.IOR {
    private static final String HEX = "0123456789abcdef";

    private final ORB orb;
    private String typeId = "";
    private int[] tags = new int[0];
    private byte[][] profileData = new byte[0][];
    private Profile profile;

    public IOR(ORB orb) {
        this.orb = orb;
    }

    /** A reference with one IIOP profile. */
    public IOR(ORB orb, String typeId, Profile profile) {
        this.orb = orb;
        this.typeId = typeId;
        this.profile = profile;
        tags = new int[] {Profile.TAG_INTERNET_IOP};
        profileData = new byte[][] {profile.toEncapsulation(orb)};
    }

    /** Reads the type id and the profiles of the reference from the stream. */
    public void read(InputStream in) {
        typeId = in.read_string();
        int count = in.read_ulong();
        tags = new int[count];
        profileData = new byte[count][];
        for (int i = 0; i < count; i++) {
            tags[i] = in.read_ulong();
            profileData[i] = Profile.readOctets(in);
            if (tags[i] == Profile.TAG_INTERNET_IOP && profile == null)
                profile = new Profile(orb, profileData[i]);
        }
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_ulong(tags.length);
        for (int i = 0; i < tags.length; i++) {
            out.write_ulong(tags[i]);
            out.write_ulong(profileData[i].length);
            out.write_octet_array(profileData[i], 0, profileData[i].length);
        }
    }

    /** "IOR:" and the hex digits of the reference's big-endian encapsulation. */
    public String stringify() {
        CDRWriter out = new CDRWriter(orb);
        out.write_boolean(false);
        write(out);
        byte[] bytes = out.toByteArray();
        StringBuffer sb = new StringBuffer("IOR:");
        for (int i = 0; i < bytes.length; i++)
            sb.append(HEX.charAt((bytes[i] >> 4) & 0xf)).append(HEX.charAt(bytes[i] & 0xf));
        return sb.toString();
    }

    public boolean is_nil() {
        return typeId.length() == 0 && tags.length == 0;
    }

    /** The IIOP profile; INV_OBJREF when the reference has none. */
    public Profile getProfile() {
        if (profile == null)
            throw new INV_OBJREF("no IIOP profile in " + typeId, 0, CompletionStatus.COMPLETED_NO);
        return profile;
    }

    public String getCodebase() {
        return profile == null ? null : profile.getCodebase();
    }

    public String getTypeId() {
        return typeId;
    }
}
