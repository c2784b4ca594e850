package com.ibm.CORBA.iiop;

/**
 * A stub class made at run time. Its first directly implemented interface is the remote interface.
 */
public abstract class DynamicStub extends javax.rmi.CORBA.Stub {
}
