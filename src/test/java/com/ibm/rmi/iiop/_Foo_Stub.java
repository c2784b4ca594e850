package com.ibm.rmi.iiop;

import java.rmi.Remote;

import javax.rmi.CORBA.Stub;

/** The stub of the test RMI interface Foo; SubFoo extends Foo and has no stub. */
public class _Foo_Stub extends Stub implements Foo {
    public String[] _ids() {
        return new String[] {"RMI:com.ibm.rmi.iiop.Foo:0000000000000000"};
    }
}

interface Foo extends Remote {
}

interface SubFoo extends Foo {
}
