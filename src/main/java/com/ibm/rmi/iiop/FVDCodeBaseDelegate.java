package com.ibm.rmi.iiop;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A remote sender's CodeBase, reached through the codebase IOR that came with a request or reply.
 */
public class FVDCodeBaseDelegate implements CodeBase
{
	private final org.omg.CORBA.ORB orb;
	private final com.ibm.CORBA.iiop.IOR ior;

	private FVDCodeBaseDelegate(org.omg.CORBA.ORB orb, com.ibm.CORBA.iiop.IOR ior) {
		this.orb = orb;
		this.ior = ior;
	}

	public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb, com.ibm.CORBA.iiop.IOR ior) {
		return new FVDCodeBaseDelegate(orb, ior);
	}

	public FullValueDescription meta(String repId) {
		throw new NO_IMPLEMENT("gap: FVDCodeBaseDelegate.meta");
	}
}
