package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * Adds the IIOP settings: the wchar code set used when a connection negotiated none
 * (property com.ibm.CORBA.WCharDefault, 0 for none), and the lookup of local objects.
 */
public class ORB extends com.ibm.rmi.corba.ORB
{
	public int getWCharDefault() {
		return getIntProperty("com.ibm.CORBA.WCharDefault", 0);
	}

	/** The object connected to this ORB under the key, or null. */
	public Object lookupLocalObject(Class expected, Class expectedIface, com.ibm.rmi.IOR ior, ObjectKey key) {
		synchronized (localObjects) {
			return localObjects.get(key);
		}
	}
}
