package com.ibm.rmi.iiop;

/**
 * Copies the arguments of a local call, either through a stream or in memory.
 */
public interface ObjectCopier
{
	Object getCopy() throws Exception;

	void waitForCompletion() throws Exception;

	org.omg.CORBA.portable.OutputStream getOutputStream();

	boolean isDeepCopyAllowed() throws Exception;
}
