package com.ibm.rmi.iiop;

import com.ibm.rmi.IOR;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ServantObject;

/**
 * The delegate of a stub: the object's IOR and, for an object connected to this ORB, its servant.
 */
public class ClientDelegate extends com.ibm.CORBA.iiop.Delegate
{
	private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

	private final com.ibm.rmi.ORB orb;
	private final IOR ior;
	private final org.omg.CORBA.Object servant;

	public ClientDelegate(com.ibm.rmi.ORB orb, IOR ior, org.omg.CORBA.Object servant) {
		this.orb = orb;
		this.ior = ior;
		this.servant = servant;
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
		so.servant = servant;
		return so;
	}

	public void servant_postinvoke(org.omg.CORBA.Object self, ServantObject servant) {
	}

	/** True for the object's type id, and for an id whose class the type id's class extends. */
	public boolean is_a(org.omg.CORBA.Object self, String id) {
		String typeId = ior.getTypeId();
		if (id.equals(typeId) || id.equals(OBJECT_ID))
			return true;
		ClassLoader loader = self.getClass().getClassLoader();
		Class target = Utility.classForRepId(id, loader);
		Class actual = Utility.classForRepId(typeId, loader);
		return target != null && actual != null && target.isAssignableFrom(actual);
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
		return (int) ((ior.getProfile().hashCode() & 0xffffffffL) % (maximum + 1L));
	}

	public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
		return self;
	}

	public void release(org.omg.CORBA.Object self) {
	}

	public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
		throw new NO_IMPLEMENT("gap: Delegate.request");
	}

	public InputStream invoke(org.omg.CORBA.Object self, OutputStream output) {
		throw new NO_IMPLEMENT("gap: Delegate.invoke");
	}

	public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
		throw new NO_IMPLEMENT("gap: Delegate.releaseReply");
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
