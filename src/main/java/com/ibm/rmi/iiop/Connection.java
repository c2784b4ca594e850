package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * What a stream learns from the connection it came in on: the negotiated code sets, the partner's
 * version and stream format version, and the sender's CodeBase.
 */
public interface Connection {
	int getCharCodeSet();

	int getWCharCodeSet();

	short getPartnerMajor();

	short getPartnerMinor();

	short getPartnerExtended();

	byte getStreamFormatVersion();

	void setCodeBaseRefBytes(WsByteBuffer[] bytes, boolean replace);

	IOR getCodeBaseRef();

	Object getFVDCodeBase();
}
