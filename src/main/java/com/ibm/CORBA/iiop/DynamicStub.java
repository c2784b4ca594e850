package com.ibm.CORBA.iiop;

/**
 * Marks a stub made at run time as a java.lang.reflect.Proxy. Its first interface is the remote
 * interface, which is what a read of an object reference expecting the proxy's class reads.
 */
public interface DynamicStub {
}
