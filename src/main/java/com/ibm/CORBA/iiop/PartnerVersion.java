package com.ibm.CORBA.iiop;

/**
 * The version of the partner ORB at the other end of a stream. (0,0) is an unknown or foreign partner.
 */
public interface PartnerVersion {
    PartnerVersion UNKNOWN = new PartnerVersion() {
        public short getPartnerMajor() {
            return 0;
        }

        public short getPartnerMinor() {
            return 0;
        }
    };

    short getPartnerMajor();

    short getPartnerMinor();
}
