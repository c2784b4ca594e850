package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * The ORB's CDR output stream: big-endian, over a growing byte array whose first byte is offset 0.
 * create_input_stream() reads back what was written, with the same ORB, code sets, GIOP version,
 * partner version and stream format version.
 */
public class CDRWriter extends org.omg.CORBA_2_3.portable.OutputStream
{
	protected org.omg.CORBA.ORB orb;
	protected byte[] buf = new byte[64];
	protected int index;

	protected int tcsChar = TcsToCharConverter.ISO_8859_1;
	protected int tcsWChar = TcsToCharConverter.UCS_2;
	protected byte GIOPMajor = 1;
	protected byte GIOPMinor = 2;
	protected PartnerVersion partnerVersion;
	protected byte streamFormatVersion = 1;

	public CDRWriter(org.omg.CORBA.ORB orb) {
		this.orb = orb;
	}

	public org.omg.CORBA.ORB orb() {
		return orb;
	}

	public void setCodeSets(int charCS, int wcharCS) {
		tcsChar = charCS;
		tcsWChar = wcharCS;
	}

	public void setPartnerVersion(PartnerVersion pv) {
		partnerVersion = pv;
	}

	public void setStreamFormatVersion(byte version) {
		streamFormatVersion = version;
	}

	public void setGIOPVersion(byte major, byte minor) {
		GIOPMajor = major;
		GIOPMinor = minor;
	}

	public int get_offset() {
		return index;
	}

	/** The bytes written so far. */
	public byte[] toByteArray() {
		byte[] out = new byte[index];
		System.arraycopy(buf, 0, out, 0, index);
		return out;
	}

	public org.omg.CORBA.portable.InputStream create_input_stream() {
		CDRInputStream in = new CDRInputStream(orb, toByteArray(), index);
		in.setCodeSets(tcsChar, tcsWChar);
		in.setGIOPVersion(GIOPMajor, GIOPMinor);
		if (partnerVersion != null) {
			in.partnerMajor = partnerVersion.getPartnerMajor();
			in.partnerMinor = partnerVersion.getPartnerMinor();
		}
		in.streamFormatVersion = streamFormatVersion;
		return in;
	}

	// Aligns to the boundary and makes room for size more bytes
	protected void alignAndReserve(int align, int size) {
		int pad = (align - index % align) % align;
		ensure(pad + size);
		index += pad;
	}

	private void ensure(int size) {
		if (index + size > buf.length) {
			byte[] grown = new byte[Math.max(buf.length * 2, index + size)];
			System.arraycopy(buf, 0, grown, 0, index);
			buf = grown;
		}
	}

	public void write_octet(byte value) {
		alignAndReserve(1, 1);
		buf[index++] = value;
	}

	public void write_boolean(boolean value) {
		write_octet(value ? (byte) 1 : (byte) 0);
	}

	public void write_short(short value) {
		alignAndReserve(2, 2);
		buf[index++] = (byte) (value >>> 8);
		buf[index++] = (byte) value;
	}

	public void write_ushort(short value) {
		write_short(value);
	}

	public void write_long(int value) {
		alignAndReserve(4, 4);
		for (int shift = 24; shift >= 0; shift -= 8)
			buf[index++] = (byte) (value >>> shift);
	}

	public void write_ulong(int value) {
		write_long(value);
	}

	public void write_longlong(long value) {
		alignAndReserve(8, 8);
		for (int shift = 56; shift >= 0; shift -= 8)
			buf[index++] = (byte) (value >>> shift);
	}

	public void write_ulonglong(long value) {
		write_longlong(value);
	}

	public void write_float(float value) {
		write_long(Float.floatToIntBits(value));
	}

	public void write_double(double value) {
		write_longlong(Double.doubleToLongBits(value));
	}

