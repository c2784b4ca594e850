package com.ibm.rmi.io;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * The base of the stream that reads RMI values, so that readObject methods see an
 * ObjectInputStream.
 */
public abstract class InputStreamHook extends ObjectInputStream {
    protected InputStreamHook() throws IOException {
        super();
    }
}
