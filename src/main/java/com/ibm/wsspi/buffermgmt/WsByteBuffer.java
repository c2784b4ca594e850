package com.ibm.wsspi.buffermgmt;

/**
 * A buffer of bytes as a connection hands them on: the bytes from the buffer's position to its limit.
 */
public class WsByteBuffer {
    private final byte[] data;
    private final int position;
    private final int limit;

    public WsByteBuffer(byte[] data) {
        this(data, 0, data.length);
    }

    public WsByteBuffer(byte[] data, int position, int limit) {
        this.data = data;
        this.position = position;
        this.limit = limit;
    }

    public int remaining() {
        return limit - position;
    }

    public void get(byte[] dst, int offset) {
        System.arraycopy(data, position, dst, offset, limit - position);
    }
}
