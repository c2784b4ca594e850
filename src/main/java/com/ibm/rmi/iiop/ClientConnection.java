package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;

/**
 * A client's GIOP 1.2 connection over a socket to the server of an IIOP profile. It keeps what the
 * reply streams read with: the code sets negotiated from the profile's TAG_CODE_SETS component, the
 * stream format version of its TAG_RMI_CUSTOM_MAX_STREAM_FORMAT component, and the sender's
 * CodeBase from a reply's SendingContextRunTime service context. The partner is a foreign ORB.
 */
public class ClientConnection implements Connection
{
	private static final String CLASS = ClientConnection.class.getName();
	static final int CODE_SETS = 1;
	static final int SENDING_CONTEXT_RUN_TIME = 6;
	private static final int[] CHAR_SETS = {TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UTF_8};
	private static final int[] WCHAR_SETS = {TcsToCharConverter.UCS_2, TcsToCharConverter.UTF_16};
	private static final byte[] MAGIC = {'G', 'I', 'O', 'P'};

	private final com.ibm.rmi.corba.ORB orb;
	private final int charCodeSet;
	private final int wcharCodeSet;
	private final byte streamFormatVersion;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private int requestId;
	private boolean codeSetsSent;
	private WsByteBuffer[] codeBaseRefBytes;
	private com.ibm.rmi.IOR codeBaseRef;
	private FVDCodeBaseDelegate codeBase;

	ClientConnection(com.ibm.rmi.corba.ORB orb, Profile profile) {
		this.orb = orb;
		charCodeSet = negotiate(orb.getCharEncoding(), profile.getCharCodeSets(), CHAR_SETS, TcsToCharConverter.UTF_8);
		wcharCodeSet = negotiate(orb.getWCharEncoding(), profile.getWCharCodeSets(), WCHAR_SETS, TcsToCharConverter.UTF_16);
		byte max = profile.getMaxStreamFormatVersion();
		streamFormatVersion = max == 0 ? 1 : (byte) Math.min(max, 2);
		try {
			socket = new Socket(profile.getHost(), profile.getPort());
			socket.setTcpNoDelay(true);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} catch (IOException e) {
			throw new TRANSIENT("cannot connect to " + profile.getHost() + ":" + profile.getPort() + ": " + e, 0, CompletionStatus.COMPLETED_NO);
		}
	}

	/*
	 * The transmission code set (CORBA 13.10.2.6): the client's native set when the server has it as
	 * native or conversion set, else the first set of the server's (native, then conversion) that the
	 * client converts to, else the fallback. Without a component, the client's native set.
	 */
	static int negotiate(int ours, int[] server, int[] supported, int fallback) {
		if (server == null)
			return ours;
		for (int i = 0; i < server.length; i++)
			if (server[i] == ours)
				return ours;
		for (int i = 0; i < server.length; i++)
			for (int j = 0; j < supported.length; j++)
				if (server[i] == supported[j])
					return server[i];
		return fallback;
	}

	/** A GIOP 1.2 Request message up to its body, which is aligned to 8; the size is set when sent. */
	synchronized CDRWriter createRequest(byte[] objectKey, String operation, boolean responseExpected) {
		CDRWriter msg = new CDRWriter(orb);
		msg.setCodeSets(charCodeSet, wcharCodeSet);
		msg.setStreamFormatVersion(streamFormatVersion);
		msg.write_octet_array(MAGIC, 0, 4);
		msg.write_octet((byte) 1);
		msg.write_octet((byte) 2);
		msg.write_octet((byte) 0); // big-endian, not fragmented
		msg.write_octet((byte) 0); // Request
		msg.write_ulong(0);
		msg.write_ulong(++requestId);
		msg.write_octet(responseExpected ? (byte) 3 : (byte) 0);
		msg.write_octet_array(new byte[3], 0, 3);
		msg.write_short((short) 0); // KeyAddr
		msg.write_ulong(objectKey.length);
		msg.write_octet_array(objectKey, 0, objectKey.length);
		msg.write_string(operation);
		if (codeSetsSent) {
			msg.write_ulong(0);
		} else {
			// CodeSetContext, so that the server knows the code sets of our strings and wide strings
			CDRWriter context = msg.newEncapsulation();
			context.write_ulong(charCodeSet);
			context.write_ulong(wcharCodeSet);
			byte[] data = context.toByteArray();
			msg.write_ulong(1);
			msg.write_ulong(CODE_SETS);
			msg.write_ulong(data.length);
			msg.write_octet_array(data, 0, data.length);
		}
		msg.alignAndReserve(8, 0);
		return msg;
	}

