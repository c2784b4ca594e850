package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The local runtime's CodeBase: describes the classes of this JVM.
 */
public class FVDCodeBaseImpl implements CodeBase {
    private short partnerMajor = 0;
    private short partnerMinor = 0;
    private short partnerExtended = 0;

    public FullValueDescription meta(String repId) {
        throw new NO_IMPLEMENT("gap: FVDCodeBaseImpl.meta");
    }

    /** The partner version to describe classes for. */
    public void setPartnerVersion(short major, short minor, short extended) {
        this.partnerMajor = major;
        this.partnerMinor = minor;
        this.partnerExtended = extended;
    }
}
