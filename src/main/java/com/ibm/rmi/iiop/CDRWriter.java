package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.server.RMIClassLoader;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueOutputStream;

/**
 * The ORB's CDR output stream: big-endian GIOP 1.2, over a growing byte array whose first byte is offset 0.
 * create_input_stream() reads back what was written, with the same ORB, code sets, partner version
 * and stream format version.
 */
public class CDRWriter extends org.omg.CORBA_2_3.portable.OutputStream
	implements ValueOutputStream, DataOutputStream
{
	protected org.omg.CORBA.ORB orb;
	protected byte[] buf = new byte[64];
	protected int index;

	protected int tcsChar = TcsToCharConverter.ISO_8859_1;
	protected int tcsWChar = TcsToCharConverter.UCS_2;
	protected PartnerVersion partnerVersion;
	protected byte streamFormatVersion = 1;

	// Values: offsets of the value tags, repository ids and codebases written so far, for indirections
	private Map valueCache = new IdentityHashMap();
	private Map repIdCache = new HashMap();
	private Map codebaseCache = new HashMap();
	// Within a chunked value: data goes into chunks; chunkStart is the offset of the open
	// chunk's length, -1 when none is open; chunkLevel is the depth of chunked values
	private boolean isChunked = false;
	private int chunkStart = -1;
	private int chunkLevel = 0;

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
		if (partnerVersion != null) {
			in.partnerMajor = partnerVersion.getPartnerMajor();
			in.partnerMinor = partnerVersion.getPartnerMinor();
		}
		in.streamFormatVersion = streamFormatVersion;
		return in;
	}

	// Aligns to the boundary and makes room for size more bytes
	protected void alignAndReserve(int align, int size) {
		if (isChunked && chunkStart < 0)
			startChunk();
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

	public void write_wchar(char value) {
		byte[] bytes = TcsToCharConverter.getConverter(tcsWChar).convertToByte(String.valueOf(value));
		write_octet((byte) bytes.length);
		write_octet_array(bytes, 0, bytes.length);
	}

	public void write_wstring(String value) {
		if (value == null)
			throw new MARSHAL("null wstring", 0, CompletionStatus.COMPLETED_NO);
		byte[] bytes = TcsToCharConverter.getConverter(tcsWChar).convertToByte(value);
		write_long(bytes.length);
		write_octet_array(bytes, 0, bytes.length);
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

	/** Writes the IOR of a stub or connected object of this ORB; null as the nil IOR. */
	public void write_Object(org.omg.CORBA.Object value) {
		if (value == null) {
			write_string("");
			write_ulong(0);
			return;
		}
		Object delegate = value instanceof ObjectImpl ? ((ObjectImpl) value)._get_delegate() : null;
		if (!(delegate instanceof ClientDelegate))
			throw new BAD_PARAM("not an object reference of this ORB: " + value.getClass().getName(), 0, CompletionStatus.COMPLETED_NO);
		((ClientDelegate) delegate).getIOR().write(this);
	}

	/** An object reference after TRUE, a value after FALSE. */
	public void write_abstract_interface(Object value) {
		boolean isObject = value instanceof org.omg.CORBA.Object;
		write_boolean(isObject);
		if (isObject)
			write_Object((org.omg.CORBA.Object) value);
		else
			write_value((Serializable) value);
	}

	public void write_TypeCode(TypeCode value) {
		((TypeCodeImpl) value).write(this);
	}

	// A writer for an encapsulation in this stream: same ORB and code sets, its own offset 0,
	// its byte-order octet (big-endian) written
	public CDRWriter newEncapsulation() {
		CDRWriter enc = new CDRWriter(orb);
		enc.setCodeSets(tcsChar, tcsWChar);
		enc.write_boolean(false);
		return enc;
	}

	public void write_any(Any value) {
		write_TypeCode(value.type());
		value.write_value(this);
	}

	// --- Value Types (CORBA 15.3.4) ---

	private static final String[] _ids = { "IDL:omg.org/CORBA/DataOutputStream:1.0" };

	public String[] _truncatable_ids() {
		return _ids;
	}

	private void startChunk() {
		int pad = (4 - index % 4) % 4;
		ensure(pad + 4);
		index += pad;
		chunkStart = index;
		index += 4;
	}

	// Writes the open chunk's length; an empty chunk is taken back
	private void endChunk() {
		if (chunkStart < 0)
			return;
		int length = index - chunkStart - 4;
		if (length == 0) {
			index = chunkStart;
		} else {
			for (int i = 0; i < 4; i++)
				buf[chunkStart + i] = (byte) (length >>> (24 - 8 * i));
		}
		chunkStart = -1;
	}

	// Writes the null tag or an indirection to the same value written before; false otherwise
	private boolean writeNullOrIndirection(Serializable value) {
		if (value == null) {
			write_long(0);
			return true;
		}
		Integer position = (Integer) valueCache.get(value);
		if (position == null)
			return false;
		write_long(-1);
		write_long(position.intValue() - index);
		return true;
	}

	// Writes a string, or an indirection to its first writing (held in cache), outside any chunk
	private void writeStringOrIndirection(String value, Map cache, boolean repId) {
		Integer position = (Integer) cache.get(value);
		if (position != null) {
			write_long(-1);
			write_long(position.intValue() - index);
			return;
		}
		cache.put(value, Integer.valueOf(index + (4 - index % 4) % 4));
		if (!repId) {
			write_string(value);
			return;
		}
		// repository ids are ISO 8859-1, as the reader decodes them
		byte[] bytes = TcsToCharConverter.getConverter(TcsToCharConverter.ISO_8859_1).convertToByte(value);
		write_long(bytes.length + 1);
		write_octet_array(bytes, 0, bytes.length);
		write_octet((byte) 0);
	}

	/**
	 * Writes a value tag with a single repository id and the codebase if any, and enters the value.
	 * A value within a chunked value is chunked too. Returns the enclosing value's chunked state.
	 */
	private boolean startValue(Serializable value, String repId, String codebase, boolean chunked) {
		boolean enclosingChunked = isChunked;
		endChunk();
		isChunked = false;
		chunked |= enclosingChunked;
		write_long(0x7fffff02 | (codebase != null ? 1 : 0) | (chunked ? 8 : 0));
		if (value != null)
			valueCache.put(value, Integer.valueOf(index - 4));
		if (codebase != null)
			writeStringOrIndirection(codebase, codebaseCache, false);
		writeStringOrIndirection(repId, repIdCache, true);
		if (chunked)
			chunkLevel++;
		isChunked = chunked;
		return enclosingChunked;
	}

	// Closes the value's last chunk and writes its end tag
	private void endValue(boolean enclosingChunked) {
		endChunk();
		if (isChunked) {
			isChunked = false;
			write_long(-chunkLevel);
			chunkLevel--;
		}
		isChunked = enclosingChunked;
	}

	public void write_value(Serializable value) {
		if (value instanceof ValueBase) {
			write_value(value, ((ValueBase) value)._truncatable_ids()[0]);
			return;
		}
		// an RMI value is replaced by what its writeReplace gives; the original then refers to that
		Serializable replaced = value;
		if (value != null && !(value instanceof IDLEntity) && !(value instanceof String) && !valueCache.containsKey(value)) {
			ValueHandlerImpl vh = ValueHandlerPool.getValueHandler();
			replaced = vh.writeReplace(value);
			ValueHandlerPool.returnValueHandler(vh);
		}
		write_value(replaced, RepositoryId.createForAnyType(replaced == null ? null : replaced.getClass()));
		if (replaced != value && replaced != null)
			valueCache.put(value, valueCache.get(replaced));
	}

	/**
	 * Writes a value with the repository id given: a String as a WStringValue, a Class as its
	 * ClassDesc, an IDL value by its own marshaling (a CustomValue chunked), a boxed IDL type through
	 * its Helper, and any other Serializable as an RMI value (chunked when custom marshaled).
	 */
	public void write_value(Serializable value, String repId) {
		if (writeNullOrIndirection(value))
			return;
		Class cls = value.getClass();
		String codebase = cls == String.class || cls == Class.class ? null : RMIClassLoader.getClassAnnotation(cls);
		boolean enclosing = startValue(value, repId, codebase,
			value instanceof CustomValue || !(value instanceof IDLEntity) && ObjectStreamClass.lookup(cls, false).isCustomMarshaled());
		if (value instanceof String) {
			write_wstring((String) value);
		} else if (value instanceof Class) {
			// javax.rmi.CORBA.ClassDesc: its fields codebase and repid, in the order of their names
			Class described = (Class) value;
			write_value(RMIClassLoader.getClassAnnotation(described));
			write_value(RepositoryId.createForAnyType(described));
		} else if (value instanceof StreamableValue) {
			((StreamableValue) value)._write(this);
		} else if (value instanceof CustomValue) {
			((CustomValue) value).marshal(this);
		} else if (value instanceof ValueBase) {
			Utility.getHelper(cls, codebase, repId).write_value(this, value);
		} else if (value instanceof IDLEntity) {
			writeBoxedIDLEntity(value, cls, codebase);
		} else {
			writeRMIValue(value, repId);
		}
		endValue(enclosing);
	}

	/** As write_value(Serializable): the class, given by rmic stubs, is only a hint. */
	public void write_value(Serializable value, Class clz) {
		write_value(value);
	}

	public void write_value(Serializable value, BoxedValueHelper factory) {
		if (writeNullOrIndirection(value))
			return;
		boolean enclosing = startValue(value, factory.get_id(), null, false);
		factory.write_value(this, value);
		endValue(enclosing);
	}

	/**
	 * Writes the body of an RMI value (Java serialization over IIOP) within the value's framing,
	 * which write_value has written.
	 */
	protected void writeRMIValue(Serializable value, String repId) {
		ValueHandlerImpl vh = ValueHandlerPool.getValueHandler();
		try {
			vh.writeValue(this, value, streamFormatVersion);
		} finally {
			ValueHandlerPool.returnValueHandler(vh);
		}
	}

	// An IDL entity that is no value, boxed: written by the static write of its Helper class
	private void writeBoxedIDLEntity(Serializable value, Class cls, String codebase) {
		try {
			Class helper = Utility.loadClassForClass(cls.getName() + "Helper", codebase,
				cls.getClassLoader(), cls, cls.getClassLoader());
			helper.getMethod("write", new Class[] {org.omg.CORBA.portable.OutputStream.class, cls})
				.invoke(null, new Object[] {this, value});
		} catch (ClassNotFoundException cnfe) {
			MARSHAL m = new MARSHAL(cnfe.getMessage(), 1229125790, CompletionStatus.COMPLETED_NO);
			m.initCause(cnfe);
			throw m;
		} catch (InvocationTargetException ite) {
			Throwable e = ite.getTargetException();
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			MARSHAL m = new MARSHAL("InvocationTargetException:" + e.getMessage(), 1229125793, CompletionStatus.COMPLETED_NO);
			m.initCause(e);
			throw m;
		} catch (Exception ex) {
			MARSHAL m = new MARSHAL(ex.getMessage(), 1229125791, CompletionStatus.COMPLETED_NO);
			m.initCause(ex);
			throw m;
		}
	}

	/** Opens a custom data enclosure: a chunked value within the current chunked value. */
	public void start_value(String repId) {
		if (!isChunked)
			throw new MARSHAL("start_value called outside of chunked encoding", 1229125868, CompletionStatus.COMPLETED_MAYBE);
		startValue(null, repId, null, true);
	}

	public void end_value() {
		endValue(true);
	}

	public void write_Value(Serializable value) {
		write_value(value);
	}

	public void write_Abstract(java.lang.Object value) {
		write_abstract_interface(value);
	}

	public void write_any_array(Any[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			write_any(value[offset + i]);
	}
}
