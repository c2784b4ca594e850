package com.ibm.CORBA.iiop;

/**
 * The ORB class that users name in the property org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
    static {
        // javax.rmi.CORBA.Util reads this once, when it is first used
        if (System.getProperty("javax.rmi.CORBA.UtilClass") == null)
            System.setProperty("javax.rmi.CORBA.UtilClass", UtilDelegateImpl.class.getName());
    }
}
