package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOInputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.FastPathForCollocated;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.JVMVersionCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInputValidation;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * Object input stream that reads RMI-IIOP values from an ORB input stream,
 * so that custom marshaled classes can use the ObjectInput and
 * object input validation methods.
 */
public class IIOPInputStream extends InputStreamHook implements IOInputStream {
    
    private static final String CLASS = IIOPInputStream.class.getName();
    
    // enclosure types
    private static final int ENCLOSE_NONE  = 0; // no data allowed
    private static final int ENCLOSE_START = 1; // next p.type must be start
    private static final int ENCLOSE_END   = 2; // next p.type can be dta or end
    private static final int ENCLOSE_EMPTY = 3; // indicate that optional data is not present
    
    private int enumValueIndirection;

     private static final SerializableFactoryStrategy 
        SERIALIZABLE_FACTORY = SerializableFactoryStrategy.SERIALIZABLE_FACTORY;
     private static final OptionalDataExceptionFactoryStrategy
        optionalDataExceptionFactory = OptionalDataExceptionFactoryStrategy.EXCEPTION_FACTORY;

    private PartnerVersion pv = PartnerVersion.UNKNOWN;
    
    // public constructor
     
    /**
     * Construct an IIOPInputStream
     */
    public IIOPInputStream() throws IOException {
        super();
    }

    /**
     * Set the stream for data other than serialization and 
     * set the partner's ORB version according to the
     * stream's partner version.  If the stream is a
     * CDRReader, it is also used for the fast read paths
     * and as the value stream for custom marshaled data.
     */
   public final void setOrbStream(InputStream orbStream) {
        this.orbStream = orbStream;

        pv = ( orbStream instanceof PartnerVersion ) ? 
                (PartnerVersion) orbStream : PartnerVersion.UNKNOWN;

        if (orbStream instanceof CDRReader) {
            this.cdrReader = (CDRReader) orbStream;
            this.vStream = (ValueInputStream) orbStream;

            this.interop = cdrReader.getInterop() ;
            this.wrapper.setPreferredCL(cdrReader.getClassLoader());
            
        } else if (orbStream instanceof ValueInputStream) {
            this.vStream = (ValueInputStream) orbStream;                         
        } 
        // For portable stubs the stream is treated as a non-IBM stream:
        // no fast read paths and no known partner version.
        if(usePortableInterface) {
            this.cdrReader = null;
            this.pv = PartnerVersion.UNKNOWN;
        }
    }

    public final void setSender(CodeBase cbSender) {
        this.cbSender = cbSender;
    }    