	public void write_char(char value) {
		byte[] bytes = charConverter().convertToByte(String.valueOf(value));
		if (bytes.length != 1)
			throw new DATA_CONVERSION("char " + (int) value + " is not one octet in code set 0x" + Integer.toHexString(tcsChar), 0, CompletionStatus.COMPLETED_NO);
		write_octet(bytes[0]);
	}

	public void write_string(String value) {
		if (value == null)
			throw new MARSHAL("null string", 0, CompletionStatus.COMPLETED_NO);
		byte[] bytes = charConverter().convertToByte(value);
		write_long(bytes.length + 1);
		write_octet_array(bytes, 0, bytes.length);
		write_octet((byte) 0);
	}

	private TcsToCharConverter charConverter() {
		TcsToCharConverter converter = TcsToCharConverter.getConverter(tcsChar);
		if (!converter.isByteOriented())
			throw new org.omg.CORBA.INTERNAL("non-byte-oriented char code set " + tcsChar + " specified", 1229125043, CompletionStatus.COMPLETED_NO);
		return converter;
	}

	private byte[] wideBytes(String value) {
		if (GIOPMajor == 1 && GIOPMinor == 0)
			throw new MARSHAL("wchar not supported in GIOP 1.0", 1229125870, CompletionStatus.COMPLETED_NO);
		return TcsToCharConverter.getConverter(tcsWChar).convertToByte(value);
	}

	public void write_wchar(char value) {
		byte[] bytes = wideBytes(String.valueOf(value));
		if (GIOPMinor < 2) {
			alignAndReserve(2, 0);
		} else {
			write_octet((byte) bytes.length);
		}
		write_octet_array(bytes, 0, bytes.length);
	}

	public void write_wstring(String value) {
		if (value == null)
			throw new MARSHAL("null wstring", 0, CompletionStatus.COMPLETED_NO);
		byte[] bytes = wideBytes(value);
		if (GIOPMinor < 2) {
			write_long(bytes.length / 2 + 1);
			write_octet_array(bytes, 0, bytes.length);
			write_short((short) 0);
		} else {
			write_long(bytes.length);
			write_octet_array(bytes, 0, bytes.length);
		}
	}

	public void write_octet_array(byte[] value, int offset, int length) {
		alignAndReserve(1, length);
		System.arraycopy(value, offset, buf, index, length);
		index += length;
	}

	public void write_boolean_array(boolean[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_boolean(value[offset + i]);
	}

	public void write_char_array(char[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_char(value[offset + i]);
	}

	public void write_wchar_array(char[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_wchar(value[offset + i]);
	}

	public void write_short_array(short[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_short(value[offset + i]);
	}

	public void write_ushort_array(short[] value, int offset, int length) {
		write_short_array(value, offset, length);
	}

	public void write_long_array(int[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_long(value[offset + i]);
	}

	public void write_ulong_array(int[] value, int offset, int length) {
		write_long_array(value, offset, length);
	}

	public void write_longlong_array(long[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_longlong(value[offset + i]);
	}

	public void write_ulonglong_array(long[] value, int offset, int length) {
		write_longlong_array(value, offset, length);
	}

	public void write_float_array(float[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_float(value[offset + i]);
	}

	public void write_double_array(double[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_double(value[offset + i]);
	}

	public void write_Object(org.omg.CORBA.Object value) {
		throw new NO_IMPLEMENT("gap: CDRWriter.write_Object");
	}

	public void write_TypeCode(TypeCode value) {
		((TypeCodeImpl) value).write(this);
	}

	// A writer for an encapsulation in this stream: same ORB, code sets and GIOP version, its own offset 0
	public CDRWriter newEncapsulation() {
		CDRWriter enc = new CDRWriter(orb);
		enc.setCodeSets(tcsChar, tcsWChar);
		enc.setGIOPVersion(GIOPMajor, GIOPMinor);
		return enc;
	}

	public void write_any(Any value) {
		write_TypeCode(value.type());
		value.write_value(this);
	}
}
