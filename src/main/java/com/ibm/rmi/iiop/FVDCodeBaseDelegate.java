/*
 * Answers CodeBase.meta for a remote sender by calling that sender's CodeBase through a stub. The
 * stub's delegate is the client subcontract the ORB registry gives for the codebase IOR. Each
 * result is copied from the OMG FullValueDescription into the com.ibm type and cached by
 * repository id. The lock is not held during the remote call, so two threads asking for the same
 * new id may both call out, and the later put wins.
 */
package com.ibm.rmi.iiop;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.SubcontractRegistry;

import java.util.HashMap;

import org.omg.SendingContext._CodeBaseStub;

/**
 * A remote sender's CodeBase, reached through the codebase IOR that came with a request or reply.
 * The descriptions it gives are kept by repository id.
 */
public class FVDCodeBaseDelegate implements CodeBase
{
	private final _CodeBaseStub stub = new _CodeBaseStub();
	private final HashMap descriptions = new HashMap();

	private FVDCodeBaseDelegate(org.omg.CORBA.ORB orb, com.ibm.CORBA.iiop.IOR ior) {
		SubcontractRegistry registry = (SubcontractRegistry) ((com.ibm.rmi.ORB) orb).getSubcontractRegistry();
		// The ORB must be a com.ibm.rmi.ORB and the IOR a com.ibm.rmi.IOR, or these casts throw.
		stub._set_delegate(registry.getClientSubcontract((com.ibm.rmi.IOR) ior));
	}

	public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb, com.ibm.CORBA.iiop.IOR ior) {
		return new FVDCodeBaseDelegate(orb, ior);
	}

	public FullValueDescription meta(String repId) {
		synchronized (descriptions) {
			FullValueDescription known = (FullValueDescription) descriptions.get(repId);
			if (known != null)
				return known;
		}
		// A remote call on a cache miss.
		org.omg.CORBA.ValueDefPackage.FullValueDescription omg = stub.meta(repId);
		FullValueDescription fvd = new FullValueDescription();
		// Copies each field of the OMG structure by reference.
		fvd.id = omg.id;
		fvd.is_custom = omg.is_custom;
		fvd.members = omg.members;
		fvd.supported_interfaces = omg.supported_interfaces;
		fvd.base_value = omg.base_value;
		fvd.is_truncatable = omg.is_truncatable;
		synchronized (descriptions) {
			descriptions.put(repId, fvd);
		}
		return fvd;
	}
}
