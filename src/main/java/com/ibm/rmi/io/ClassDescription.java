package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;

/**
 * What the reader needs to know about the declared type of a field or array element.
 */
public interface ClassDescription {
    Class getType();

    boolean isValueType(CDRReader s);

    boolean isRemoteInterface();

    boolean isAbstractInterface(CDRReader s);

    boolean isAny();
}
