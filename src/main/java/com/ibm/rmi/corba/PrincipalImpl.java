/*
 * Keeps the byte array given to name(byte[]) and returns that same array, uncopied.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Principal;

public class PrincipalImpl extends Principal {
    private byte[] value;

    public void name(byte[] value) {
        this.value = value;
    }

    public byte[] name() {
        return value;
    }
}
