package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.CODESET_INCOMPATIBLE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/**
 * Converts the octets of a transmission code set (OSF registry values) to Java chars and back.
 * ISO 8859-1 and UTF-8 are byte oriented; UCS-2 and UTF-16 are read as 16-bit units in the stream's
 * byte order, unless a UTF-16 byte-order mark says otherwise.
 */
public final class TcsToCharConverter {
	public static final int ISO_8859_1 = 0x00010001;
	public static final int UTF_8 = 0x05010001;
	public static final int UCS_2 = 0x00010100;
	public static final int UTF_16 = 0x00010109;

	private static final TcsToCharConverter LATIN1 = new TcsToCharConverter(ISO_8859_1, StandardCharsets.ISO_8859_1, 1);
	private static final TcsToCharConverter UTF8 = new TcsToCharConverter(UTF_8, StandardCharsets.UTF_8, 3);
	private static final TcsToCharConverter UCS2 = new TcsToCharConverter(UCS_2, StandardCharsets.UTF_16BE, 2);
	private static final TcsToCharConverter UTF16 = new TcsToCharConverter(UTF_16, StandardCharsets.UTF_16, 4);

	private final int codeSet;
	private final Charset charset;
	private final int maxBytesPerChar;

	private TcsToCharConverter(int codeSet, Charset charset, int maxBytesPerChar) {
		this.codeSet = codeSet;
		this.charset = charset;
		this.maxBytesPerChar = maxBytesPerChar;
	}

	public static TcsToCharConverter getConverter(int codeSet) {
		switch (codeSet) {
			case ISO_8859_1: return LATIN1;
			case UTF_8: return UTF8;
			case UCS_2: return UCS2;
			case UTF_16: return UTF16;
			default:
				throw new CODESET_INCOMPATIBLE("Unsupported code set 0x" + Integer.toHexString(codeSet), 0, CompletionStatus.COMPLETED_NO);
		}
	}

	public boolean isByteOriented() {
		return maxBytesPerChar < 2 || codeSet == UTF_8;
	}

	public int getMaxBytesPerChar() {
		return maxBytesPerChar;
	}

	public char[] convertFromByte(byte[] data) {
		return new String(data, charset).toCharArray();
	}

	/** Whether 16-bit units read high octet first must be swapped: they follow the stream's byte order. */
	public boolean needToSwap(boolean littleEndian) {
		return littleEndian && !isByteOriented();
	}

	/** Drops a UTF-16 byte-order mark, swapping the units after a reversed one. */
	public char[] convertFromChar(char[] block, boolean littleEndian) {
		if (codeSet != UTF_16 || block.length == 0 || (block[0] != 0xFEFF && block[0] != 0xFFFE))
			return block;
		char[] out = new char[block.length - 1];
		for (int i = 0; i < out.length; i++)
			out[i] = block[0] == 0xFEFF ? block[i + 1] : Character.reverseBytes(block[i + 1]);
		return out;
	}

	/** The octets of the text in this code set, big-endian and without byte-order mark for the wide ones. */
	public byte[] convertToByte(String text) {
		Charset target = charset == StandardCharsets.UTF_16 ? StandardCharsets.UTF_16BE : charset;
		try {
			// the encoder reports, rather than replaces, what the code set cannot hold
			ByteBuffer encoded = target.newEncoder().encode(CharBuffer.wrap(text));
			byte[] bytes = new byte[encoded.remaining()];
			encoded.get(bytes);
			return bytes;
		} catch (CharacterCodingException e) {
			throw new DATA_CONVERSION("text not in code set 0x" + Integer.toHexString(codeSet), 1330446337, CompletionStatus.COMPLETED_NO);
		}
	}
}