	/**
	 * Sends the request and, when it expects a response, waits for the reply: a stream over the
	 * whole message (its fragments joined) positioned after the GIOP header. Null for a oneway.
	 */
	synchronized CDRInputStream invoke(CDRWriter request) {
		byte[] msg = request.toByteArray();
		int size = msg.length - 12;
		for (int i = 0; i < 4; i++)
			msg[8 + i] = (byte) (size >>> (24 - 8 * i));
		try {
			out.write(msg);
			out.flush();
			codeSetsSent = true; // the first request sent carries the CodeSets context
			if (msg[16] == 0)
				return null;
			byte[] reply = readMessage();
			boolean more = (reply[6] & 2) != 0;
			while (more) {
				// a Fragment: the GIOP header and the request id come before the data
				byte[] fragment = readMessage();
				more = (fragment[6] & 2) != 0;
				byte[] joined = new byte[reply.length + fragment.length - 16];
				System.arraycopy(reply, 0, joined, 0, reply.length);
				System.arraycopy(fragment, 16, joined, reply.length, fragment.length - 16);
				reply = joined;
			}
			if (reply[7] != 1)
				throw new COMM_FAILURE("GIOP message type " + reply[7] + " instead of a Reply", 0, CompletionStatus.COMPLETED_MAYBE);
			CDRInputStream stream = new CDRInputStream(orb, reply, reply.length, this);
			stream.setEndian((reply[6] & 1) != 0);
			stream.setGIOPVersion(reply[4], reply[5]);
			stream.setConnectionType(CDRReader.CON_TYPE_CLIENT);
			stream.skip(12);
			return stream;
		} catch (IOException e) {
			Trc.info(e, CLASS, "invoke");
			close();
			throw new COMM_FAILURE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	private byte[] readMessage() throws IOException {
		byte[] header = new byte[12];
		in.readFully(header);
		for (int i = 0; i < 4; i++)
			if (header[i] != MAGIC[i])
				throw new IOException("not a GIOP message");
		boolean little = (header[6] & 1) != 0;
		int size = 0;
		for (int i = 0; i < 4; i++)
			size |= (header[little ? 8 + i : 11 - i] & 0xff) << (8 * i);
		byte[] msg = new byte[12 + size];
		System.arraycopy(header, 0, msg, 0, 12);
		in.readFully(msg, 12, size);
		return msg;
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			Trc.info(e, CLASS, "close");
		}
	}

	public int getCharCodeSet() {
		return charCodeSet;
	}

	public int getWCharCodeSet() {
		return wcharCodeSet;
	}

	public short getPartnerMajor() {
		return 0;
	}

	public short getPartnerMinor() {
		return 0;
	}

	public short getPartnerExtended() {
		return 0;
	}

	public byte getStreamFormatVersion() {
		return streamFormatVersion;
	}

	/** Keeps the encapsulated codebase IOR; one already kept is replaced only when replace is set. */
	public synchronized void setCodeBaseRefBytes(WsByteBuffer[] bytes, boolean replace) {
		if (codeBaseRefBytes == null || replace) {
			codeBaseRefBytes = bytes;
			codeBaseRef = null;
			codeBase = null;
		}
	}

	public synchronized com.ibm.CORBA.iiop.IOR getCodeBaseRef() {
		if (codeBaseRef == null && codeBaseRefBytes != null) {
			byte[] data = WsByteBufferUtils.asByteArray(codeBaseRefBytes);
			codeBaseRef = new com.ibm.rmi.IOR(orb);
			codeBaseRef.read(CDRInputStream.encapsulation(orb, data));
		}
		return codeBaseRef;
	}

	public synchronized Object getFVDCodeBase() {
		if (codeBase == null && getCodeBaseRef() != null)
			codeBase = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseRef);
		return codeBase;
	}
}
