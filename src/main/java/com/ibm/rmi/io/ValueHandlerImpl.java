package com.ibm.rmi.io;

import java.io.Serializable;

import javax.rmi.CORBA.ValueHandler;
import javax.rmi.CORBA.ValueHandlerMultiFormat;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

/**
 * Reads and writes RMI values (Java serialization over IIOP).
 */
public class ValueHandlerImpl implements ValueHandler, ValueHandlerMultiFormat {
    /** The partner version of the stream the current thread is reading. */
    public static final ThreadLocal THREAD_LOCAL_PV = new ThreadLocal();

    public Serializable readValue(InputStream in, int offset, Class clz, String repId,
            RunTime sender) {
        throw new NO_IMPLEMENT("gap: ValueHandlerImpl.readValue");
    }

    public void writeValue(OutputStream out, Serializable value) {
        throw new NO_IMPLEMENT("gap: ValueHandlerImpl.writeValue");
    }

    public void writeValue(OutputStream out, Serializable value, byte streamFormatVersion) {
        throw new NO_IMPLEMENT("gap: ValueHandlerImpl.writeValue");
    }

    public byte getMaximumStreamFormatVersion() {
        return 2;
    }

    public String getRMIRepositoryID(Class clz) {
        throw new NO_IMPLEMENT("gap: ValueHandlerImpl.getRMIRepositoryID");
    }

    public boolean isCustomMarshaled(Class clz) {
        throw new NO_IMPLEMENT("gap: ValueHandlerImpl.isCustomMarshaled");
    }

    public RunTime getRunTimeCodeBase() {
        throw new NO_IMPLEMENT("gap: ValueHandlerImpl.getRunTimeCodeBase");
    }

    public Serializable writeReplace(Serializable value) {
        throw new NO_IMPLEMENT("gap: ValueHandlerImpl.writeReplace");
    }
}
