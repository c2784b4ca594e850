package com.ibm.jtc.orb.nio;

/**
 * How a read position is aligned. A null Aligner means the CDR rule: align to the size of the data.
 */
public class Aligner {
    /** Aligns on two octets, as wide character data is. */
    public static final Aligner TWO = new Aligner(2);

    private final int boundary;

    public Aligner(int boundary) {
        this.boundary = boundary;
    }

    /** Returns the padding needed to bring the position onto this aligner's boundary. */
    public int pad(int position) {
        return (boundary - position % boundary) % boundary;
    }
}
