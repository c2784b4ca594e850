package com.ibm.CORBA.iiop;

/**
 * The ORB class that users name in the property org.omg.CORBA.ORBClass. With the property
 * com.ibm.CORBA.PassByReference=true, collocated calls pass arguments by reference unless a
 * class loader is given for the copy.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
    public boolean isPassByReference() {
        return "true".equalsIgnoreCase(props.getProperty("com.ibm.CORBA.PassByReference",
            System.getProperty("com.ibm.CORBA.PassByReference")));
    }
}
