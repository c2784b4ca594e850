package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Adds the IIOP settings: the wchar code set used when a connection negotiated none
 * (property com.ibm.CORBA.WCharDefault, 0 for none), and the lookup of local objects.
 */
public class ORB extends com.ibm.rmi.corba.ORB
{
	public int getWCharDefault() {
		return getIntProperty("com.ibm.CORBA.WCharDefault", 0);
	}

	public Object lookupLocalObject(Class expected, Class expectedIface, com.ibm.rmi.IOR ior, ObjectKey key) {
		throw new NO_IMPLEMENT("gap: ORB.lookupLocalObject");
	}
}
