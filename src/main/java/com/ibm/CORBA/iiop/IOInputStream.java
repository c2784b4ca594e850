package com.ibm.CORBA.iiop;

/**
 * Marks the stream that reads RMI values (Java serialization over IIOP).
 */
public interface IOInputStream {
}
