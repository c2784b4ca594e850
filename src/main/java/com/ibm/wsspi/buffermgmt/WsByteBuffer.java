package com.ibm.wsspi.buffermgmt;

/**
 * A buffer of bytes as a connection hands them on.
 */
public class WsByteBuffer {
    private final byte[] data;

    public WsByteBuffer(byte[] data) {
        this.data = data;
    }

    public int remaining() {
        return data.length;
    }

    public void get(byte[] dst, int offset) {
        System.arraycopy(data, 0, dst, offset, data.length);
    }
}
