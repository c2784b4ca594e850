/*
 * Supplies this ORB's native char and wchar code sets, read as integer properties with UTF-8 and
 * UTF-16 defaults, and its own partner version, and builds every output stream as a CDRWriter set
 * up with those three.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.TcsToCharConverter;
import com.ibm.rmi.util.PartnerVersionUtil;

import org.omg.CORBA.portable.OutputStream;

/**
 * Adds the native code sets, set with the properties com.ibm.CORBA.CharCodeSet (default UTF-8) and
 * com.ibm.CORBA.WCharCodeSet (default UTF-16), this ORB's partner version, and its output streams.
 */
public class ORB extends com.ibm.rmi.ORB {
    /**
     * One constant reports PartnerVersionUtil's current major and minor to every caller.
     */
    private static final PartnerVersion OWN_VERSION = new PartnerVersion() {
        public short getPartnerMajor() {
            return PartnerVersionUtil.CURRENT_MAJOR;
        }

        public short getPartnerMinor() {
            return PartnerVersionUtil.CURRENT_MINOR;
        }
    };

    public int getCharEncoding() {
        return getIntProperty("com.ibm.CORBA.CharCodeSet", TcsToCharConverter.UTF_8);
    }

    public int getWCharEncoding() {
        return getIntProperty("com.ibm.CORBA.WCharCodeSet", TcsToCharConverter.UTF_16);
    }

    public PartnerVersion getPartnerVersion() {
        return OWN_VERSION;
    }

    public OutputStream create_output_stream() {
        // AnyImpl casts the streams made here to CDRWriter.
        CDRWriter out = new CDRWriter(this);
        out.setCodeSets(getCharEncoding(), getWCharEncoding());
        out.setPartnerVersion(getPartnerVersion());
        return out;
    }
}
