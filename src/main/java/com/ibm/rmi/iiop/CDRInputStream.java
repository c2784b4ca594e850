package com.ibm.rmi.iiop;

import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.rmi.util.Interop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * A CDR input stream over a byte array. Offsets, and so CDR alignment, count from the array's first
 * byte, which is the start of the message or encapsulation. The stream may belong to a Connection,
 * from which it takes code sets, partner version and the sender's CodeBase.
 */
public class CDRInputStream extends CDRReader
{
	private byte[] buf;
	private int size;
	private int index;
	private final Connection connection;

	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] data, int length) {
		this(orb, data, length, null);
	}

	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] data, int length, Connection connection) {
		this.orb = orb;
		this.buf = data;
		this.size = length;
		this.connection = connection;
	}

	/** A stream over an encapsulation, past its byte-order octet. */
	public static CDRInputStream encapsulation(org.omg.CORBA.ORB orb, byte[] data) {
		CDRInputStream in = new CDRInputStream(orb, data, data.length);
		in.consumeEndian();
		return in;
	}

	public byte read_octet() {
		alignAndCheck(1, 1);
		return buf[index++];
	}

	public short read_short() {
		alignAndCheck(2, 2);
		int b1 = buf[index++] & 0xff, b2 = buf[index++] & 0xff;
		return (short) (littleEndian ? (b2 << 8 | b1) : (b1 << 8 | b2));
	}

	public int read_long() {
		alignAndCheck(4, 4);
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int b = buf[index++] & 0xff;
			value = littleEndian ? value | (b << (8 * i)) : (value << 8) | b;
		}
		return value;
	}

	public long read_longlong() {
		alignAndCheck(8, 8);
		long value = 0;
		for (int i = 0; i < 8; i++) {
			long b = buf[index++] & 0xff;
			value = littleEndian ? value | (b << (8 * i)) : (value << 8) | b;
		}
		return value;
	}

	public void read_octet_array(byte[] value, int offset, int length) {
		while (length > 0) {
			int n = alignAndCheck(1, length);
			// a chunk ends before the array does
			if (blockLength < maxBlockLength && index + n > blockLength)
				n = (int) (blockLength - index);
			System.arraycopy(buf, index, value, offset, n);
			index += n;
			offset += n;
			length -= n;
		}
	}

	public int mark() {
		return index;
	}

	public void reset(int position) {
		index = position;
	}

	public int get_offset() {
		return index;
	}

	public int getSize() {
		return size;
	}

	public boolean isAtEnd() {
		return index >= size;
	}

	public Interop getInterop() {
		return Interop.NO_IBM_ORB;
	}

	public void toAlign(Aligner aligner, int align) {
		index += aligner != null ? aligner.pad(index) : (align - index % align) % align;
	}

	public void skip(int n) {
		index += n;
	}

	public int getBufferStart() {
		return 0;
	}

	public int getBufferIndex() {
		return index;
	}

	public void closeBuffer() {
		buf = EMPTY_BYTE_ARRAY;
		size = 0;
		index = 0;
	}

	public Connection getConnection() {
		return connection;
	}

	public byte fast_read_byte() {
		return buf[index++];
	}

	public void setEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}

	protected int getCurrentRemaining() {
		return size - index;
	}

	protected int checkSize(int length) {
		if (index + length > size)
			throw new MARSHAL("Read beyond end of input stream", 1229125858, CompletionStatus.COMPLETED_NO);
		return length;
	}
}
