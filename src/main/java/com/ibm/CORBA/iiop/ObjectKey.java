package com.ibm.CORBA.iiop;

/**
 * The object key of a profile, which names an object inside the server that holds it.
 */
public class ObjectKey {
}
