package com.ibm.rmi.util;

public final class JVMVersionCheck {
    /** True on a J9 virtual machine, whose latest user-defined loader marks the streams use. */
    public static final boolean isIBMJ9VM =
        String.valueOf(System.getProperty("java.vm.name")).indexOf("J9") >= 0;

    private JVMVersionCheck() {
    }
}
