/*
 * Acts as a stub's delegate. When the object has a servant in this ORB, servant_preinvoke hands
 * that servant straight to the stub. Otherwise request builds a GIOP Request on a ClientConnection
 * that getConnection opens lazily to the current target's profile. invoke then sends it, reads the
 * reply header, keeps any SendingContextRunTime codebase, and acts on the reply status. A forward
 * replaces target and drops the connection, so the stub's remarshal opens a new one. The fields
 * target and connection are shared between calls and change only under this object's monitor.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

/**
 * The delegate of a stub: the object's IOR and, for an object connected to this ORB, its servant.
 * Requests go as GIOP 1.2 over one connection to the IOR's IIOP profile, or to where a
 * LOCATION_FORWARD reply sent them.
 */
public class ClientDelegate extends com.ibm.CORBA.iiop.Delegate
{
	private static final String CLASS = ClientDelegate.class.getName();
	private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";
	// ReplyStatusType_1_2
	private static final int NO_EXCEPTION = 0;
	private static final int USER_EXCEPTION = 1;
	private static final int SYSTEM_EXCEPTION = 2;
	private static final int LOCATION_FORWARD = 3;
	private static final int LOCATION_FORWARD_PERM = 4;

	private final com.ibm.rmi.ORB orb;
	private final IOR ior;
	private final org.omg.CORBA.Object servant;
	/**
	 * Starts as the original IOR and changes only on a forward reply; identity, hash and is_a
	 * still use ior.
	 */
	private IOR target;
	/**
	 * Null until the first request and again after a forward.
	 */
	private ClientConnection connection;

	public ClientDelegate(com.ibm.rmi.ORB orb, IOR ior, org.omg.CORBA.Object servant) {
		this.orb = orb;
		this.ior = ior;
		this.servant = servant;
		this.target = ior;
	}

	public IOR getIOR() {
		return ior;
	}

	public Object getCorbaServant() {
		return servant;
	}

	public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
		return orb;
	}

	public boolean is_local(org.omg.CORBA.Object self) {
		return servant != null;
	}

	public ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType) {
		if (servant == null)
			return null;
		ServantObject so = new ServantObject();
		so.servant = servant instanceof Tie ? ((Tie) servant).getTarget() : servant; // a tie's stub calls its target
		return so;
	}

	/** True for the object's type id, and for an id whose class the type id's class extends. */
	public boolean is_a(org.omg.CORBA.Object self, String id) {
		String typeId = ior.getTypeId();
		// Every object is at least a CORBA Object.
		if (id.equals(typeId) || id.equals(OBJECT_ID))
			return true;
		ClassLoader loader = self.getClass().getClassLoader();
		Class wanted = Utility.classForRepId(id, loader);
		Class actual = Utility.classForRepId(typeId, loader);
		// classForRepId can give null for an id whose class cannot be loaded here, and the answer
		// is then false.
		return wanted != null && actual != null && wanted.isAssignableFrom(actual);
	}

	public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
		if (other == self)
			return true;
		if (!(other instanceof ObjectImpl))
			return false;
		org.omg.CORBA.portable.Delegate d = ((ObjectImpl) other)._get_delegate();
		return d instanceof ClientDelegate
			&& ior.getProfile().equals(((ClientDelegate) d).ior.getProfile());
	}

	public int hash(org.omg.CORBA.Object self, int maximum) {
		// The mask turns the hash code into an unsigned 32-bit value, and the long arithmetic
		// keeps maximum + 1 from overflowing. Example: a hash code of -1 and maximum 10 give
		// 4294967295 % 11 = 3.
		return (int) ((ior.getProfile().hashCode() & 0xffffffffL) % (maximum + 1L));
	}

	public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
		// No reference counting: duplicate gives the same object back and release does nothing.
		return self;
	}

	public void release(org.omg.CORBA.Object self) {
	}

	private synchronized ClientConnection getConnection() {
		// Synchronized so that concurrent first calls share one connection.
		if (connection == null)
			connection = new ClientConnection((com.ibm.rmi.corba.ORB) orb, target.getProfile());
		return connection;
	}

	public synchronized OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
		// The key comes from target, so after a forward the request addresses the forwarded
		// object.
		byte[] key = target.getProfile().getObjectKeyObject().getBytes();
		return getConnection().createRequest(key, operation, responseExpected);
	}

	/**
	 * Sends the request and reads the ReplyHeader_1_2: the reply stream is positioned on the body,
	 * a user exception comes as ApplicationException, a system exception is thrown, and a forward
	 * retargets this delegate and asks the stub to remarshal.
	 */
	public InputStream invoke(org.omg.CORBA.Object self, OutputStream output) throws ApplicationException, RemarshalException {
		ClientConnection conn = getConnection();
		// The connection is captured locally so that a forward closes only the connection this
		// call used.
		CDRInputStream in = conn.invoke((CDRWriter) output);
		// Null means a oneway request, so no reply is read.
		if (in == null)
			return null;
		// GIOP 1.2 reply header order: request id, reply status, then the service contexts.
		in.read_ulong(); // request id
		int status = in.read_ulong();
		for (int n = in.read_ulong(); n > 0; n--) {
			int id = in.read_ulong();
			// Each service context is an id followed by a length-prefixed octet sequence.
			byte[] data = new byte[in.read_ulong()];
			in.read_octet_array(data, 0, data.length);
			if (id == ClientConnection.SENDING_CONTEXT_RUN_TIME)
				conn.setCodeBaseRefBytes(new WsByteBuffer[] {new WsByteBuffer(data)}, false);
		}
		if (!in.isAtEnd())
			in.toAlign(null, 8);
		switch (status) {
			case NO_EXCEPTION:
				return in;
			case USER_EXCEPTION:
				// The stream is left at the exception's repository id, which the stub reads again.
				throw new ApplicationException(in.peekUserExceptionId(), in);
			case SYSTEM_EXCEPTION:
				throw in.readSystemException();
			case LOCATION_FORWARD:
			case LOCATION_FORWARD_PERM:
				// A forward's body is the IOR of the new target.
				IOR forward = new IOR(orb);
				forward.read(in);
				Trc.info(forward.stringify(), CLASS, "invoke");
				synchronized (this) {
					target = forward;
					// Only if no other thread has already replaced the connection.
					if (connection == conn) {
						conn.close();
						connection = null;
					}
				}
				// The stub reacts by calling request again, which now uses the new target.
				throw new RemarshalException();
			default:
				// Covers any other status, such as 5, NEEDS_ADDRESSING_MODE.
				throw new MARSHAL("reply status " + status, 0, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	/** A reply holds no resource beyond its bytes. */
	public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
	}

	public boolean non_existent(org.omg.CORBA.Object self) {
		throw new NO_IMPLEMENT("not supported by this ORB");
	}

	public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
		throw new NO_IMPLEMENT("not supported by this ORB");
	}

	public Request request(org.omg.CORBA.Object self, String operation) {
		throw new NO_IMPLEMENT("not supported by this ORB");
	}

	public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
		NVList args, NamedValue result) {
		throw new NO_IMPLEMENT("not supported by this ORB");
	}

	public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
		NVList args, NamedValue result, ExceptionList excepts, ContextList contexts) {
		throw new NO_IMPLEMENT("not supported by this ORB");
	}
}
