package com.ibm.rmi.util;

/**
 * Interoperability switches for a partner. NO_IBM_ORB is the OMG behaviour: repository ids are decoded
 * as ISO 8859-1 strings and a Java char of an RMI value is a wchar.
 */
public class Interop {
    public static final Interop NO_IBM_ORB = new Interop(false, false);

    public final Flag useAlternativeRepIDEncoding;
    public final Flag omg4591;

    public Interop(boolean alternativeRepIDEncoding, boolean charAsTwoOctets) {
        useAlternativeRepIDEncoding = new Flag(alternativeRepIDEncoding);
        omg4591 = new Flag(charAsTwoOctets);
    }

    public static final class Flag {
        private final boolean inUse;

        Flag(boolean inUse) {
            this.inUse = inUse;
        }

        public boolean inUse() {
            return inUse;
        }
    }
}
