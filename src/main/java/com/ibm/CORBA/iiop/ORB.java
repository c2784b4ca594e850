package com.ibm.CORBA.iiop;

/**
 * The ORB class that users name in the property org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
}
