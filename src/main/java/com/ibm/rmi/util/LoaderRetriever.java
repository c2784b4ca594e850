package com.ibm.rmi.util;

public interface LoaderRetriever {
    /** The class loader of the latest caller on the stack that a user-defined loader loaded, or null. */
    ClassLoader getUserDefinedLoader();
}
