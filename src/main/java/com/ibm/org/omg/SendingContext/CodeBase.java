package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The sender's CodeBase: describes the value types it sends.
 */
public interface CodeBase {
    /** The full description of the value type with the repository id, or null if there is none. */
    FullValueDescription meta(String repId);
}
