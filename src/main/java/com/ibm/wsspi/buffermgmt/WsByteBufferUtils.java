/*
 * Concatenates buffers into one array: one pass sums their sizes, a second copies each at a
 * running offset.
 */
package com.ibm.wsspi.buffermgmt;

public final class WsByteBufferUtils {
    private WsByteBufferUtils() {
    }

    /** Joins the remaining bytes of the buffers into one array. */
    public static byte[] asByteArray(WsByteBuffer[] bufs) {
        // No buffers gives null, not an empty array.
        if (bufs == null)
            return null;
        int size = 0;
        for (int i = 0; i < bufs.length; i++)
            size += bufs[i].remaining();
        byte[] out = new byte[size];
        int offset = 0;
        for (int i = 0; i < bufs.length; i++) {
            bufs[i].get(out, offset);
            offset += bufs[i].remaining();
        }
        return out;
    }
}