    private void setFormatVersion(byte formatVersion) {
        if (formatVersion == 1) {
            Trc.info("This GIOP message has a custom format version 1", CLASS, "setFormatVersion:368");
        }
        this.formatVersion = formatVersion;
        if (formatVersion > 2) {
            throw new MARSHAL("Requested stream format not supported", 1330446343,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (formatVersion > 1 && vStream == null) {
            throw new BAD_PARAM("ORB stream does not support format version", 1330446377,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    protected HashMap readClassFields() throws IOException, ClassNotFoundException {
        if (!defaultWriteObject)
            throw new StreamCorruptedException("defaultWriteObject or writeFields not called on the sender's side");
        int saveEnclose = this.currentEnclose;
        this.currentEnclose = ENCLOSE_NONE;
        HashMap ret;
        if (this.currentFVD != null)
            ret = this.readClassFields(this.currentFVD.members);
        else
            // copy isn't required here because this is a private object to be used
            // just for reading and is immediately processed
            ret = this.readClassFields(this.currentClassDesc.getFieldsNoCopy());
        this.currentEnclose = saveEnclose;
        return ret;
    }

    public final Object readObjectDelegate() throws IOException, ClassNotFoundException {
        try {
            startEnclosure();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // No custom data was sent: the end of the enclosure, as below.
                OptionalDataException ode = optionalDataExceptionFactory.createException(true);
                ode.initCause(marshal);
                throw ode;
            }
            throw marshal;
        }

        // Save the enclosure state and disable enclosed data while the nested
        // object is read; the entry state is restored afterwards.
        Object obj;
        int saveEnclose = this.currentEnclose;
        this.currentEnclose = ENCLOSE_NONE;

        try {
            if (cdrReader == null) {
                try {
                    obj = orbStream.read_abstract_interface();
                } catch (IndirectionException ex) {
                    Integer key = new Integer(ex.offset);
                    obj = marshalledObjectTable.get(key);
                }
            } else {
                if(this.isCollocated) {
                    cdrReader.setIsCollocated(this.isCollocated);
                }
                obj = cdrReader.fast_read_abstract_interface(); 
                
                if (obj instanceof CDRReader.COLLOCATED_REF_VALUE) {
                    obj = readValueFromCrossReferenceMap(obj);
                }
                
                if (obj == CDRInputStream.PENDING_READ) {
                    // Finish the pending read and do the post read processing here.
                    boolean isChunked = cdrReader.getPrevIsChunked();
                    this.currentOffset = cdrReader.getValueIndirection();
                    int offset = this.currentOffset;
                    if (!this.pendingReadStack.isEmpty()) {
                        this.pendingReadStack.addRecursionBreak();
                    }
                    obj = doPostReadProcessing(simpleReadObjectLoop(obj), isChunked, offset);
                }
            }
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                // Restore enclosure to entry sense
                this.currentEnclose = saveEnclose;
                
                // The ORB's MARSHAL exception indicates the end of the enclosure here.
                OptionalDataException ode = optionalDataExceptionFactory.createException(true);
                ode.initCause(marshal);
                throw ode;
            }
            throw marshal;
        }
        
        // Restore enclosure to entry sense before return
        this.currentEnclose = saveEnclose;

        return obj;
    }
    
    /**
     * Reads a value of the given class.  A lookup of the class is done
     * to get an ObjectStreamClass.  Arrays and sequences, Enums,
     * Externalizable and Serializable classes are supported.  Recursive
     * processing of the class hierarchy is carried out with the
     * pendingReads stack.
     */
    private Object simpleReadObjectInternal(Class clazz, String repIdString) 
            throws ClassNotFoundException, IOException {
        
        Object obj = null;
        if (clazz == null) {
            RepositoryId repId = RepositoryId.get(repIdString);

            // Without a local class, use the structure of the repId
            // to see if it is actually a sequence.
            if (repId.isSequence()) {
                obj = readArray(clazz);
            } else {
                obj = inputObjectFVD(null, repIdString, null);
            }
        } else if (clazz.isArray()) {
            obj = readArray(clazz);
        } else {
            ObjectStreamClass classDesc = ObjectStreamClass.lookup(clazz, pv.getPartnerMajor(), pv.getPartnerMinor());
                        
            // Special case for handling Enum, which is read by its name.
            if(java.lang.Enum.class.isAssignableFrom(clazz) && (cdrReader != null)) {                
                this.readResolveClassDesc = classDesc;                    
                obj = (readEnum(clazz, repIdString));
            } else if (classDesc.isExternalizable()) {
                obj = (readExternalizable(clazz, classDesc));
            } else if (classDesc.isSerializable()) {
                obj = (readSerializable(clazz, classDesc, repIdString));
            } else {
                throw new MARSHAL(clazz.getName() + " is not Serializable and not Externalizable", 
                        1229125874, CompletionStatus.COMPLETED_NO);
            }
        }
        return obj;
    }
    
    
    public final Object simpleReadObject(Class clazz, String repIdString, int offset) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "simpleReadObject:515", clazz);
        
        this.currentOffset = offset;

        // Validation callbacks are only run by the outermost call.
        boolean doCallBacks = false;
        
        if (!this.inUse) {
            doCallBacks = true;
            this.inUse = true;
        }

        Object result = null;
        try {
            /*
             * Allow recursive reads to skip outstanding pending stacks because
             * they will read too deeply in to the input stream causing the
             * top level read to fail if unhandled recursion is allowed to happen.
             */
            if(!this.pendingReadStack.isEmpty()) {
                this.pendingReadStack.addRecursionBreak();
            }        
            result = simpleReadObjectLoop(simpleReadObjectInternal(clazz, repIdString));
            
            // This object's class might have a readResolve method, so execute it.
            result = this.readResolveClassDesc != null ? this.readResolveClassDesc.readResolve(result) : result; 
            
            if (doCallBacks)
                this.doValidation();
        } catch (ClassNotFoundException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleReadObject:549", e);
            
            throw new MARSHAL(e.getMessage(),
                1229125808, CompletionStatus.COMPLETED_NO);            
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleReadObject:557", e);
            
            MARSHAL ex = new MARSHAL(e.getMessage(),
                1229125809, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }

        if (ORBRas.isTrcLogging) 
            ORBRas.orbTrcLogger.exit(4100L, this, "simpleReadObject:567",
	             result == null ? null : result.getClass() );
            
        return result;
    }

    
    private Object simpleReadObjectLoop(Object obj)
            throws ClassNotFoundException, IOException {
        while (true) {
            if (obj == CDRInputStream.PENDING_READ) {
                // (cdrReader != null) is guaranteed
                String repIdString = cdrReader.getRepositoryIDString();
                
                Class c = cdrReader.getValueClass();
                obj = simpleReadObjectInternal(c, repIdString);
            } else {
                PendingRead topPendingRead = pendingReadStack.getNextPendingRead();
                if ((topPendingRead == null) || topPendingRead.isRecursionBreak()) {
                    return obj;
                } else {
                    obj = continueSimpleReadObject(obj, topPendingRead);
                    // Replace Enum values by their canonical constants and cache them.
                    obj = valueConverter.process(obj);
                    if(obj instanceof java.lang.Enum) {
                        cdrReader.addToValueCache(this.enumValueIndirection, obj);
                    }
                }
            }
        }
    }

    /**
     * Method to take a pending read from the stack and turn it back
     * in to its Field or array continuation.
     */
    private final Object continueSimpleReadObject(Object obj, PendingRead pendingRead)
            throws IOException, ClassNotFoundException {
        Object newObj = pendingRead.obj;
        ObjectStreamClass classDesc = pendingRead.classDesc;
        FullValueDescription fvd = pendingRead.fvd;
        
        if (pendingRead.isSubclass()) {
            if (fvd == null) {
                return inputObjectUsingClassDesc(newObj, classDesc);
            } else {
                return inputObjectUsingFVD(newObj, fvd, classDesc);
            }
        }
        
        if (pendingRead.isBeginFields()) {
            if (fvd == null) {
                return inputClassFields(newObj, classDesc, 0);
            } else {
                return inputClassFields(newObj, classDesc, fvd, 0);
            }
        }
        
        obj = doPostReadProcessing(obj, pendingRead.isChunked, pendingRead.offset);
        int index = pendingRead.index;
        if (pendingRead.isResumeFields()) {
            inputObjectField(newObj, obj, classDesc.getFieldsNoCopy()[index]);
            if (fvd == null) {
                index++;
                return inputClassFields(newObj, classDesc, index);
            } else {
                int fvdIndex = pendingRead.fvdIndex;
                fvdIndex++;
                return inputClassFields(newObj, classDesc, fvd, fvdIndex);
            }
        } 
        
        if (pendingRead.isResumeArray()) { 
            Object[] array = (Object[]) newObj; // pendingRead.obj == array
            if (array != null) {
                array[index] = obj;
                index++;
                return inputArray(array, classDesc, index);
            }
            index--; 
            return inputArray(array, classDesc, index);
        }
        
        throw new MARSHAL("Unknown PendingRead type", 1229125826, CompletionStatus.COMPLETED_NO);
    }

    //
    // We use the <callbacks> field to store all objects implementing the
    // ObjectInputValidation interface as a Vector of ObjectValidation's.
    //
    public void doValidation(Vector<Object> callbacks) throws InvalidObjectException {
        this.callbacks = callbacks;
        doValidation();
    }

    public Vector<Object> getCallbacks() {
        return this.callbacks;
    }

    private void doValidation() throws InvalidObjectException {
        if ((this.callbacks != null) && (this.callbacks.size() > 0)) {
            // The first element of callbacks is used as the Comparator.
            Comparator priority = (Comparator) this.callbacks.firstElement();
            Collections.sort(this.callbacks, priority);
        
            for (ObjectValidation v : (Vector<ObjectValidation>) this.callbacks) {
                try {
                    v.obj.validateObject();
                } catch (InvalidObjectException e) {
                    throw e;
                } catch (Throwable t) {
                    InvalidObjectException e = new InvalidObjectException(t.toString());
                    e.initCause(t);
                    throw e;
                }
            }
        }
    }

    protected final Object readObjectOverride()
            throws OptionalDataException, ClassNotFoundException, IOException {
        
        // Remember the current object so that it can be restored
        // after a nested read.
        Object object = this.currentObject;

        if ( this.isCollocated && (!this.isWriteFieldsInvoked)) {
            this.currPointer++;
            if (this.markers.size() < this.currPointer) {
                throw new MARSHAL(
                    "No available data: " +
                    "Read beyond end of input stream ",
                    1229125786, CompletionStatus.COMPLETED_NO);
            }
            Object marker = markers.get(this.currPointer);
            
            if(marker instanceof Remote || marker instanceof Remote[] ) {
                // call as usual
                return readObjectDelegate();
            }
            Class c = ((marker != null) ? marker.getClass() : null);                
            return FastPathForCollocated.deepCopy(marker, //src 
                    this.cdrReader.getClassLoader(),
                    this.orbStream.orb(),
                    this.deepCopyMap, 
                    c,
                    false);  
        }

        try {
            this.reComputeAndCacheLUDCL();
            return readObjectDelegate();
        } finally {
            this.currentObject = object;
            this.popCachedLUDCL(this.currentObject);
        }
    }
    
    private static final LinkedList marshallerClassList = new LinkedList();
    private static final Class[] marshallerClassListArr =  {LinkedList.class,
        ArrayList.class, HashMap.class,  Hashtable.class,
        TreeMap.class,   HashSet.class,  TreeSet.class,
        LinkedHashSet.class,  Integer.class,    Random.class };

    static {
        for (int i = 0; i < marshallerClassListArr.length; i++){
            marshallerClassList.add(marshallerClassListArr[i]);
        }
    }
    
    private boolean defaultWriteObject = true;

    public final void defaultReadObject()
            throws IOException, ClassNotFoundException, NotActiveException {
        if (!defaultWriteObject)
            throw new StreamCorruptedException("defaultWriteObject or writeFields not called on the sender's side");
        // Fail if we are not in the middle of reading an Object.
        if (this.currentObject == null)
            throw new NotActiveException("defaultReadObject");

        if (this.isCollocated && (!this.usingORB) && (!this.isWriteFieldsInvoked)) {

            if (!this.areFieldsDeepCopied) {
                FastPathForCollocated.writeNonStaticNonTransientFields(
                    this.srcObject, // src                                   
                    this.currentObject, // target            
                    this.cdrReader.getClassLoader(),
                    this.cdrReader.orb(),
                    this.deepCopyMap,
                    this.currentObject.getClass(),
                    this.srcClzDesc,
                    this.currentClassDesc);
            }
        } else {
            if (currentClassDesc == null)
                throw new NotActiveException("defaultReadObject");

            Object saveObject = this.currentObject;

            try {
                // Save enclosure and allow data within object properties.
                
                int saveEnclose = this.currentEnclose;
                this.currentEnclose = ENCLOSE_NONE;
    
                if (cdrReader == null) {
                    if (this.currentFVD == null)
                        inputClassFields(this.currentObject, this.currentClassDesc, 0);
                    else
                        inputClassFields(this.currentObject, this.currentClassDesc, this.currentFVD, 0);
                } else {
                    reComputeAndCacheLUDCL();
                    // Allow recursive reads to skip outstanding pending stacks because
                    // they will read too deeply in to the input stream causing the
                    // top level read to fail if unhandled recursion is allowed to happen.
                    if(!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }
                    
                    if (this.currentFVD == null)
                        pendingReadStack.addBeginFields(this.currentObject, this.currentClassDesc, null);
                    else
                        pendingReadStack.addBeginFields(this.currentObject, this.currentClassDesc, this.currentFVD);
                    this.simpleReadObjectLoop(this.currentObject);
                }
    
                // Restore enclosure to entry sense
                this.currentEnclose = saveEnclose;
            } finally {
                if (null != this.cdrReader) {
                    this.currentObject = saveObject;
                    popCachedLUDCL(this.currentObject);
                }
            }
        }
        return;
    }
    
    public final int available() throws IOException {
        return 0;
    }

    public final void close() throws IOException {
        return;
    }

    public final int read() throws IOException {

        try {
            startEnclosure();
            return orbStream.read_octet() & 0xFF;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                return -1;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "read:819",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final int read(byte[] value, int offset, int length) throws IOException {
        try {
            startEnclosure();
            orbStream.read_octet_array(value, offset, length);
            return length;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                return -1;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "read:840",
                        ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final boolean readBoolean() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_boolean();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readBoolean:863",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final byte readByte() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_octet();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readByte:885",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final char readChar() throws IOException {
        try {
            startEnclosure();
	    if (interop.omg4591.inUse())
                return (char) ((orbStream.read_octet() << 8)
                               | (orbStream.read_octet() & 0xFF));
	    else
                return orbStream.read_wchar();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readChar:914",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final double readDouble() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_double();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readDouble:936",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final float readFloat() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_float();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readFloat:958",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final void readFully(byte[] value) throws IOException {
        readFully(value, 0, value.length);
    }

    public final void readFully(byte[] value, int offset, int length) throws IOException {
        try {
            startEnclosure();
            orbStream.read_octet_array(value, offset, length);
            return;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readFully:987",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final int readInt() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_long();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readInt:1009",
	                ex.toString(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    public final String readLine() throws IOException {
        throw new IOException("Method readLine not supported");
    }

    public final long readLong() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_longlong();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readLong:1035",
	                ex.toString(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    public final short readShort() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_short();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readShort:1057",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    protected final void readStreamHeader() throws IOException, StreamCorruptedException {
        return;
    }

    public final int readUnsignedByte() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_octet() & 0xFF;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readUnsignedByte:1084",
	                ex.toString(), ex);
            
            throw new IOException(ex.getMessage());
        }
    }

    public final int readUnsignedShort() throws IOException {
        try {
            startEnclosure();
            return orbStream.read_ushort() & 0xFFFF;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readUnsignedShort:1106",
		        ex.toString(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    public final String readUTF() throws IOException {
        try {
            startEnclosure();
	    if (PartnerVersionUtil.sendJavaCharAsIDLChar(pv.getPartnerMajor(), pv.getPartnerMinor()))
                return orbStream.read_string();
	    else
                return orbStream.read_wstring();
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readUTF:1132",
	                ex.toString(), ex);
            throw new IOException(ex.getMessage());
        }
    }
    
    public final void registerValidation(ObjectInputValidation obj, int prio)
            throws NotActiveException, InvalidObjectException {
        if (this.currentObject == null || this.currentClassDesc == null) {
            throw new NotActiveException("registerValidation");
        } else {
            if (obj == null) {
                throw new InvalidObjectException("object is null");
            }
            if (this.callbacks == null) {
                this.callbacks = new Vector();
            }
        
            ObjectValidation val = new ObjectValidation(obj, prio);
            this.callbacks.add(val);
        }
    }

    protected final Class resolveClass(ObjectStreamClass v)
            throws IOException, ClassNotFoundException {
        throw new IOException("Method resolveClass not supported");
    }

    protected final Object resolveObject(Object obj) throws IOException {
        throw new IOException("Method resolveObject not supported");
    }

    public final int skipBytes(int len) throws IOException {
        try {
            startEnclosure();
            byte buffer[] = new byte[len];
            orbStream.read_octet_array(buffer, 0, len);
            return len;
        } catch (MARSHAL marshal) {
            if (marshal.minor == 1330446344) {
                EOFException newExc = new EOFException();
                newExc.initCause(marshal);
                throw newExc;
            }
            throw marshal;
        } catch (java.lang.Error ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "skipBytes:1179",
	                ex.toString(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    
    /** 
     * Handle an Externalizable by allocating a new instance
     * and then calling the readExternal method on it.
     *  @param clazz the Externalizable class
     *  @param readResolveClassDesc the local description of the class
     */
    private Object readExternalizable(Class clazz, ObjectStreamClass readResolveClassDesc) 
            throws IOException, ClassNotFoundException {
         
        Object obj = null;
        Object saveObject = null;

        // Mark the first eligible LUDCL frame before creating
        // a new object and reading externally.
        boolean isMarked = false;
        try {
            if (isJ9VM) {
                Trc.info(CLASS, "readExternalizable:1285");
                long markVal = LUDCLStackWalkOptimizer.LUDCLMarkFrame();
                pushMarkedValue( new Long(markVal) );
                isMarked = true;
            }
            if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.entry(4100L, this, "readExternalizable:1295", clazz);
            
            obj = allocateNewExternalizableObject(clazz, readResolveClassDesc);
        
            // Must add the externalized instance to the cache *before* externalizing it
            // because the type itself may have another reference to this instance.
            
            addToCache(obj);
    
            // Disable enclosure for the duration of the externalization call.
            int saveEnclose = this.currentEnclose;
            this.currentEnclose = ENCLOSE_NONE;

            // The new object stays the current object after this call;
            // see 'finally {}'.
            saveObject = obj;
            this.currentObject = obj;
                
            reComputeAndCacheLUDCL();

            readByte(); // format version
            ((Externalizable) obj).readExternal(this);
            // Reset to entry sense of enclosure disablement
            this.currentEnclose = saveEnclose;
            // An Externalizable that implements readResolve may
            // return a non-Externalizable type.
            this.readResolveClassDesc = readResolveClassDesc;
            if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "readExternalizable:1320",
	                obj == null ? null : obj.getClass());
        } finally {
            this.currentObject = saveObject;                
            if (saveObject != null) {
                popCachedLUDCL(this.currentObject);
            }
            
            // Unmark the frame marked above.
            if ((isJ9VM) && (isMarked)) {
            	try {
	            	Long markValue = popMarkedValue();
	            	Trc.info(CLASS, "readExternalizable:1328");
	                LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(markValue.longValue());
            	} catch (IllegalStateException e) {
            		Trc.ffdc(e, CLASS, "readExternalizable:1899");
            	}
            }
                
        } // finally
                 
        return obj;
    }

    private Object readSerializable(Class clazz, ObjectStreamClass classDesc, String repId) 
         throws IOException, ClassNotFoundException {
        
        Object obj = null;
        Serializable ser = SERIALIZABLE_FACTORY.createSerializable(clazz, classDesc);
        addToCache(ser);
        if (useFullValueDescription(clazz, RepositoryId.createForAnyType(clazz, false,
                pv.getPartnerMajor(), pv.getPartnerMinor()).equals(repId), repId)) {
            obj = inputObjectFVD(ser, repId, classDesc);
        } else {
            obj = inputObjectClassDesc(ser, classDesc);
        }
        return obj;
    }

    /*  
     * Enum objects are read by their name, which this method obtains
     * from the stream.  For partners that are not compliant with
     * issue 10336, the extra data written for the enum is consumed.
     */    
    private Object readEnum(Class clazz, String repId) 
            throws ClassNotFoundException, IOException, IllegalArgumentException {
        
        Object enumStr = null;
        Object instance = null;

        short maj = cdrReader.getPartnerMajor();
        short min = cdrReader.getPartnerMinor();

        String tmpRepId = 
            RepositoryId.createForAnyType(clazz, false, maj, min);
        RepositoryId sourceRepId = RepositoryId.get(repId);
        RepositoryId targetRepId = RepositoryId.get(tmpRepId);
        
        // Make sure both source and target serialization UIDs are identical ...
        if (!sourceRepId.getSerialVersionUID().equals(targetRepId.getSerialVersionUID())) {
            throw new IOException("Mismatched serialization UIDs : Source (RepId " + targetRepId + ") = " +
                         targetRepId.getSerialVersionUID() + " whereas Target (RepId " + repId + ") = " + 
                         sourceRepId.getSerialVersionUID());
        }
        
        boolean readBogusLong = ! PartnerVersionUtil.isCompliantWithIssue10336(maj, min);
        
        // Skip the leading long written by non-compliant partners.
        if(readBogusLong) {
            cdrReader.read_long();
        } 
        
        // Get the value cache current indirection 
        int saveValueIndirection = cdrReader.getValueIndirection();        
        
        // Read the enum's name using fast_read_value(null) 
        // so the ValueCache on the receiving side gets updated.
        enumStr = cdrReader.fast_read_value((Class)null);
        
        // Reset the value cache indirection 
        // (the next indirection is the one for the found Enum constant)
        cdrReader.setValueIndirection(saveValueIndirection);

        // Get the enum value and add it to the ValueCache (a constant with a body is named by its body's class)
        instance = Enum.valueOf(clazz.isEnum() ? clazz : clazz.getSuperclass(), (String) enumStr);
        cdrReader.addToValueCache(instance);        
        
        if(readBogusLong) {
            ObjectStreamClass desc = ObjectStreamClass.lookup(clazz, pv.getPartnerMajor(), pv.getPartnerMinor());

            // Push the superclasses on the pendingReadStack and
            // call simpleReadObjectLoop to consume their fields.
            pendingReadStack.addRecursionBreak();
            processClassHierarchy(null, desc);
            this.simpleReadObjectLoop(null);
        }

        return instance;
    }
    
    private Object readArray(Class c) throws InvalidClassException {
        Object obj = null;
        int size = orbStream.read_ulong();
        if (size < 0) {
            throw new MARSHAL("Invalid array length " + (size & 0xFFFFFFFFL),
                    1229125771, CompletionStatus.COMPLETED_NO);
        }
        if (c == null) {
            obj = inputArray(null, null, size);
        } else {
            Class componentClass = c.getComponentType();
            if (componentClass.isPrimitive()) {
                obj = readPrimArray(componentClass, size);
                addToCache(obj);
                this.readResolveClassDesc = null;
            } else {
                Object[] array = (Object[]) Array.newInstance(componentClass, size);
                addToCache(array);
                obj = inputArray(array, ObjectStreamClass.lookup(componentClass, 
                        pv.getPartnerMajor(), pv.getPartnerMinor()), 0);
            }
        }
        return obj;
    }

    private Object inputArray(Object[] array, ObjectStreamClass objDesc, int index)
            throws InvalidClassException {
        if (array == null) {
            return skipArray(index);
        } else if (objDesc.isValueType(cdrReader)) {
            return readValueArray(array, objDesc, index);
        } else if (objDesc.isAny()) {
            return readObjectArray(array, objDesc, index);
        } else if (objDesc.isRemoteInterface()) {
            return readRemoteInterfaceArray(array, objDesc, index);
        } else if (objDesc.isAbstractInterface(cdrReader)) {
            return readAbstractInterfaceArray(array, objDesc, index);
        } else {
            throw new MARSHAL(
                "Unknown array type " + objDesc.forClass().getName(),
                1229125771, CompletionStatus.COMPLETED_NO);
        }
    }
    
    private void addToCache(Object value) {
        if (cdrReader == null) {
            if (this.marshalledObjectTable == null) {
                this.marshalledObjectTable = new Hashtable<Integer, Object>();
            }
            Integer key = new Integer(this.currentOffset);
            this.marshalledObjectTable.put(key, value);
        } else {
            this.cdrReader.addToValueCache(value);
            if(value instanceof java.lang.Enum) {
                this.enumValueIndirection = cdrReader.getValueIndirection();
            }
        }
    }

    private Object skipArray(int index) {

        Object obj = null;
        for (int i = index; i > 0; --i) {
            if (cdrReader != null) {
                try {
                    if(this.isCollocated) {
                        cdrReader.setIsCollocated(this.isCollocated);
                    }
                    obj = readValueFromCrossReferenceMap(cdrReader.fast_read_value((Class)null));
                
                    if (obj != CDRInputStream.PENDING_READ)
                        continue;
                    boolean isChunked = cdrReader.getPrevIsChunked();
                    pendingReadStack.addResumeArray(null, null, i, isChunked, -1);
                    return obj;
                } catch (IndirectionException ex) {
                // Indirections to values already read are skipped.
                }
            } else {
                try {
                    obj = orbStream.read_value((Class)null);
                } catch (IndirectionException ex) {
                // Indirections to values already read are skipped.
                }
            }
        }

        // The elements are only consumed; there is no array to return.
        this.readResolveClassDesc = null;
        return null;
    }
    
    private Object readValueArray(Object[] array, ObjectStreamClass streamClass, int index) 
            throws InvalidClassException {
        
        Object obj = null;
        for (int i = index; i < array.length; i++) {
            obj = readObjectField(streamClass);
            if (obj == CDRInputStream.PENDING_READ) {
                boolean isChunked = cdrReader.getPrevIsChunked();
                this.currentOffset = cdrReader.getValueIndirection();
                pendingReadStack.addResumeArray(array, streamClass, i, isChunked, this.currentOffset);
                return obj;
            }
            array[i] = obj;
        }
        this.readResolveClassDesc = null;
        return array;
    }
    
    private Object readObjectArray(Object[] array, ObjectStreamClass streamClass, int index) {
        Object obj = null;
        for (int i = index; i < array.length; i++) {
            if(this.isCollocated) {
                cdrReader.setIsCollocated(this.isCollocated);
            }
        
            obj = readAny();
            
            obj = readValueFromCrossReferenceMap(obj);
            
            if (obj == CDRInputStream.PENDING_READ) {
                boolean isChunked = cdrReader.getPrevIsChunked();
                this.currentOffset = cdrReader.getValueIndirection();
                pendingReadStack.addResumeArray(array, streamClass, i, isChunked, this.currentOffset);
                return obj;
            }
            array[i] = obj;
        }
        this.readResolveClassDesc = null;
        return array;
    }
    
    private Object readAbstractInterfaceArray(Object[] array, ObjectStreamClass streamClass, int index) {
        Class cl = streamClass.forClass();
        Object obj = null;
        
        if(this.isCollocated) {
                cdrReader.setIsCollocated(this.isCollocated);
            }
       
        for (int i = index; i < array.length; i++) {
            obj = readAbstractInterface(cl);
            if (obj == CDRInputStream.PENDING_READ) {
                boolean isChunked = cdrReader.getPrevIsChunked();
                this.currentOffset = cdrReader.getValueIndirection();
                pendingReadStack.addResumeArray(array, streamClass, i, isChunked, this.currentOffset);
                return obj;
            }
            array[i] = obj;
        }
        this.readResolveClassDesc = null;
        return array;
    }
    
    private Object readRemoteInterfaceArray(Object[] array, ObjectStreamClass streamClass, int index) {
        Class cl = streamClass.forClass();
        Class stubClass = getStubClass(cl);
        Object obj = null;
        for (int i = index; i < array.length; i++) {
            obj = readRemoteInterface(cl, stubClass);
            array[i] = obj;
        }
        this.readResolveClassDesc = null;
        return array;
    }
    
    private Object readPrimArray(Class cl, int size) {
        Object obj;
        if (cl == Integer.TYPE) {
            int[] arr = new int[size];
            orbStream.read_long_array(arr, 0, size);
            obj = arr;
        } else if (cl == Byte.TYPE) {
            byte[] arr = new byte[size];
            orbStream.read_octet_array(arr, 0, size);
            obj = arr;
        } else if (cl == Boolean.TYPE) {
            boolean[] arr = new boolean[size];
            orbStream.read_boolean_array(arr, 0, size);
            obj = arr;
        } else if (cl == Long.TYPE) {
            long[] arr = new long[size];
            orbStream.read_longlong_array(arr, 0, size);
            obj = arr;
        } else if (cl == Float.TYPE) {
            float[] arr = new float[size];
            orbStream.read_float_array(arr, 0, size);
            obj = arr;
        } else if (cl == Double.TYPE) {
            double[] arr = new double[size];
            orbStream.read_double_array(arr, 0, size);
            obj = arr;
        } else if (cl == Short.TYPE) {
            short[] arr = new short[size];
            orbStream.read_short_array(arr, 0, size);
            obj = arr;
        } else if (cl == Character.TYPE) {
            char[] arr = new char[size];
	    if (PartnerVersionUtil.useOldChar(pv.getPartnerMajor(), pv.getPartnerMinor()))
                orbStream.read_char_array(arr, 0, size);
	    else
                orbStream.read_wchar_array(arr, 0, size);
            obj = arr;
        } else {
            throw new Error("Invalid primitive type: " + cl.getName());
        }
        return obj;
    }

    private boolean useFullValueDescription(Class cl, boolean isSameRepId, String repId)
            throws IOException {
        // useFVDOnly is a test flag to force the use of
        // FullValueDescriptions
        
        if (useFVDOnly)
            return true;

        boolean sunUID = false;        
        if(cdrReader != null) {
            sunUID = cdrReader.getOldSUID();
        }
    
        // if the sender's repository id matches the local one,
        // use repository ids rather than full value descriptions
        if (isSameRepId && !sunUID) 
            return false;
        if (RepositoryId.useFullValueDescription(cl, repId, sunUID, 
                pv.getPartnerMajor(), pv.getPartnerMinor()))
            return true;
        return false;
    }

    
    /**
     * This method processes a hierarchy of serializable objects.
     * It pushes the serializable subclasses on to the stack and
     * returns the description of the last serializable base class.
     */
    private ObjectStreamClass processClassHierarchy(Object obj, ObjectStreamClass revisedClassDesc) {
            ObjectStreamClass previousClassDesc = revisedClassDesc;
            
            ObjectStreamClass superClassDesc = revisedClassDesc.getSuperclass();
            while (superClassDesc != null && superClassDesc.isSerializable()) {
                pendingReadStack.addSubclass(obj, previousClassDesc, null);
                previousClassDesc = superClassDesc;
                superClassDesc = superClassDesc.getSuperclass();
            }
            return previousClassDesc;
    }

    
    /*
    * This reads the object starting with its last serializable
    * base class; the subclasses are read from the pending stack.
    */
    private Object inputObjectClassDesc(Object obj, ObjectStreamClass streamClass)
            throws IOException, ClassNotFoundException {
       
        ObjectStreamClass previousClassDesc = processClassHierarchy(obj, streamClass);

        // previousClassDesc is the last serializable base class.
        // Now is the time to deserialize its part of the object.

        return this.inputObjectUsingClassDesc(obj, previousClassDesc);
    }

    
    /*
    * This reads the data of one class in the hierarchy.
    * So this is called multiple times to read the
    * hierarchy.
    */
    private Object inputObjectUsingClassDesc(Object obj, ObjectStreamClass streamClass)
            throws IOException, ClassNotFoundException {

        this.defaultWriteObject = true;
        this.currentEnclose = ENCLOSE_NONE;
        if (streamClass.hasWriteObject()) {
            setFormatVersion(readByte());
            defaultWriteObject = readBoolean();
            if (this.formatVersion >= 2)
                this.currentEnclose = ENCLOSE_START;
        }
        
        this.currentFVD = null;
        this.currentObject = obj;
        this.currentClassDesc = streamClass;
        if (invokeObjectReader(streamClass, obj, streamClass.hasWriteObject())) {
            // upon successful call of readObject , readResolve should be called if available
            // as per java.io.Serializable
            this.readResolveClassDesc = streamClass;
        } else {
            // determine whether data has been sent using defaultWriteObject()
            if(cdrReader == null || this.defaultWriteObject
                    || PartnerVersionUtil.consumeDefaultFields(pv.getPartnerMajor(), pv.getPartnerMinor())) {
                if(this.currentEnclose != ENCLOSE_NONE) {
                    // allow users to use enclosure for data fields, 
		    // turn back on for data fields (see readObjectDelegate)
                    int saveEnclose = this.currentEnclose;
                    // Allow recursive reads to skip outstanding pending stacks because
                    // they will read too deeply in to the input stream causing the
                    // top level read to fail if unhandled recursion is allowed to happen.
                    if(!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }
                    
                    pendingReadStack.addBeginFields(obj, streamClass,
                            null);
                    simpleReadObjectLoop(obj);
                    // Reset to entry sense of enclosure    
                    this.currentEnclose = saveEnclose;
                } else {
                    // If enclosure is not used, deserialize the value directly.
                    obj = inputClassFields(obj, streamClass, 0);
                }
            } else {            
                // for ORB streams without default data, don't consume any
                // data, but still allow readResolve to be called
                this.readResolveClassDesc = streamClass;
            }
        }

        if (this.currentEnclose != ENCLOSE_NONE)
            endEnclosure();

        return obj;
    }

    private Object inputObjectFVD(Object obj, String repId,
            ObjectStreamClass serializableClassDesc)
            throws IOException, ClassNotFoundException {

        if (this.cbSender == null) {
            if ( cdrReader != null )
                this.cbSender = cdrReader.getFVDCodeBase();
            if (this.cbSender == null) {
                IOException e = new IOException("No sending context");
                ORBRas.orbTrcLogger.trace(4104L, this, "inputObjectFVD:1658",
	                    e.toString() + " " + repId + " " +
	                    (serializableClassDesc == null ? null : serializableClassDesc.getName()), e);

                throw e;
            }
        }
        
        // For collocated calls, pass the partner version of this stream
        // to the sending context.
        if (this.cdrReader != null && this.cdrReader.getIsCollocated() && (this.cbSender instanceof FVDCodeBaseImpl ) ) {
            Trc.info( "Set PartnerVersion for FVDCodeBaseImpl", CLASS, "inputObjectFVD:1799");
            ((FVDCodeBaseImpl)(this.cbSender)).setPartnerVersion( 
                    this.cdrReader.getPartnerMajor(), this.cdrReader.getPartnerMinor(),
                    this.cdrReader.getPartnerExtended());     
        }

        
        FullValueDescription fvd = this.cbSender.meta(repId);

        if (serializableClassDesc == null && ! fvd.is_truncatable) {
             String message = "The sender's class " + repId + " is not " +
                "present on the local classpath, and the class is not marked as " +
                "truncatable, so it cannot be unmarshaled.";
             throw new NO_IMPLEMENT(message, 1330446337,
                  CompletionStatus.COMPLETED_NO);
        }

        
        RepositoryId tmpRepId;

        while (true) {
            // Find the local ObjectStreamClass that represents the
            // class of the current FVD, searching the superclasses.
            FullValueDescription tmpFVD = fvd;
            tmpRepId = RepositoryId.get(fvd.id);

            ObjectStreamClass desc = serializableClassDesc;
            while (desc != null) {
                if (!desc.isSerializable()) {
                    desc = null; // Externalizable
                    break;
                }

                if (desc.forClass().getName().equals(tmpRepId.getClassName())) {
                    serializableClassDesc = desc;
                    break;
                }

                desc = desc.getSuperclass();
            }

            if (desc == null && fvd.is_custom) {
                String message = "The sender's class " + repId + " is not " +
                    "present on the local classpath, and the class " + 
                    "is marked as custom marshalled, so it cannot be " +
                    "unmarshaled.";
                throw new NO_IMPLEMENT(message, 
                     1330446337, 
                     CompletionStatus.COMPLETED_NO);
            }


            if (fvd.base_value != null && fvd.base_value.length() > 0) {
                fvd = this.cbSender.meta(fvd.base_value);
                // Without a description of the base value,
                // the base class has been reached.
                if (fvd != null) {
                    pendingReadStack.addSubclass(obj, desc, tmpFVD);
                } else {
                    return inputObjectUsingFVD(obj, tmpFVD, desc);
                }
            } else {
                return inputObjectUsingFVD(obj, tmpFVD, desc);
            }
        }
    }

    
    private Object inputObjectUsingFVD(Object obj, FullValueDescription fvd,
            ObjectStreamClass streamClass)
            throws IOException, ClassNotFoundException {
        
        if (streamClass == null) {
            skipFields(fvd.members);
            return obj;
        }
        
        this.defaultWriteObject = true;
        this.currentEnclose = ENCLOSE_NONE;
        if (fvd.is_custom) {
            setFormatVersion(readByte());
            defaultWriteObject = readBoolean();
            if (this.formatVersion >= 2)
                this.currentEnclose = ENCLOSE_START;
        }
        
        this.currentFVD = fvd;
        this.currentObject = obj;
        this.currentClassDesc = streamClass;
        if (invokeObjectReader(streamClass, obj, fvd.is_custom)) {
            // upon successful call of readObject , readResolve should be called if available
            // as per java.io.Serializable
            this.readResolveClassDesc = streamClass;
        } else {
            // Must consume data regardless of whether or not the
            // object provides is own write/readObject method.
            if (this.currentEnclose != ENCLOSE_NONE) {
                // allow users to use enclosure for data fields,
                // turn back on for data fields (see readObjectDelegate)
                int saveEnclose = this.currentEnclose;
                // Allow recursive reads to skip outstanding pending stacks because
                // they will read too deeply in to the input stream causing the
                // top level read to fail if unhandled recursion is allowed to happen.
                if(!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                
                pendingReadStack.addBeginFields(obj, streamClass,
                        fvd);
                this.simpleReadObjectLoop(obj);
                // Reset to entry sense of enclosure    
                this.currentEnclose = saveEnclose;                
            } else {
                // If enclosure is not used, deserialize the value directly.
                obj = inputClassFields(obj, streamClass, fvd, 0);                
            }

            if (fvd.is_custom && ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "inputObjectUsingFVD:1780",
	                   "Local class for " + RepositoryId.get(fvd.id) + " not " +
	                   "custom marshal capable whereas remote class is.");
            }
        }

        if (this.currentEnclose != ENCLOSE_NONE)
            endEnclosure();

        return obj;
    }

    
    /**
     * to keep mark-unmark methods in sync
     */
    private void pushMarkedValue(Long val) {
        this.threadLocalMarkReturnValues.get().push(val);
    }
        
    private Long popMarkedValue() {
        Stack stack = this.threadLocalMarkReturnValues.get();
        Long ret = null;
        if ( !stack.empty() ){
            ret = (Long)stack.pop();
        }
        return ret;
    }
    
    
    /**
     * Calls readObject on objects which have the method
     *
     * @return true if readObject was invoked (or only the default
     *    fields were read) and false if the class has no readObject
     *    method or it could not be accessed.
     */
    private boolean invokeObjectReader(ObjectStreamClass streamClass, 
            Object obj, boolean custom)
            throws ClassNotFoundException, IOException {
        // sync with long dequeued in finally block
        boolean isMarked = false;
        if (streamClass.readObjectMethod == null) {
            return false;
        }

        try {
            if (!custom)
                this.currentEnclose = ENCLOSE_EMPTY;

            // Older partner versions only send the default fields
            // of java.util.Calendar.
            if (streamClass.getName().equals("java.util.Calendar")
                    && (this.orbStream != null)) {
                
                short partnerMaj   = this.pv.getPartnerMajor();                
                short partnerMin   = this.pv.getPartnerMinor();
                
                if (PartnerVersionUtil.needAnOldCalendar(partnerMaj, partnerMin)) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this, "invokeObjectReader:1854",
	                        "WARNING: IBM partner version major=" + partnerMaj +
	                        " and minor=" + partnerMin + ": Only default fields " +
	                        "of java.util.Calendar were read");

                    defaultReadObject();
                    return true;
                }
            }
            if (isJ9VM) {
                long  markVal = LUDCLStackWalkOptimizer.LUDCLMarkFrame();        
                this.pushMarkedValue(new Long(markVal));
                isMarked = true;
            }
            streamClass.readObjectMethod.invoke(obj, this.readObjectArglist);
            return true;
        } catch (InvocationTargetException e) {
            Trc.warn(e, CLASS, "invokeObjectReader:2013");
            
            Throwable throwable = e.getTargetException();
            if (throwable instanceof ClassNotFoundException)
                throw (ClassNotFoundException) throwable;
            if (throwable instanceof IOException)
                throw (IOException) throwable;
            if (throwable instanceof RuntimeException)
                throw (RuntimeException) throwable;
            if (throwable instanceof Error)
                throw (Error) throwable;
            throw new Error("internal error");
        } catch (IllegalAccessException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectReader:2029", e);
            return false;
        } finally {
             if ( isJ9VM && isMarked ){
            	try {
            		LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(popMarkedValue().longValue());
                } catch (java.lang.IllegalStateException e) {
            		Trc.ffdc(e, CLASS, "invokeObjectReader:1899");
            	}
             }             
        }        
    }

    protected void clearStream() {
        pendingReadStack.reset();
        wrapper.reset();

        orbStream = null;
        cdrReader = null;
        pv = PartnerVersion.UNKNOWN;
	ValueHandlerImpl.THREAD_LOCAL_PV.remove();

        vStream = null;
        formatVersion = 0;
        if (this.marshalledObjectTable != null) {
            this.marshalledObjectTable.clear();
        }

        cbSender = null;

        this.currentObject = null;
        this.currentClassDesc = null;
        this.readResolveClassDesc = null;
        this.currentOffset = 0;
        this.currentFVD = null;
        this.currentEnclose = ENCLOSE_NONE;

        if (this.callbacks != null) {
            this.callbacks.clear();
        }
        
        inUse = false;
        interop = Interop.NO_IBM_ORB ;
    }

    private Object readPrimGetField(ObjectStreamField field) throws IOException {
        Object obj;
        switch (field.getTypeCode()) {
            case 'I':
                obj = new Integer(orbStream.read_long());
                break;

            case 'B':
                obj = new Byte(orbStream.read_octet());
                break;

            case 'Z':
                obj = new Boolean(orbStream.read_boolean());
                break;
    
            case 'J':
                obj = new Long(orbStream.read_longlong());
                break;
    
            case 'F':
                obj = new Float(orbStream.read_float());
                break;
    
            case 'D':
                obj = new Double(orbStream.read_double());
                break;
    
            case 'S':
                obj = new Short(orbStream.read_short());
                break;
    
            case 'C':
                obj = new Character(orbStream.read_wchar());
                break;
    
            default:
                throw new InvalidClassException(field.getObjectStreamClass().getName());
        }
        return obj;
    }

    private HashMap readClassFields(ObjectStreamField[] fields) 
         throws IOException, ClassNotFoundException {

        HashMap map = new HashMap();
        Object obj = null;

        if ((this.isCollocated) && (!this.usingORB) && (!this.isWriteFieldsInvoked) ) {

            if (!this.areFieldsDeepCopied) {
                FastPathForCollocated.writeNonStaticNonTransientFields(
                    this.srcObject, // src                                   
                    this.currentObject, // target            
                    this.cdrReader.getClassLoader(),
                    this.cdrReader.orb(),
                    this.deepCopyMap,
                    this.currentObject.getClass(),
                    this.srcClzDesc,
                    this.currentClassDesc);
            }
            // Just build the HashMap from the copied fields
            for (int i = 0; i < fields.length; i++) {
                Field reflectiveField = fields[i].getField();
                if (reflectiveField == null) {
                    continue;
                }
                int fieldModifiers = reflectiveField.getModifiers();
                
                // Exclude the static and transient fields.  
                if ((Modifier.isStatic(fieldModifiers)) ||
                        (Modifier.isTransient(fieldModifiers))) {
                    continue;
                }
                // If the Field is not a public field, set it to be accessible
                if(!Modifier.isPublic(fieldModifiers)) {
                    setAccessible(reflectiveField);
                }
                try {    
                    // build the HashMap for unserialized fields            
                    obj = reflectiveField.get(this.currentObject);
                    map.put(reflectiveField.getName(), obj);
                    // reset the field in the object to its default value
                    setDefaultValues(this.currentObject, reflectiveField);        

                } catch(IllegalAccessException e) {
                     IOException newExc = new IOException(
                           "Illegal Access of field " + reflectiveField.getName());
                     newExc.initCause(e);
                     throw newExc;

                }
            }   
        } else {            
            for (int i = 0; i < fields.length; i++) {
                ObjectStreamField field = fields[i];

                if (field.isPrimitive()) {
                    obj = readPrimGetField(field);
                } else {
                    obj = readObjectField(field.getObjectStreamClass());
                    if (obj == CDRInputStream.PENDING_READ) {
                        // Finish the pending read and do the post read processing here.
                        boolean isChunked = cdrReader.getPrevIsChunked();
                        this.currentOffset = cdrReader.getValueIndirection();
                        int offset = this.currentOffset;
                        if (!pendingReadStack.isEmpty()) {
                            pendingReadStack.addRecursionBreak();
                        }
                        obj = doPostReadProcessing(simpleReadObjectLoop(obj), isChunked, offset);
                    }
                }
                map.put(field.getName(), obj);
            }
        }

        return map;
    }

    private HashMap readClassFields(ValueMember[] members)
            throws IOException, ClassNotFoundException {
        HashMap map = new HashMap();
        ObjectStreamField field;
        Object obj = null;
        ObjectStreamClass streamClass = this.currentClassDesc;
        for (int i = 0; i < members.length; i++) {
            ValueMember value = members[i];
            field = streamClass.getField(value);
            if (field == null) {
                skipField(value);
            } else {
                if (field.isPrimitive()) {
                    obj = readPrimGetField(field);
                } else {
                    this.wrapper.setValueMember(value);
                    // read as the sender's type, which this field's may widen
                    obj = readObjectField(this.wrapper);
                    if (obj == CDRInputStream.PENDING_READ) {
                        // Finish the pending read and do the post read processing here.
                        boolean isChunked = cdrReader.getPrevIsChunked();
                        this.currentOffset = cdrReader.getValueIndirection();
                        int offset = this.currentOffset;
                        if (!pendingReadStack.isEmpty()) {
                            pendingReadStack.addRecursionBreak();
                        }
                        obj = doPostReadProcessing(simpleReadObjectLoop(obj), isChunked, offset);
                    }
                }
                map.put(field.getName(), obj);
            }
        }
        return map;
    }

    private Object inputClassFields(Object obj, ObjectStreamClass streamClass, int index)
            throws InvalidClassException, StreamCorruptedException,
            ClassNotFoundException, IOException {
        ObjectStreamField[] fields = streamClass.getFieldsNoCopy();
        for (int i = index; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            if (field.isPrimitive()) {
                inputPrimitiveField(obj, field);
            } else {
                ObjectStreamClass classDesc = field.getObjectStreamClass();
                Object returnValue = null;
                returnValue = readObjectField(classDesc);
                if (returnValue == CDRInputStream.PENDING_READ) {
                    boolean isChunked = cdrReader.getPrevIsChunked();
                    this.currentOffset = cdrReader.getValueIndirection();
                    pendingReadStack.addResumeFields(obj, streamClass, i, isChunked,
                            this.currentOffset);
                    // Here we return, but we still hope to be resolved in a
                    // later call to simpleReadObjectInternal.
                    return returnValue;
                }
                inputObjectField(obj, returnValue, field);
            }
        }
        this.readResolveClassDesc = streamClass;
        
        return obj;
    }

    private void inputObjectField(Object obj, Object returnValue, ObjectStreamField field)
            throws InvalidClassException {

        ReflectField reflectField = field.getReflectField();
        if (obj == null || reflectField == null || returnValue == null)
            return;

        try {
            reflectField.set(obj, returnValue);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "inputObjectField:2121", ex);
            
            InvalidClassException ioe = new InvalidClassException(returnValue.getClass()
                                       .getName(), "Assigning instance to field " +
                                    field.getField().getName() +
                                    " of type " + field.getType().getName());
            ioe.initCause(ex);
            throw ioe;
        }
    }

    private Object inputClassFields(Object obj, ObjectStreamClass streamClass,
            FullValueDescription fvd, int index)
            throws InvalidClassException, StreamCorruptedException,
            ClassNotFoundException, IOException {
        
        ValueMember[] members = fvd.members;
        ObjectStreamField pField;
        Object returnValue = null;
        for (int i = index; i < members.length; i++) {
            ValueMember value = members[i];
            pField = streamClass.getField(value);
            if (pField == null) {
                skipField(value);
            } else {
                if (pField.isPrimitive()) {
                    inputPrimitiveField(obj, pField);
                } else {
                    wrapper.setValueMember(value);
                    Class<?> type = wrapper.getType();

                    if (type == null || !pField.getType().isAssignableFrom(type)) {
                        skipField(value);
                    } else {
                        // read as the sender's type, which this field's may widen
                        ObjectStreamClass classDesc = ObjectStreamClass.lookup(type, false);
                        returnValue = readObjectField(classDesc);
                        if (returnValue == CDRInputStream.PENDING_READ) {
                            boolean isChunked = cdrReader.getPrevIsChunked();
                            index = getFieldOffset(streamClass, pField);
                            this.currentOffset = cdrReader.getValueIndirection();
                            pendingReadStack.addResumeFields(obj, streamClass, index, fvd,
                                    i, isChunked, this.currentOffset);
                            // Here we return, but we still hope to be resolved in a
                            // later call to simpleReadObjectInternal.
                            return returnValue;
                        }
                        this.inputObjectField(obj, returnValue, pField);
                    }
                }
            }
        }
        this.readResolveClassDesc = streamClass;
        
        return obj;
    }
    
    /**
     * Get the offset of the field in the list of fields of the ObjectStreamClass
     * @param streamClass the current ObjectStreamClass
     * @param pField the field we are reading
     */  
    private int getFieldOffset(ObjectStreamClass streamClass, ObjectStreamField pField) {
        ObjectStreamField[] fields = streamClass.getFieldsNoCopy();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == pField) {
                return i;
            }
        }
        return -1;
    }

    private Object doPostReadProcessing(Object returnValue, boolean isChunked, int offset) {
        cdrReader.post_fast_read_value(isChunked);
        if (this.readResolveClassDesc != null) {
            Object unresolvedValue = returnValue;
            returnValue = this.readResolveClassDesc.readResolve(returnValue);
            if (returnValue != unresolvedValue) {
                this.cdrReader.addToValueCache(offset, returnValue);
            }
        }
        return returnValue;
    }
    
    private void skipFields(ValueMember[] members)
            throws InvalidClassException, StreamCorruptedException,
            ClassNotFoundException, IOException {
        for (int i = 0; i < members.length; i++) {
            ValueMember value = members[i];
            skipField(value);
        }
    }

    private void skipField(ValueMember field)
            throws IOException, ClassNotFoundException {

        this.wrapper.setValueMember(field);
        if (this.wrapper.isPrimitive()) {
            skipPrimField(field);
        } else {
            // Without a local type, read the value using the
            // member's own description.
            Class<?> type = this.wrapper.getType();
            Object returnValue = null;
            if (type != null)
                returnValue = readObjectField(ObjectStreamClass.lookup(type, false));
            else
                returnValue = readObjectField(this.wrapper);

            if (returnValue == CDRInputStream.PENDING_READ) {
                boolean isChunked = cdrReader.getPrevIsChunked();
                this.currentOffset = cdrReader.getValueIndirection();
                int offset = this.currentOffset;
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                int saveEnclose = this.currentEnclose;
                this.currentEnclose = ENCLOSE_NONE; // users are not allowed here
                doPostReadProcessing(simpleReadObjectLoop(returnValue), isChunked, offset);
                this.currentEnclose = saveEnclose;
            }
        }
    }

    private void skipPrimField(ValueMember field) {
        switch (field.type.kind().value()) {
            case TCKind._tk_short:
                this.orbStream.read_short();
                break;

            case TCKind._tk_long:
                this.orbStream.read_long();
                break;

            case TCKind._tk_longlong:
                this.orbStream.read_longlong();
                break;

            case TCKind._tk_octet:
                this.orbStream.read_octet();
                break;

            case TCKind._tk_boolean:
                this.orbStream.read_boolean();
                break;

            case TCKind._tk_float:
                this.orbStream.read_float();
                break;

            case TCKind._tk_double:
                this.orbStream.read_double();
                break;

            case TCKind._tk_char:
            case TCKind._tk_wchar:
                this.orbStream.read_wchar();
                break;
        }
    }

    private void inputPrimitiveField(Object obj, ObjectStreamField field)
            throws IOException {

        ReflectField reflectField;

        reflectField = field.getReflectField();

        if (reflectField == null) {
            // A field of the stream alone: its value is still read.
            readPrimGetField(field);
            return;
        }

        try {
            switch (field.getTypeCode()) {
                case 'Z':
                    reflectField.setBoolean(obj, orbStream.read_boolean());
                    break;
                case 'B':
                    reflectField.setByte(obj, orbStream.read_octet());
                    break;
                case 'C':
                    reflectField.setChar(obj, orbStream.read_wchar());
                    break;
                case 'S':
                    reflectField.setShort(obj, orbStream.read_short());
                    break;
                case 'I':
                    reflectField.setInt(obj, orbStream.read_long());
                    break;
                case 'F':
                    reflectField.setFloat(obj, orbStream.read_float());
                    break;
                case 'J':
                    reflectField.setLong(obj, orbStream.read_longlong());
                    break;
                case 'D':
                    reflectField.setDouble(obj, orbStream.read_double());
                    break;
                default:
                    throw new IllegalArgumentException("field is not a primitive");
            }
        } catch (IllegalAccessException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, 
                    "inputPrimitiveField:2349", ex);
            
            throw new InvalidClassException(field.getClazz().getName(), "IllegalAccessException");
        } catch (IllegalArgumentException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, 
                    "inputPrimitiveField:2359", e);
            
            throw new InvalidClassException(field.getClazz().getName(),
                    "Assigning instance of class " +
                            field.getType().getName() + " to field " + field.getField().getName() );

        }
    }

    private Object readObjectField(ClassDescription classDesc) {

        if (this.isCollocated) {
            cdrReader.setIsCollocated(this.isCollocated);
        }
        Object obj = null;
        Class type = classDesc.getType();
        if (classDesc.isValueType(cdrReader)) {
            obj = readValueType(type);
            obj = readValueFromCrossReferenceMap(obj);
        } else if (classDesc.isRemoteInterface()) {
            Class stubClass = getStubClass(type);
            obj = readRemoteInterface(type, stubClass);
        } else if (classDesc.isAbstractInterface(cdrReader)) {
            obj = readAbstractInterface(type);
        } else if (classDesc.isAny()) {
            obj =readAny();
            obj = readValueFromCrossReferenceMap(obj);
        } else {
            throw new MARSHAL(
                    "Unknown field type " + type.getName(),
                    1229125815, CompletionStatus.COMPLETED_NO);
        }
        return obj ;
    }

    private Object readValueType(Class cl) {
        Object obj = null;
        if (cdrReader == null) {
            try {
                obj = orbStream.read_value(cl);
            } catch (IndirectionException ex) {
                Integer key = new Integer(ex.offset);
                obj = this.marshalledObjectTable.get(key);
            }
        } else {
            obj = cdrReader.fast_read_value(cl);
        }
        return obj;
    }

    private Object readAny() {
        Object obj = null;
        if (cdrReader == null) {
            try {
                obj = Util.readAny(orbStream);
            } catch (IndirectionException ex) {
                Integer key = new Integer(ex.offset);
                obj = this.marshalledObjectTable.get(key);
            }
        } else {
            obj = cdrReader.fast_readAnyOpt();
        }
        return obj;
    }

    private Object readAbstractInterface(Class cl) {
        Object obj = null;
        
        if (cdrReader == null) {
            try {
                obj = Utility.readAbstractAndNarrow(orbStream, cl);
            } catch (IndirectionException ex) {
                Integer key = new Integer(ex.offset);
                obj = this.marshalledObjectTable.get(key);
            }
        } else {
            obj = cdrReader.fast_read_abstract_interface();
            if (obj instanceof CDRReader.COLLOCATED_REF_VALUE) {
                return readValueFromCrossReferenceMap(obj);
            }
            
            if (obj != null && obj != CDRInputStream.PENDING_READ) {
                obj = PortableRemoteObject.narrow(obj, cl);
            }
        }
        return obj;
    }
    
    private Object readRemoteInterface(Class cl, Class stubClass) {
        Object obj = null;
        if (stubClass == null)
            obj = Utility.readObjectAndNarrow(orbStream, cl);
        else 
            obj = orbStream.read_Object(stubClass);
        return obj;
    }   
    
    private Class getStubClass(Class cl) {
        try {
            String codebase = Util.getCodebase(cl);
            String repId = RepositoryId.createForAnyType(cl, false,
                    pv.getPartnerMajor(), pv.getPartnerMinor());
            ClassLoader classLoader = null;
            if (orbStream instanceof CDRInputStream)
                classLoader = ((CDRInputStream)orbStream).getClassLoader();
            return Utility.loadStubClass(repId, codebase, cl, classLoader);
        } catch (ClassNotFoundException ex) {
            if(ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(4112L, this, "getStubClass:2469", ex.toString());
            return null;
        }
    }


    
    /**
     * Create a new instance of an Externalized object, using the factory
     * data cached in the class description.  The default constructor of
     * the class must be public, otherwise an InvalidClassException is thrown.
     *
     * @param decl type of the object to be created
     * @param classDesc local mirror of the class
     * @return a new object of type decl.
     */
    private static Object allocateNewExternalizableObject(Class decl, ObjectStreamClass classDesc) 
            throws InvalidClassException {
        
        try {
            Object privAction = classDesc.getSerializableFactoryData();
            if(privAction == null) {
                privAction = classDesc.getSerializableFactoryData(getNewExternalizableAction(decl));
            }
            return AccessController.doPrivileged( (PrivilegedExceptionAction)privAction);
        } catch (PrivilegedActionException ex) {
            Throwable t = ex.getCause();
            InvalidClassException e;
            if (t instanceof InvalidClassException)
                e = (InvalidClassException) t;
            else {
                e = new InvalidClassException(decl.getName(), t.getMessage()); 
                e.initCause(t);
            }
            Trc.ffdc(e, CLASS, "allocateNewExternalizableObject:2502");
            throw e;
        } catch (InvalidClassException ex) {
            Trc.ffdc(ex, CLASS, "allocateNewExternalizableObject:2505");
            throw ex;
        }
    }

    
    /**
     * Create an appropriate, privileged action with which to do externalization work.
     * @param decl type to be allocated
     * @returns A privileged action that handles the allocation of the instance.
     * @throws InvalidClassException if the decl type can't be instantiated.
     */
    private static PrivilegedExceptionAction getNewExternalizableAction(Class decl)
            throws InvalidClassException {
        try {
                Constructor constructor = (Constructor) AccessController
                        .doPrivileged(new GetNoArgConstructorAction(decl));

                int modifiers  = constructor.getModifiers();
                if ( (modifiers & Modifier.PUBLIC  ) == 0 ){
                        throw new InvalidClassException(decl.getName(), 
                                        "Default constructor of Externalizable should be public");
                }
                return new NoArgNewInstanceAction(constructor);
        } catch (PrivilegedActionException ex) {
            throw (InvalidClassException) ex.getCause();
        }
    }

    /*
     * Encloses the class-specific state of a custom marshaled object
     * within a value so that its data can be identified.
     *
     * When ENCLOSE_START is set, the next bytes of data must match a 
     * start_value encoding. Any data in this enclosure may be read.
     * When ENCLOSE_END is set, the data ends with an end_value encoding.
     * When ENCLOSE_EMPTY is set, no custom marshaled data is present.
     * When ENCLOSE_NONE is set, no enclosure is used.
     */
    private void startEnclosure() {
        if (this.currentEnclose == ENCLOSE_START) {
            vStream.start_value();
            this.currentEnclose = ENCLOSE_END;
	} else if (this.currentEnclose == ENCLOSE_EMPTY) {
            throw new MARSHAL("No custom marshaled data present", 1330446344, 
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * End the current enclosure frame.
     */
    private void endEnclosure() {
        // If the enclosure has not been entered yet,
        // enter it so that it can be closed.
        if (this.currentEnclose == ENCLOSE_START)
            startEnclosure();

        if (this.currentEnclose == ENCLOSE_END) {
            vStream.end_value();
        }
    }

    // state setters for the collocated case
    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;
    }
    
    public void setCurrentObjectAndClassDesc(Object currentObject, ObjectStreamClass currentClassDesc) {
        this.currentObject = currentObject;
        this.currentClassDesc = currentClassDesc;
    }
    
    public void setMapOfMarkers(HashMap theMap) {
        this.markers = theMap;
    }
    
    public final void setByteArray(byte[] buf) {
        this.customByteArray = buf;
    }
    
    public final void setDeepCopyMap(IdentityHashMap theMap) {
        this.deepCopyMap = theMap;
        cdrReader.setDeepCopyMap(theMap);
    }
    
    public void setSerializedFieldsInfo(HashMap fieldMap) {
        cdrReader.setSerializedFieldsInfo(fieldMap);
    }
    
    public final void setIsWriteFieldsInvoked(boolean isWriteFieldsInvoked) {
        this.isWriteFieldsInvoked = isWriteFieldsInvoked;
    }
    
    public final void setSrcObjectAndClassDesc(Object srcObject, ObjectStreamClass srcClzDesc) {
        this.srcObject = srcObject;
        this.srcClzDesc = srcClzDesc;
    }

        private class ObjectValidation implements Comparator {

        int priority;

        ObjectInputValidation obj;

        public ObjectValidation(ObjectInputValidation obj, int priority) {
            this.obj = obj;
            this.priority = priority;
        }

        public int compare(Object o1, Object o2) {
            ObjectValidation p1 = (ObjectValidation) o1;
            ObjectValidation p2 = (ObjectValidation) o2;
            if (p1.priority == p2.priority) {
                return 0;
            } else if (p1.priority < p2.priority) {
                return 1;
            } else {
                return -1;
            }
        }

        public boolean equals(Object o) {
            if ((o == null) || !(o instanceof ObjectValidation)) {
                return false;
            }
            return this.priority == ((ObjectValidation) o).priority;
        }

        public int hashCode() {
            return this.priority;
        }
    }

    
    // Argument list used when invoking readObject methods.
    private final Object[] readObjectArglist = new Object[] { this };
    
    private final PendingReadStack pendingReadStack = new PendingReadStack();
    private final ValueMemberWrapper wrapper = new ValueMemberWrapper();
    private InputStream orbStream;
    private CDRReader cdrReader;
    private ValueInputStream vStream;
    private byte formatVersion;
    protected Hashtable<Integer, Object> marshalledObjectTable = null;
    private CodeBase cbSender;
    
    // state for visible methods
    private java.lang.Object currentObject = null;     // as per ObjectInputStream
    private ObjectStreamClass currentClassDesc = null; // as per ObjectInputStream
    private ObjectStreamClass readResolveClassDesc = null;    // Handle readResolve...
    private int currentOffset;
    private FullValueDescription currentFVD = null;
    private int currentEnclose = ENCLOSE_NONE;
    private Vector callbacks = null;
    private boolean inUse = false;
    private Interop interop = Interop.NO_IBM_ORB ;
    
    // state for collocated case
    private boolean isCollocated;
    private IdentityHashMap deepCopyMap;
    private HashMap markers;
    private int currPointer = 0;
    private ByteArrayInputStream bis = null;
    private byte[] customByteArray;
    private boolean areFieldsDeepCopied = false;
    private Object srcObject = null;
    private ObjectStreamClass srcClzDesc = null;
    
    private boolean isWriteFieldsInvoked;
    private boolean isJ9VM = JVMVersionCheck.isIBMJ9VM ;
    
    private java.util.HashMap crossReferenceMap;
    private boolean usingORB;

    /**
     * Forces the use of full value descriptions.
     * Useful for testing purposes.
     */
    public static void setTestFVDFlag(boolean use) {
        useFVDOnly = use;
    }

    // Converts values read by simpleReadObjectLoop; on Java 5 and later,
    // Enum values are replaced by the constant of the same name.
    private static final ValueConverter valueConverter;

    static { 
        valueConverter = Version.sdkVersionLowerThan(1, 5, 0) ?
            PreJava5ValueConverter.instance :
            Java5ValueConverter.instance;
    }

    // When set, the ORB stream is treated as a portable stream:
    // the IBM specific fast paths and the partner version are not used.
    public static boolean usePortableInterface = false;
    private static boolean useFVDOnly = false;
    
    
    //
    // Per-thread stack of LUDCL frame marks, keeping mark and unmark in sync.
    //
    private static ThreadLocal<Stack<Long>> threadLocalMarkReturnValues =
        new ThreadLocal<Stack<Long>>(){
            protected Stack<Long> initialValue(){
                return new Stack<Long>();
            }
        };
    
    //////////////////////////////////////////////////////
    // NESTED CLASSES
    //////////////////////////////////////////////////////

    
    /**
     * Conversion strategy applied to values read by
     * simpleReadObjectLoop.
     */
    private static abstract class ValueConverter {
        /**
         * Process a deserialized object.
         */
        abstract Object process(Object input);
    }
        
    private static final class PreJava5ValueConverter 
    extends ValueConverter {
        static final ValueConverter instance =
            new PreJava5ValueConverter();
        private PreJava5ValueConverter() {
        }
        
        Object process(Object input) {
            return input;
        }
    }
    
    private static final class Java5ValueConverter 
    extends ValueConverter {
        static final ValueConverter instance =
            new Java5ValueConverter();
        private Java5ValueConverter() {
        }
        
        Object process(Object  input) {
            Object result = input;
            if (input instanceof java.lang.Enum) {
                // Replace the Enum by the constant of the same name.
                String name = ((Enum)input).name();
                result = Enum.valueOf((Class) input.getClass(), name);
            }
            return result;
        }
    }
    
    private class PendingReadStack {

        private static final int INIT_SIZE = 8;
        private PendingRead[] pendingReads = new PendingRead[INIT_SIZE];
        private int size = 0;
        private int maxDepth = 0;

        protected void reset() {
            if(ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L, this, "reset:2664", "max recursion was " + maxDepth);
            
            for(int i = 0; i < maxDepth; i++) {
                pendingReads[i].reset();
            }
            if(maxDepth > INIT_SIZE) {
                PendingRead[] tmp = pendingReads;
                pendingReads = new PendingRead[INIT_SIZE];
                System.arraycopy(tmp, 0, pendingReads, 0, INIT_SIZE);
            }
            size = 0;
            maxDepth = 0;
            
        }

        protected boolean isEmpty() {
            return size == 0;
        }

        protected void addRecursionBreak() {
            PendingRead read = createPendingRead();
            read.reset();
            read.type = PendingRead.RECURSION_BREAK;
        }
    
        protected void addSubclass(Object obj,
                ObjectStreamClass classDesc,
                FullValueDescription fvd) {
            PendingRead read = createPendingRead();
            read.type = PendingRead.SUBCLASS;
            read.obj = obj;
            read.classDesc = classDesc;
            read.fvd = fvd;
        }

        protected void addBeginFields(Object obj,
                                         ObjectStreamClass classDesc,
                                         FullValueDescription fvd) {
            PendingRead read = createPendingRead();
            read.type = PendingRead.BEGIN_FIELDS;
            read.obj = obj;
            read.classDesc = classDesc;
            read.fvd = fvd;
        }

        protected void addResumeFields(Object obj,
                                       ObjectStreamClass classDesc, int index, boolean isChunked, int offset) {
            PendingRead read = createPendingRead();
            read.type = PendingRead.RESUME_FIELDS;
            read.obj = obj;
            read.classDesc = classDesc;
            read.index = index;
            read.fvd = null;
            read.isChunked = isChunked;
            read.offset = offset;
        }

        protected void addResumeFields(Object obj,
                                       ObjectStreamClass classDesc,
                                       int index, FullValueDescription fvd,
                                       int fvdIndex, boolean isChunked, int offset) {
            PendingRead read = createPendingRead();
            read.type = PendingRead.RESUME_FIELDS;
            read.obj = obj;
            read.classDesc = classDesc;
            read.index = index;
            read.fvd = fvd;
            read.fvdIndex = (short)fvdIndex;
            read.isChunked = isChunked;
            read.offset = offset;
        }


        protected void addResumeArray(Object obj,
                                      ObjectStreamClass classDesc,
                                      int index, boolean isChunked, int offset) {
            PendingRead read = createPendingRead();
            read.type = PendingRead.RESUME_ARRAY;
            read.obj = obj;
            read.classDesc = classDesc;
            read.index = index;
            read.fvd = null;
            read.isChunked = isChunked;
            read.offset = offset;
        }

        private PendingRead createPendingRead() {

            if (size == pendingReads.length) {
	        int len = pendingReads.length;
                int newLength = Math.min(len * 2, len + 50);
                PendingRead[] tmp = pendingReads;
                pendingReads = new PendingRead[newLength];
                System.arraycopy(tmp, 0, pendingReads, 0, len);
                if(ORBRas.isTrcLogging) 
                    ORBRas.orbTrcLogger.trace(4112L, this, "createPendingRead:2763", 
                    		"grew from " + len + " to " + newLength);
            }

            PendingRead pendingRead = pendingReads[size];
            if (pendingRead == null) {
                pendingRead = new PendingRead();
                pendingReads[size] = pendingRead;
            }

            size++;
            if(size > maxDepth) {
                maxDepth = size;
            }
            return pendingRead;
        }

        protected PendingRead getNextPendingRead() {
            if (size == 0)
                return null;
            return pendingReads[--size];
        }
    }


    private class PendingRead {
        protected final static byte RECURSION_BREAK = 0;
        protected final static byte SUBCLASS = 1;
        protected final static byte BEGIN_FIELDS = 2;
        protected final static byte RESUME_FIELDS = 3;
        protected final static byte RESUME_ARRAY = 4;

        protected byte type;
        protected Object obj;
        protected ObjectStreamClass classDesc;
        protected int index;
        protected FullValueDescription fvd;
        protected short fvdIndex;
        protected boolean isChunked;
        protected int offset;

        protected boolean isRecursionBreak() {
            return type == RECURSION_BREAK;
        }
        
        protected boolean isSubclass() {
            return type == SUBCLASS;
        }

        protected boolean isBeginFields() {
            return type == BEGIN_FIELDS;
        }

        protected boolean isResumeFields() {
            return type == RESUME_FIELDS;
        }
    
        protected boolean isResumeArray() {
            return type == RESUME_ARRAY;
        }
        
        protected void reset() {
            obj = null;
            classDesc = null;
            fvd = null;
        }
    }


    /**
     * Caches the latest user defined class loader for the class of the
     * current object, unless the class is loaded by the bootstrap loader
     * or is one of the known marshaller classes.
     * @return the current object
     */
    protected Object reComputeAndCacheLUDCL() {
        Object value = this.currentObject;
        java.lang.Class theClass = value.getClass();
        boolean lDefined =  ( theClass.getClassLoader() != null) ;
        
        if ( (isJ9VM) && lDefined &&  ( ! marshallerClassList.contains(theClass) )  ) {
            java.lang.ClassLoader lud = CDRReader.latestUserDefinedLoader();
            if (lud != null) {
                CDRReader.pushLUDCL( lud, true );
            } else {
                CDRReader.incrementRecursiveCallCounter();
            }
        }
        return value;
    }    
    protected void popCachedLUDCL(Object value) {
        java.lang.Class theClass = value.getClass();
        boolean lDefined =  ( theClass.getClassLoader() != null) ;
        
        if ((isJ9VM) && lDefined &&  ( ! marshallerClassList.contains(theClass)) ) {
           CDRReader.popLUDCL();
        } 
    }
    
    private static void setAccessible(final AccessibleObject ao) {
        if (ao == null || ao.isAccessible()) {
            return;
        }
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                ao.setAccessible(true);
                return null;
            }
        });
    }
        
    private void setDefaultValues(Object obj, Field field) 
        throws IllegalAccessException {
    
        Class type = field.getType();

        if (type.isPrimitive()) {
            if (type == Integer.TYPE) {
                field.set(obj, Integer.valueOf(0));
            } else if (type == Long.TYPE) {
                field.set(obj, Long.valueOf(0L));
            } else if (type == Float.TYPE) {
                field.set(obj, Float.valueOf(0f));
            } else if (type == Double.TYPE) {
                field.set(obj, Double.valueOf(0));
            } else if (type == Character.TYPE) {
                field.set(obj, Character.valueOf('\u0000'));
            } else if (type == Byte.TYPE) {
                field.set(obj, Byte.valueOf((byte) 0));
            } else if (type == Short.TYPE) {
                field.set(obj, Short.valueOf((short) 0));
            } else if (type == Boolean.TYPE) {
                field.set(obj, Boolean.valueOf(false));
            }
        } else {
            // Default Field Value is null
            field.set(obj, null);
        } 
    }

    
    /**
     * Cross reference map used by collocated ORB in reading a
     * stream when a call graph involved an INOUT parameter 
     * 
     * @param crossReferenceMap
     */
    public final void setCrossReferenceMap(HashMap crossReferenceMap) {
        this.crossReferenceMap = crossReferenceMap;
    }
    
    private Object readValueFromCrossReferenceMap( Object value ){
        Trc.begin(CLASS, "readValueFromCrossReferenceMap:2876");
        Object result = null;
        if (this.isCollocated){
            Trc.info(CLASS, "readValueFromCrossReferenceMap:2878");
            if ( value instanceof CDRReader.COLLOCATED_REF_VALUE ) {
            	int crossRefPtr = -1;
               
                crossRefPtr = ( ( CDRReader.COLLOCATED_REF_VALUE ) value ).getCrossRefPointer();                                
                result = this.crossReferenceMap.get(  crossRefPtr  );
                
                if (Trc.enabled()) Trc.info("crossRefPtr = " + crossRefPtr, CLASS, "readValueFromCrossReferenceMap:2888");
                                              
                if (this.markers.containsValue(result)) {                	
                    java.lang.ClassLoader auxClassLoader = this.cdrReader.getClassLoader();
                    ORB localORB = this.cdrReader.getOrb();
                    java.lang.Class clz = result != null? result.getClass() : null;
                   
                    result = FastPathForCollocated.deepCopy(
                            result, //src
                            auxClassLoader, 
                            localORB,
                            this.deepCopyMap,
                            clz,
                            false);
                }
                 
                Trc.complete(CLASS, "readValueFromCrossReferenceMap:2901");
                return result; 
             } else {
               Trc.complete(CLASS, "readValueFromCrossReferenceMap:2908");
               return value;
             }
        } else {
            Trc.complete(CLASS, "readValueFromCrossReferenceMap:2905");
            return value;
        } 
    } 
    
    public final void setFieldsAreDeepCopied(boolean areFieldsDeepCopied) {
        this.areFieldsDeepCopied = areFieldsDeepCopied;
    }
    
    public final void setUsingORB(boolean usingORB) {        
        this.usingORB = usingORB;       
    }    
    
    /**
     * Native helpers that mark and unmark a stack frame for the
     * latest user defined class loader stack walk.
     **/
    private static class LUDCLStackWalkOptimizer {

        /**
         * Marks the current stack frame.
         * @return value to be passed to LUDCLUnmarkFrame.
         */
        public static native long LUDCLMarkFrame();
                                    
        /**
         * Unmarks the stack frame marked with LUDCLMarkFrame().
         * @param markValue the value returned by LUDCLMarkFrame()
         * @throws IllegalStateException if the frame could not be unmarked
         */  
        public static void LUDCLUnmarkFrame(long markValue) throws java.lang.IllegalStateException {
            if (! LUDCLUnmarkFrameImpl(markValue)) {
                throw new IllegalStateException();
            }
        }
        
        /**
         * @param markValue
         * @return false only if an error occurred.
         */
        private static native boolean LUDCLUnmarkFrameImpl(long markValue) ;
    }    
    
}
