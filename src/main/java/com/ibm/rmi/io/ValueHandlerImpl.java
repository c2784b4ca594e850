package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.util.RepositoryId;

import java.io.IOException;
import java.io.Serializable;

import javax.rmi.CORBA.ValueHandler;
import javax.rmi.CORBA.ValueHandlerMultiFormat;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

/**
 * Reads and writes the bodies of RMI values (Java serialization over IIOP) with an
 * IIOPInputStream or IIOPOutputStream; the ORB stream writes the value's header and framing.
 */
public class ValueHandlerImpl implements ValueHandler, ValueHandlerMultiFormat {
    /** The partner version of the value the current thread reads. */
    public static final ThreadLocal THREAD_LOCAL_PV = new ThreadLocal();

    public Serializable readValue(InputStream in, int offset, Class clz, String repId,
            RunTime sender) {
        IIOPInputStream is;
        try {
            is = new IIOPInputStream();
        } catch (IOException e) {
            throw marshal(e);
        }
        THREAD_LOCAL_PV.set(in instanceof PartnerVersion ? in : PartnerVersion.UNKNOWN);
        is.setOrbStream((org.omg.CORBA_2_3.portable.InputStream) in);
        try {
            return (Serializable) is.simpleReadObject(clz, repId, offset);
        } finally {
            is.clearStream();
        }
    }

    /** Writes with stream format version 1. */
    public void writeValue(OutputStream out, Serializable value) {
        writeValue(out, value, (byte) 1);
    }

    public void writeValue(OutputStream out, Serializable value, byte streamFormatVersion) {
        try {
            IIOPOutputStream os = new IIOPOutputStream();
            os.setOrbStream((org.omg.CORBA_2_3.portable.OutputStream) out);
            os.simpleWriteObject(value, streamFormatVersion);
        } catch (IOException e) {
            throw marshal(e);
        }
    }

    public static MARSHAL marshal(Throwable e) {
        MARSHAL m = new MARSHAL(e.toString(), 1229125809, CompletionStatus.COMPLETED_NO);
        m.initCause(e);
        return m;
    }

    public byte getMaximumStreamFormatVersion() {
        return 2;
    }

    public String getRMIRepositoryID(Class clz) {
        return RepositoryId.createForAnyType(clz);
    }

    /** Externalizable, or with writeObject in its serializable hierarchy. */
    public boolean isCustomMarshaled(Class clz) {
        return ObjectStreamClass.lookup(clz, false).isCustomMarshaled();
    }

    /** A CodeBase that describes the local classes. */
    public RunTime getRunTimeCodeBase() {
        return new FVDCodeBaseImpl();
    }

    /** Applies writeReplace while it gives an object of another class. */
    public Serializable writeReplace(Serializable value) {
        Object obj = value;
        while (obj != null) {
            Object replaced = ObjectStreamClass.lookup(obj.getClass(), false).writeReplace(obj);
            if (replaced == obj || replaced == null || replaced.getClass() == obj.getClass()) {
                obj = replaced;
                break;
            }
            obj = replaced;
        }
        return (Serializable) obj;
    }
}
