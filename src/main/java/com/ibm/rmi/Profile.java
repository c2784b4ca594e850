package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A profile of an object reference: where the object is and its object key.
 */
public class Profile {
    public ObjectKey getObjectKeyObject() {
        throw new NO_IMPLEMENT("gap: Profile.getObjectKeyObject");
    }
}
