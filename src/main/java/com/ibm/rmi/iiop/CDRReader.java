package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.DataValueListEntry;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakDataValueListEntry;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassInfo;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.JVMVersionCheck;
import com.ibm.rmi.util.LoaderRetriever;
import com.ibm.rmi.util.LoaderRetrieverFactory;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.PortableServer.Servant;
import org.omg.stub.java.rmi._Remote_Stub;

/**
 * Holds the decoding state for one stream; each higher-level read here is composed from read_long,
 * read_octet and the abstract buffer primitives, so a subclass only needs to supply buffer access
 * and fragment or growth handling.
 */
public abstract class CDRReader extends com.ibm.CORBA.iiop.CDRInputStream
	implements DataInputStream, ValueInputStream, PartnerVersion
{
	/**
	 * Used as the source name passed to every trace and ffdc call in this class.
	 */
	private static final String CLASS = CDRReader.class.getName();


 	/**
 	 * Several paths cast this to the local ORB type (getTcsW, getCodeBaseRef, getIOR, newObjRef),
 	 * so those reads need that implementation to be set here.
 	 */
 	protected org.omg.CORBA.ORB orb;
	
	// Codesets set via setCodeSets override those received in the service context.
	// -1 means not yet initialized; they are resolved on the first read.
	protected int tcsChar = -1;
	/**
	 * Set to -1 again only by setCodeSets; otherwise getTcsC and getTcsW fill both fields once and
	 * keep them for the life of the reader.
	 */
	protected int tcsWChar = -1;
	// The converters are initialized on the first read of a string
	protected TcsToCharConverter tcsCConverter = null;
	/**
	 * Both converters are rebuilt from tcsChar and tcsWChar by getTcsCConverter and
	 * getTcsWConverter whenever the field is null.
	 */
	protected TcsToCharConverter tcsWConverter = null;

	/**
	 * Shared zero-length result for empty strings and the starting array in readOctets; since
	 * every caller gets the same instance it must never be written to.
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[] { };

	// This is set to true by every sub-class implementation that supports littleEndian
	// streams.
    public boolean littleEndian;

	/**
	 * Name of the static method looked up on a generated Helper class by readBoxedIDLEntity,
	 * called with one InputStream argument.
	 */
	private static final String kReadMethod = "read";

    // Must be int (not long) to avoid overflow in integer arithmetic in some methods.
	// 2147483392 = (Integer.MAX_VALUE - 255)
	protected static final int maxBlockLength = 2147483392; // Integer
	/**
	 * Absolute buffer index at which the current chunk ends; maxBlockLength means the reader is
	 * not inside a chunk. alignAndCheck, check_start_block and end_block compare it with
	 * getBufferIndex, and availableData rebases it when a new fragment arrives.
	 */
	protected long blockLength = maxBlockLength;

	/**
	 * Returned by fast_read_value when only the header of a value could be read and its state must
	 * be read by the value handler; callers test for it by identity.
	 */
	public static final Serializable PENDING_READ = new PendingReadMarker();

    /**
     * Maps the stream offset of a value's tag to the decoded object so readIndirection can return
     * the same instance for a -1 tag; set to null by close, so no value reads may follow.
     */
    private Map valueCache = new HashMap();

    // Holds classes that we can't or don't need to search for.
    private static Set missStubCache = Collections.synchronizedSet(new HashSet());

	// Holds all the previously read TypeCodes
	Store typeStore;

	// Holds repository ID indirections from a CDRInputStream
	private Store repositoryIdStore;
	// Holds codebase indirections from CDRInputStream
	private Store codebaseStore;

	/**
	 * Distinct from isCollocated below, which is the flag the read paths actually consult.
	 */
	private boolean collocated = false ;
	
	// Cache of deep copies of references read from the stream
	// after java serialization of value types, used to retain
	// the identity of the references.
	private IdentityHashMap deepCopyMap;
    /**
     * Maps a value's tag offset to an original object; when collocated, addToValueCache links that
     * original to the newly read copy in deepCopyMap. Replaced by setSerializedFieldsInfo and
     * emptied by close.
     */
    private HashMap serializedFieldsInfo;
	/**
	 * IOR of the sender's codebase, set directly by setCodeBaseRef or decoded on demand from
	 * codeBaseServerIORBytes by getCodeBaseRef.
	 */
	private IOR codeBaseServerIOR = null;
	/**
	 * Kept here only when setCodeBaseRefBytes finds no Connection; with a Connection the bytes are
	 * handed to it instead.
	 */
	private WsByteBuffer[] codeBaseServerIORBytes = null;
	/**
	 * Cached once getFVDCodeBase has found a sender codebase IOR; later calls return it without
	 * consulting the Connection.
	 */
	private FVDCodeBaseDelegate cbDelegate = null;
	/**
	 * Depth tag for the value being read: starts at 0, goes down by one for each value entered
	 * (subject to useOldNestingDepths) and back up in readEndTag, so inside the outermost chunked
	 * value it is -1 and an end tag equal to it closes that value.
	 */
	private int end_flag = 0;
	/**
	 * Stream offset of the tag of the value being read; it is the key addToValueCache uses, so
	 * nested reads that overwrite it must restore it before the value is cached.
	 */
	private int valueIndirection = 0;
	/**
	 * Offset of the length long of the last string read with indirection support;
	 * read_repositoryId and read_codebase_URL register the decoded string under it so later
	 * indirections to that offset resolve.
	 */
	private int stringIndirection = 0;
	/**
	 * Whether the value being read uses chunked encoding; start_block does nothing while it is
	 * false.
	 */
	private boolean isChunked = false;
	/**
	 * The enclosing value's isChunked, saved by the fast_read_value variants before they overwrite
	 * isChunked, so read_value can restore it after the value handler finishes.
	 */
	private boolean prevIsChunked = false;
	/**
	 * Set when start_value finds a null (0) tag; alignAndCheck then refuses every read until
	 * end_value clears it.
	 */
	private boolean customStreamEnd = false;
	/**
	 * end_flag depth of the innermost start_value, or 0 outside custom-marshaled data;
	 * alignAndCheck uses it to stop reads from running past the data the writer produced.
	 */
	private int customStreamLevel = 0;
	/**
	 * Saves the outer customStreamLevel for each start_value so end_value can restore it; created
	 * on the first start_value.
	 */
	private Stack customStreamStack = null;
	
	// -1 means uninitialized; 1 means one is true, 0 means zero is true.
	private int oldSUID = -1;
	/**
	 * Borrowed from ValueHandlerPool only while null; the method that borrowed it returns it in a
	 * finally block, so nested reads on the same stream reuse the outer handler.
	 */
	private ValueHandlerImpl valueHandler = null;

	// Used to report appropriate minor codes when wchars are received
	// on a GIOP version that does not allow them
	public static final byte CON_TYPE_UNSPECIFIED = 0;
	public static final byte CON_TYPE_CLIENT = 1;
	public static final byte CON_TYPE_SERVER = 2;
	/**
	 * Selects the MARSHAL minor code in raiseWCharMarshal.
	 */
	private byte connectionType = CON_TYPE_UNSPECIFIED;

	// Set to the GIOP version used in the encapsulation
	protected byte GIOPMajor = 1;
	/**
	 * A new reader assumes GIOP 1.2 until setGIOPVersion or setGIOPVersions says otherwise.
	 */
	protected byte GIOPMinor = 2;
	// True for GIOP 1.0 and 1.1 streams
	protected boolean preGIOP12_CDR = false;
	
	// Versioning information.
	protected short partnerMajor = -1;
	/**
	 * All three partner fields use -1 for "not yet resolved"; their getters fill them from the
	 * Connection, or with 0 when there is none.
	 */
	protected short partnerMinor = -1;
	protected short partnerExtended = -1;
	/**
	 * Zero means unresolved; while it stays 0 each call to getStreamFormatVersion asks the
	 * Connection again.
	 */
	protected byte streamFormatVersion = 0;
	// getNextBuffer() may be used when this is set (GIOP 1.2 and later only)
	protected boolean fragmentable = false;

	/**
	 * Fallback codebase from the value handler, cached by getFVDCodeBase when the sender supplied
	 * no codebase IOR.
	 */
	private CodeBase runTimeCodeBase = null;

	/**
	 * Repository ID of the value most recently parsed by a fast_read_value variant; passed to the
	 * value handler and exposed through getRepositoryIDString.
	 */
	private String repositoryIDString = null ;
	/**
	 * Class resolved for the value most recently parsed; left null when resolution failed, in
	 * which case the value handler is given null.
	 */
	private Class valueClass = null ;
	/**
	 * Loader used to resolve stub classes, value classes and proxy interfaces; null leaves the
	 * choice to the called utilities or to the thread context loader in loadProxyClass.
	 */
	private ClassLoader streamClassLoader = null ;
	/**
	 * Last ClassNotFoundException from class resolution, kept so a NO_IMPLEMENT from the value
	 * handler can carry it as its cause; cleared when an IDL value is read successfully.
	 */
	private ClassNotFoundException classNotFound = null ;
	

	/**
	 * Returned in place of a value when the stream is collocated and a tag of -16 is read; it
	 * carries only the long that follows the tag, which the caller must resolve itself.
	 */
	public static class COLLOCATED_REF_VALUE implements Serializable{  
		int crossRefPointer;
		public int getCrossRefPointer(){
			return this.crossRefPointer;
		}
	}

	/**
	 * Gates every LUDCL push and pop done by the value reads.
	 */
	private boolean isJ9VM = JVMVersionCheck.isIBMJ9VM;
	/**
	 * Enables the -16 collocated tag in the value and any reads and the deepCopyMap linking in
	 * addToValueCache.
	 */
	private boolean isCollocated;

    /**
     * Every store is per reader, because the positions used as keys are only meaningful within one
     * stream.
     */
    public CDRReader() {
        typeStore = new TreeStore();

		// We use a TreeStore for tracking repository IDs and codebases.
		repositoryIdStore = new TreeStore();
		codebaseStore = new TreeStore();
		
		//Initialize a map to be used for java serialized identity of references
		deepCopyMap = new IdentityHashMap();
        serializedFieldsInfo = new HashMap();

	}

    /**
     * Returns the raw field, so -1 means neither setCodeSets nor getTcsC has run yet; getTcsC
     * resolves the value instead.
     */
    public int getCharCodeSet() {
        return tcsChar;
    }

    public int getWCharCodeSet() {
        return tcsWChar;
    }

	/**
	 * Passing -1 for either value makes the next getTcsC or getTcsW resolve it again from the
	 * Connection.
	 */
	public void setCodeSets(int tcsC, int tcsW)
	{
		// Reset the values - we might just be reusing
		tcsChar = tcsC;
		tcsWChar = tcsW;
		// Reset the converters too; they are recreated from the
		// codeset values the next time they are queried.
		tcsCConverter = null;
		tcsWConverter = null;
	}

	/**
	 * Precedence is the value from setCodeSets, then the Connection's negotiated set, then ISO
	 * 8859-1 when there is no Connection; the result is cached, so a later Connection change is
	 * not seen. A Connection value of 0 is cached as 0 and mapped to ISO 8859-1 only by
	 * getTcsCConverter.
	 */
	public int getTcsC()
	{
		if (tcsChar != -1)
			return tcsChar;

		// The code sets have not been overriden, so get them from the service context conn
		Connection conn = getConnection();
		if (conn != null)
			tcsChar = conn.getCharCodeSet();
		else
			tcsChar = TcsToCharConverter.ISO_8859_1;
		return tcsChar;
	}
    /**
     * Resolution order: an explicit value, then the Connection's set, replaced by the ORB's wchar
     * default when it is 0; without a Connection UCS-2 is used. A remaining 0 becomes UCS-2 only
     * for partner versions that send no wchar code set; otherwise getTcsWConverter rejects it with
     * BAD_PARAM.
     */
    public int getTcsW()
    {
		if (tcsWChar != -1)
			return tcsWChar;

		// The code sets have not been overriden, so get them from the service context conn
		Connection conn = getConnection();
		if (conn != null) {
			tcsWChar = conn.getWCharCodeSet();
			// fall back to the ORB's default wchar code set
			if (tcsWChar == 0 && ((ORB)orb).getWCharDefault() != 0)
				tcsWChar = ((ORB)orb).getWCharDefault();

		}
		else
			tcsWChar = TcsToCharConverter.UCS_2;

		// Partners that send no wchar code set get the default
		if(tcsWChar == 0 &&
		   PartnerVersionUtil.noWCharCodeset(getPartnerMajor(), getPartnerMinor()))
			tcsWChar = TcsToCharConverter.UCS_2;

		return tcsWChar;
	}

    /**
     * Created once per code-set value; a char code set whose converter is not byte oriented fails
     * with INTERNAL on the first char or string read.
     */
    public TcsToCharConverter getTcsCConverter()
	{
		if (tcsCConverter == null)
		{
			int code = getTcsC();
			// An explicit zero is treated the same as no service context.
			if (code == 0) code = TcsToCharConverter.ISO_8859_1;
			tcsCConverter = TcsToCharConverter.getConverter(code);

			// Only byte-oriented code sets are accepted for char data.
			if (!tcsCConverter.isByteOriented())
			    throw new INTERNAL("non-byte-oriented char code set " + code + " specified", 1229125043, CompletionStatus.COMPLETED_NO);
		}
		return tcsCConverter;
	}
    /**
     * Unlike the char converter there is no default for 0: a stream whose wchar code set resolves
     * to 0 fails with BAD_PARAM on its first wchar or wstring read.
     */
    public TcsToCharConverter getTcsWConverter()
	{
		if (tcsWConverter == null)
		{
			int code = getTcsW();
			if (code == 0)
				throw new BAD_PARAM("wchar transmission code not set in service context - Tcs wchar", 1330446359, CompletionStatus.COMPLETED_NO);

			tcsWConverter = TcsToCharConverter.getConverter(code);
			// Wide characters should be being received using multi-byte code set
            if(tcsWConverter.isByteOriented())
				throw new INTERNAL("byte-oriented wchar code set " + code + " specified", 1229125045, CompletionStatus.COMPLETED_NO);
		}
		return tcsWConverter;
	}

    /**
     * Return the org.omg.CORBA.ORB orb value
     */
	public org.omg.CORBA.ORB getORB() { return orb; }

	/**
	 * Casts to the local ORB type, so it fails with ClassCastException when a different ORB
	 * implementation was set.
	 */
	public ORB getOrb() { return (ORB) orb; }
	
	/**
     * Return the org.omg.CORBA.ORB orb value
     */
	public org.omg.CORBA.ORB orb() {
		return orb;
	}
	
	/**
	 * Any non-zero octet decodes as true, not only 1.
	 */
	public final boolean read_boolean() {
	    return read_octet() != 0 ? true : false;
    }

	public final String read_string() {
		return readStringOrIndirection(false);
	}

	/**
	 * With indirect set, a null return means the -1 indirection marker was read and the caller
	 * must read the following offset long itself; a length of 0 gives the empty string without
	 * consulting the code set.
	 */
	protected final String readStringOrIndirection(boolean indirect) 
	{
		byte[] dst = readBytesForString(indirect);

		if (null == dst)
			return null;

		int length = dst.length;
		if (length == 0)
			return "";

		TcsToCharConverter converter = getTcsCConverter();
		char[] ca = converter.convertFromByte(dst);
        return new String(ca);        

	}

	/**
	 * The length comes first as a long; readOctets rejects a negative length with MARSHAL.
	 */
	public Principal read_Principal() {
		int _length = read_long();
		byte[] _id = readOctets(_length);

		Principal principal = new PrincipalImpl();
		principal.name(_id);
		return principal;
	}

	/**
	 * mark and reset leave the stream where it was, so the exception's own reader sees the
	 * repository ID again.
	 */
	public String peekUserExceptionId() {
		int index = mark();
		String ret = read_string();
		reset(index);
		return ret;
	}

	/**
	 * Must be the first read of an encapsulation, before any multi-byte value, because it sets the
	 * byte order those reads use.
	 */
	public final void consumeEndian() {
		littleEndian = read_boolean();
		setEndian(littleEndian);
	}

	/**
	 * Setting the partner fields here means the partner getters no longer consult the Connection.
	 */
	public void setGIOPVersions(byte GIOPMajor, byte GIOPMinor,
								short pMajor, short pMinor, short pExtended) {
		partnerMajor = pMajor;
		partnerMinor = pMinor;
		partnerExtended = pExtended;
		setGIOPVersion(GIOPMajor, GIOPMinor);  // not fragmentable
	}

	public void setGIOPVersion(byte major, byte minor) {
		setGIOPVersion(major, minor, false);
	}
	
	/**
	 * fragmentable is honored only for GIOP 1.2 and later; for example (1, 1, true) sets
	 * preGIOP12_CDR and leaves fragmentable false, so availableData will call grow rather than
	 * getNextBuffer.
	 */
	public void setGIOPVersion(byte major, byte minor, boolean fragmentable) {
		this.GIOPMajor = major;
		this.GIOPMinor = minor;
		this.fragmentable = false;// Only applies to GIOP 1.2 messages
		if (major == 1 && minor <= 1) {
			preGIOP12_CDR = true;
		}
		else
		{
			preGIOP12_CDR = false;
			this.fragmentable = fragmentable; // Only applies to GIOP 1.2 messages
		}
	}

	public void setConnectionType(byte type) { this.connectionType = type;}
	
	// Raises the MARSHAL exception for wchar data that is not allowed on this stream,
	// with a minor code depending on the connection type
	protected void raiseWCharMarshal(String reason) {
		// For an unknown connection type the switch only traces and returns, so the caller goes on
		// to read the wchar data.
		switch(connectionType) {
			case CON_TYPE_UNSPECIFIED:
				throw new MARSHAL(reason, 1229125870, CompletionStatus.COMPLETED_NO);
			case CON_TYPE_CLIENT: 
				throw new MARSHAL(reason, 1330446342, CompletionStatus.COMPLETED_NO);
			case CON_TYPE_SERVER:
				throw new MARSHAL(reason, 1330446341, CompletionStatus.COMPLETED_NO);
			default:
				ORBRas.orbTrcLogger.trace(4104L, this, "raiseWCharMarshal:648", "Invalid connectionType encountered: " + Integer.toString(connectionType));

		}
	}

	public byte getGIOPMajor() { return GIOPMajor; }
	public byte getGIOPMinor() { return GIOPMinor; }

	/**
	 * Each partner getter caches its result; with no Connection the value becomes 0 and stays 0.
	 */
	public short getPartnerMajor() {
		// Resolved from the connection on first use
		if (partnerMajor == -1) {
			Connection conn = getConnection();
			if (conn != null)
				partnerMajor = conn.getPartnerMajor();
			else
				partnerMajor = 0;
		}
		return partnerMajor;
	}
	public short getPartnerMinor() {
		// Resolved from the connection on first use
		if (partnerMinor == -1) {
			Connection conn = getConnection();
			if (conn != null)
				partnerMinor = conn.getPartnerMinor();
			else
				partnerMinor = 0;
		}
		return partnerMinor;
	}
	public short getPartnerExtended() {
		// Resolved from the connection on first use
		if (partnerExtended == -1) {
			Connection conn = getConnection();
			if (conn != null)
				partnerExtended = conn.getPartnerExtended();
			else
				partnerExtended = 0;
		}
		return partnerExtended;
	}

    /**
     * Return the serialization stream format version value
     */
	public byte getStreamFormatVersion() {
		// A Connection without a negotiated format may give 0 again, in which case the next call
		// retries.
		if (streamFormatVersion == 0) {
			Connection conn = getConnection();
			if (conn != null) {
				streamFormatVersion = conn.getStreamFormatVersion();
			}
		}
		return streamFormatVersion;
	}

    /**
     * Set here or by getCodeBaseRef after decoding cached bytes; getFVDCodeBase overwrites it with
     * whatever it finds.
     */
    public void setCodeBaseRef(IOR codeBaseServerIOR) {
		this.codeBaseServerIOR = codeBaseServerIOR;
	}

	/**
	 * When a Connection exists it keeps the bytes and this reader's cache stays as it was.
	 */
	public void setCodeBaseRefBytes(WsByteBuffer[] codeBaseServerIORBytes) {
		Connection conn = getConnection();
		if (conn != null)
			conn.setCodeBaseRefBytes(codeBaseServerIORBytes, false);
		else // Without a Connection the bytes are cached here
			this.codeBaseServerIORBytes = codeBaseServerIORBytes; 
	}
    /**
     * Decodes the cached bytes only once: they form an encapsulation, so the endian octet is
     * consumed before the IOR is read, and the result is stored through setCodeBaseRef so later
     * calls skip the decoding.
     */
    private IOR getCodeBaseRef() {
		if ((this.codeBaseServerIOR == null)&&(this.codeBaseServerIORBytes != null)) {
			byte[] data = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes); 
			CDRInputStream _cis= new CDRInputStream(this.orb, data, data.length); 
			_cis.consumeEndian();  
			com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((ORB)orb);
			ior.read( _cis);
			Trc.info(ior.stringify(), CLASS, "getCodeBaseRef:771");
			setCodeBaseRef(ior);
		}
		 
		return this.codeBaseServerIOR;
	}
	
	/**
	 * Used for stub and value class loading on this stream; has no effect on values already
	 * decoded.
	 */
	public void setClassLoader(ClassLoader cl) {
		this.streamClassLoader = cl;
	}

	public ClassLoader getClassLoader() {
		return this.streamClassLoader;
	}

	/**
	 * Returns a fresh, empty IOR that read_Object fills from the stream.
	 */
	private com.ibm.rmi.IOR getIOR() {
		return new com.ibm.rmi.IOR((com.ibm.rmi.ORB)orb);
	}
    
	/**
	 * Records a TypeCode under the stream position where it started, so a later TypeCode
	 * indirection to that position can return it.
	 */
	public void addTypeAtPosition(TypeCodeImpl type, int position) {
		typeStore.add(position, type);
	}

	/**
	 * A missing position is logged through ffdc and yields null rather than an exception, so
	 * callers must check for null.
	 */
	public TypeCodeImpl getTypeAtPosition(int position) {
		try
		{
			return(TypeCodeImpl) typeStore.get(position);
		}
		catch (Store.NoSuchElementException e)
		{
			Trc.ffdc(e, CLASS, "getTypeAtPosition:818");
			return null;
		}
	}

	/**
	 * Package access lets other TypeCode reading code share the same position store.
	 */
	Store getTypeStore() {
		return typeStore;
	}

	/**
	 * Fragmentable subclasses override this to move to the next fragment; availableData calls it
	 * only when fragmentable is set, so in this base class that path always raises MARSHAL.
	 */
	public void getNextBuffer() {
		throw new MARSHAL("InputStream fragmentation error", 1229125819, CompletionStatus.COMPLETED_NO );
	}

	/**
	 * An interface to demarcate memory alignment and buffer size checking
	 * <p>
	 * @param align the alignment boundary
	 * @param unitsize an int giving the size to check
	 * <p>
	 * @return the number of align-sized units available, up to unitsize bytes
	 */
	public int alignAndCheck(int align, int unitsize) {
		// Equivalent to the three-argument form with no custom aligner.
		return alignAndCheck(null, align, unitsize);
	}
	/**
	 * An interface to demarcate memory alignment and buffer size checking
	 * <p>
	 * @param aligner implements the alignment logic of the content being read
	 * @param align the alignment boundary
	 * @param unitsize an int giving the size to check
	 * <p>
	 * @return the number of align-sized units available, up to unitsize bytes
	 */
	public int alignAndCheck(Aligner aligner, int align, int unitsize) {
		// After start_value has seen a null nested value, nothing may be read until end_value
		// clears the flag.
		if(customStreamEnd) {
			throw new MARSHAL("No more custom marshaled data", 1330446344, CompletionStatus.COMPLETED_MAYBE );
		}
		// The unit size passed on to availableData is the alignment, so a 4-aligned long read
		// checks for whole 4-byte units.
		int length = align;
		// Captured before the end-of-chunk check resets blockLength, so the custom-data check
		// below still knows the read started inside a chunk that has just ended.
		boolean chunked = ( blockLength < maxBlockLength );
		// Check for end of chunk
		if (blockLength == getBufferIndex()) {
			blockLength = maxBlockLength;
			start_block(); // If not in a chunked stream, tidy up
        }

		// Do alignment
		if (align > 1)
			toAlign(aligner, align);

		// With a zero unit size the alignment is still applied but no data is checked or counted.
		if (unitsize == 0)
			return 0;
		// Inside custom-marshaled data a read may not run past what the writer wrote, so the
		// checks below raise MARSHAL with the same minor code availableData uses when data runs
		// out.
		if (customStreamLevel != 0) {
			if (blockLength < maxBlockLength)
			{
				// For example with blockLength 100, index 98 and a 4-byte unit, 98 + 4 = 102
				// exceeds 100, so the read is refused.
				if(getBufferIndex() + length > blockLength)
				{
					throw new MARSHAL("Not enough custom marshaled data in chunk", 1330446344, CompletionStatus.COMPLETED_MAYBE);
				}
			}
			else if(chunked && customStreamLevel <= end_flag) {
				// a nested value's tag may follow the chunk: only then is there more data
				int pos = mark();
				// A long of at least maxBlockLength is a value tag; a chunk length or an end tag
				// is smaller, so anything else here means the custom data has ended.
				boolean valueTag = read_long() >= maxBlockLength;
				reset(pos);
				if (!valueTag)
					throw new MARSHAL("Not enough custom marshaled data in enclosure: "+customStreamLevel+" & "+end_flag, 1330446344, CompletionStatus.COMPLETED_MAYBE);
			}
		}
		// Alignment is already done, so availableData sees the aligned index.
		return availableData(align, unitsize, length);
	}

	/**
	 * Returns how many units of length bytes can be read now, at most unitsize bytes. For example,
	 * with align 2, unitsize 10, length 2 and 6 bytes left, available becomes 6 and the result is
	 * 3.
	 */
	public int availableData(int align, int unitsize, int length) {
		int available = unitsize;

		int targetIndex = getBufferIndex();
		// Even one unit does not fit, so more data is obtained: the next fragment when
		// fragmentable, otherwise grow, which in this base class always fails.
		if( (targetIndex + length) > getSize() ) {
			try{
				if (fragmentable) {
					getNextBuffer();
					// Buffer indexes restart in the new fragment, so a chunk end is rebased: with
					// blockLength 120, old index 118 and new index 12, it becomes 120 - 118 + 12 =
					// 14.
					if( blockLength != maxBlockLength )
						blockLength = (blockLength - targetIndex) + getBufferIndex(); /* alter the blocklength.*/
				} else {
					grow(align, unitsize);

				}
			}
			catch(MARSHAL m){ // Re-throw the MARSHAL with a more meaningful message
  			throw new MARSHAL("No available data: " + m.getMessage(), 1330446344, CompletionStatus.COMPLETED_MAYBE);
			}
			
		}
		// The index is read again because getNextBuffer or grow may have moved it. Integer
		// division rounds down to whole units, so 7 available bytes of 2-byte units give 3.
		targetIndex = getBufferIndex();		

		// If there is less data than requested, read the available amount
		if ( (targetIndex + unitsize) > getSize() )
			available = getSize() - targetIndex;

		// Calculate how many chunks of (length) size there are to be read in.

		return ( (available- (available % length))/length);	
	}

	/**
	 * Subclasses that can pull more data from their source override this; here a read past the end
	 * always raises MARSHAL.
	 */
	protected void grow( int align, int unitsize) {
		throw new MARSHAL("Read beyond end of input stream", 1229125858, CompletionStatus.COMPLETED_NO );	
	}

	/**
	 * Java has no long double, so this read always fails and leaves the stream unread.
	 */
	public final double read_longdouble() {
		throw new NO_IMPLEMENT("long double not implemented (2) - no such type in java", 1229124491, CompletionStatus.COMPLETED_MAYBE);
	}
	
	/**
	 * Reads exactly one octet, which is why getTcsCConverter only accepts byte-oriented char code
	 * sets.
	 */
	public final char read_char() {
		alignAndCheck(1, 1);
		byte[] buf = new byte[1];

		buf[0] = fast_read_byte();

		return getTcsCConverter().convertFromByte(buf)[0];

	}
	/**
	 * The unsigned reads return the same bits in a signed type; for example 0xFFFF comes back as
	 * -1, and callers must widen it themselves.
	 */
	public final short read_ushort() {
		return read_short();
	}
	public final int read_ulong() {
		return read_long();
	}
	/**
	 * Builds a longlong from two longs in stream order; the mask stops the low word from being
	 * sign-extended. For example, big-endian words 0x00000001 and 0xFFFFFFFF give 0x100000000 |
	 * 0xFFFFFFFF = 0x1FFFFFFFF.
	 */
	public long read_longlong_from_long() {
		long high, low;
		if(littleEndian) {
			low = ((long) read_long() & 0xffffffffl);
			high = ((long) read_long() << 32);
		}
		else {
			high = ((long) read_long() << 32);
			low = ((long) read_long() & 0xffffffffl);
		}
		return (high | low);
	}

	public final long read_ulonglong() {
		return read_longlong();
	}

	/**
	 * Reinterprets the raw bits, so NaN payloads and negative zero come through unchanged.
	 */
	public float read_float() {
		return Float.intBitsToFloat(read_long());
	}
	public double read_double() {
		return Double.longBitsToDouble( read_longlong());
	}

    /**
     * Returns null for a -1 indirection marker and the empty string for length 0; otherwise the
     * decoding depends on the interop setting below.
     */
    protected final String readRepIdOrIndirection() {

		byte[] dst = readBytesForString(true);
		if (null == dst)
			return null;

		int length = dst.length;
		if (length == 0)
			return "";

		// Special logic for repids...
		String repid;
        // With the alternative encoding the negotiated char code set is used and the result is
        // passed through RepositoryId.escape.
        if (getInterop().useAlternativeRepIDEncoding.inUse()) {
			TcsToCharConverter converter = getTcsCConverter();
			repid = new String(converter.convertFromByte(dst));

			repid = RepositoryId.escape(repid);

        } else {
			// Otherwise repository IDs are read with code set 65537
			TcsToCharConverter latin1Converter = TcsToCharConverter.getConverter(TcsToCharConverter.ISO_8859_1);
            repid = new String(latin1Converter.convertFromByte(dst));
        }

        return repid;
    }
    
	/**
	 * The whole system exception, ID and body, is parsed by the shared utility from this stream.
	 */
	public SystemException readSystemException() {
		return Utility.readSystemException(this);
	}

	public TypeCode read_TypeCode() {
		return TypeCodeImpl.readTypeCode(this, null);
	}
	
	/**
	 * The TypeCode is read before the value, because it determines how many bytes the value
	 * occupies.
	 */
	public Any read_any() {
		Any any = orb.create_any() ;
		any.read_value(this, TypeCodeImpl.readTypeCode(this, null));
		return any;
	}
	
	/**
	 * Reads the first long itself so the collocated -16 marker can be caught before TypeCode
	 * parsing; otherwise that long is handed to readTypeCode as the already read kind. Only value,
	 * value box, object reference and abstract interface kinds are accepted.
	 */
	public Object fast_readAnyOpt() {

		Trc.begin(CLASS, "fast_readAnyOpt:1111");
		int typeTag = read_long();
		
		// On a collocated stream the marker is followed by one long, which is returned unresolved
		// in COLLOCATED_REF_VALUE.
		if (isCollocated && (typeTag == -16)){ // -16 is 0xFFFFFFF0, the value tag
			Trc.info(typeTag, CLASS, "fast_readAnyOpt:1116");
			COLLOCATED_REF_VALUE ref_val = new COLLOCATED_REF_VALUE();
			ref_val.crossRefPointer = read_long();
			return  ref_val;
		}

		// The tag already consumed is passed along so readTypeCode does not read it again.
		TypeCode type = TypeCodeImpl.readTypeCode(this, typeTag, null);
		TCKind kind = type.kind();
		int kindValue = kind.value();
		Object ret = null;
		if (kindValue == TCKind._tk_value)
		{
			ret = fast_read_value();
		}
		else if (kindValue == TCKind._tk_value_box)
		{
			ret = fast_read_value();
		}
		else if (kindValue == TCKind._tk_objref)
		{
			ret = read_Object();
		}
		else if (kindValue == TCKind._tk_abstract_interface)
		{
			ret = fast_read_abstract_interface();
		}
		else
		{
			throw new MARSHAL("Unexpected type in any", 1229125810, CompletionStatus.COMPLETED_NO);
		}
		return ret;
	}
	
	/**
	 * Same kinds as fast_readAnyOpt, but values go through the full read_value path with the value
	 * handler, and no collocated marker is recognised.
	 */
	public Object readAnyOpt() {
		TypeCode type = TypeCodeImpl.readTypeCode(this, null);
		TCKind kind = type.kind();
		int kindValue = kind.value();
		Object ret = null;
		if (kindValue == TCKind._tk_value)
		{
			ret = read_value();
		}
		else if (kindValue == TCKind._tk_value_box)
		{
			ret = read_value();
		}
		else if (kindValue == TCKind._tk_objref)
		{
			ret = read_Object();
		}
		else if (kindValue == TCKind._tk_abstract_interface)
		{
			ret = read_abstract_interface();
		}
		else
		{
			throw new MARSHAL("Unexpected type " + kindValue + " in any", 1229125804, CompletionStatus.COMPLETED_NO);
		}
		return ret;
	}

	public org.omg.CORBA.Object read_Object() {
		return read_Object(null);
	}
	/**
	 * Reads the IOR, then builds the reference by one of two routes: directly through newObjRef
	 * when no interface is given or the class is itself a stub class, otherwise through the
	 * per-interface stub cache followed by a narrow to the requested interface.
	 */
	public org.omg.CORBA.Object read_Object(Class interfaceClass) 
	{
		com.ibm.rmi.IOR ior = getIOR();
		ior.read( this);	 
		// A class that already extends ObjectImpl can be instantiated as the stub itself, so no
		// interface lookup is needed.
		if(interfaceClass==null || ObjectImpl.class.isAssignableFrom(interfaceClass)) {
			return newObjRef(ior, interfaceClass, null); // no separate interface class is passed here
		} else {
			// A DynamicStub class is replaced by the first interface it implements, so the cache
			// is keyed by the remote interface.
			if(DynamicStub.class.isAssignableFrom(interfaceClass))
				interfaceClass = interfaceClass.getInterfaces()[0];

			org.omg.CORBA.Object rv = InterfaceClassToStubClassInfoCache.createNewObjRef(interfaceClass, ior, ior.getCodebase(), ior.getTypeId(), this);
			
			// The narrow makes sure the returned object implements interfaceClass even if the
			// cached stub class came from elsewhere.
			return (org.omg.CORBA.Object)PortableRemoteObject.narrow(rv, interfaceClass);
		}
	}

	/**
	 * Used by readers that step past the end of a chunk themselves; when the target index is
	 * exactly the chunk end, the next chunk header is read.
	 */
	protected void check_start_block(int targetIndex) {
		// If the block length specifies the end of a chunk,
		// get the next chunk and adjust blocklength.
		if (blockLength == targetIndex) {
			blockLength = maxBlockLength;
			start_block(); // If not in a chunked stream, tidy up
		}
	}

	/**
	 * Only acts in chunked encoding: reads one long, and a value strictly between 0 and
	 * maxBlockLength is a chunk length turned into an absolute end index. For example, a length 16
	 * read at index 40 leaves the index at 44 and blockLength 60.
	 */
	private void start_block() {
		
		// Outside chunked encoding there are no chunk headers, so nothing is consumed.
		if (!isChunked) 
			return;

		// Cleared first so the chunk end being replaced no longer constrains the read of the next
		// length.
		blockLength = maxBlockLength;	

		blockLength = read_long();

		if ((blockLength > 0) && (blockLength < maxBlockLength)) {
			if (ORBRas.isTrcLogging) 
				ORBRas.orbTrcLogger.trace(4112L, this, "start_block:1227", "start block index_hex " + Integer.toHexString(get_offset()) +
																		  " blocklength_hex " + Long.toHexString(blockLength));			

			// Correct the chunk size by adding the current offset.
			blockLength += getBufferIndex();
		}
		else {
			// Not a chunk length: the 4 bytes read above belong to the
			// following data, so step back over them.
			blockLength = maxBlockLength;
			// The long was a value tag, an end tag or 0, all of which belong to what follows, so
			// the position is stepped back by 4 and the reader is left outside any chunk.
			skip(-4);
		}
		
	}

	
	/**
	 * A chunk must be consumed exactly; ending anywhere else raises MARSHAL with the expected end
	 * and the actual offset.
	 */
	private void end_block() {
		if (blockLength != maxBlockLength) {
			if (blockLength == getBufferIndex())
				blockLength = maxBlockLength;
			else
				throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + getBufferIndex(), 
								  1229125854, 
								  CompletionStatus.COMPLETED_NO);
		}

	}
	
	/**
	 * Used to skip to the end of a valuetype that is being read irrespective of any
	 * custom marshaling that may have been done within that valuetype.  The stream is
	 * currently positioned somewhere between (or on) the end of the last chunk used to
	 * store the state of the value, and the end of a nested partially read valuetype.
	 */
	private void skipToEndOfValue() 
	{
		// skip to the end of the current chunk if we are in a chunk
		if (blockLength != maxBlockLength) {
			// Any unread custom data left in the current chunk is skipped first, so the scan below
			// starts on a tag boundary.
			skipToEndOfChunk();
		}

		// loop scanning tags until an end tag for this or an enclosing value is reached
		while (true) {
			// mark lets the loop put an end tag back, so readEndTag can consume it afterwards.
			int pos = mark();
			int tag = read_long();
			// End tags are negative, and end_flag is the tag for this value; for example with
			// end_flag -2, a tag of -2 ends this value and -1 ends an enclosing one, while -3
			// belongs to a deeper nested value.
			if ((tag < 0) && (tag >= end_flag)) {
				// end tag reached - reset and return
				reset(pos);
				break;
			}

			if (tag < end_flag) {
				// end tag of a nested value - ignore it
			} else if (tag >= maxBlockLength) {
				// valuetag reached - must be the tag of a nested value;
				// skip over it by parsing through this tag & its friends.
				if (RepositoryId.isCodeBasePresent(tag)) {
					// The codebase URL precedes the repository IDs in a value header, so it must
					// be skipped first.
					read_codebase_URL(); 
				}
				// Only the type-information bits matter when skipping: 0 means no ID, 2 one ID, 6
				// a list; the IDs are still read so their indirections are registered.
				switch (RepositoryId.getTypeInfo(tag)) {
					case 0:   break;                       // no type information
					case 2:   read_repositoryId(); break;  // single repository ID
					case 6:   read_repositoryIds(); break; // list of repository IDs
					default: throw new MARSHAL("Undefined type information value in value_tag" +
											 " 0x" + Integer.toHexString(tag));
				}
				// the next long is the length of the first chunk of the value, unless
				// its state starts with a nested value or ends at once
				start_block();
				// If the nested value's state opens with a chunk, its contents are skipped;
				// otherwise the next tag is scanned on the next pass.
				if (blockLength != maxBlockLength)
					skipToEndOfChunk();
			} else {
				// length tag reached - just skip over the chunk
				reset(pos);
				// The length long is read again through start_block so blockLength becomes an
				// absolute end index before skipping.
				start_block();
				skipToEndOfChunk();
			}
		}
	}
	
	/**
	 * Skips the remaining bytes of the current chunk, pulling more data when the chunk runs past
	 * the current buffer; blockLength itself is left for end_block or start_block to reset.
	 */
	private void skipToEndOfChunk() {
		// Remaining bytes to the chunk end; for example blockLength 200 at index 150 leaves 50.
		int remainder = (int)(blockLength - getBufferIndex());
		// Already at or past the chunk end, so there is nothing to skip.
		if (remainder <= 0) return;
		// The whole remainder lies within the current buffer, so one skip suffices.
		if ((remainder) < (getSize() - getBufferIndex())) {
			skip(remainder);
		} else {
			int toSkip = 0;
			int skipped = 0;
			while (skipped < remainder) {
                toSkip = remainder - skipped;
				if ((getSize() - getBufferIndex()) > toSkip)
					skip(toSkip);
				else {
					// alignAndCheck fetches more data when needed and returns how many bytes are
					// available now, so each pass skips only what is present.
					toSkip = alignAndCheck(1, toSkip);
					skip(toSkip);
				}
				skipped += toSkip;
			}
		}
		// Leave the block to be reset by end_block or start_block
	}

	/**
	 * Returns null for a nil IOR, a local object's stub when the ORB finds one for this key, and
	 * otherwise a stub bound to the client delegate chosen for the IOR by the subcontract
	 * registry.
	 */
	public org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR ior, Class interfaceClass/*expected*/, Class interfaceClass_) {
		org.omg.CORBA.Object object = null;
		// A nil reference decodes as Java null, not as an object.
		if (ior.is_nil()) {
			return null;
		}
	
		Profile profile = ior.getProfile();
		ObjectKey key = profile.getObjectKeyObject();

		// Local lookup is only possible with this ORB implementation.
		if (orb instanceof ORB) {
			ORB theORB = (ORB)orb;
			object = (org.omg.CORBA.Object) 
				theORB.lookupLocalObject(interfaceClass, interfaceClass_, ior, key);
			if(object != null) {
				return loadLocalStub(object, interfaceClass, interfaceClass_, ior);
			}
		}
		   
		// The delegate chosen here is what the returned stub sends its requests through.
		SubcontractRegistry reg = 
			(SubcontractRegistry) ((com.ibm.rmi.ORB)orb).getSubcontractRegistry() ; 
		Delegate delegate = reg.getClientSubcontract(ior);
		return loadStub(ior, interfaceClass, delegate, interfaceClass_);
	}

	/**
	 * Handles an object found in this ORB. A client-side stub whose class matches or is compatible
	 * is returned as is; otherwise its servant is used to load a matching stub, and when none
	 * loads a Tie raises MARSHAL while any other servant is returned directly.
	 */
	protected org.omg.CORBA.Object loadLocalStub(
		org.omg.CORBA.Object object, 
		Class interfaceClass, Class interfaceClass_, IOR ior) {

		// InvokeHandler, DynamicImplementation and Servant are server-side objects; anything else
		// is treated as a stub whose delegate leads to the servant.
		if (!(object instanceof InvokeHandler) && 
			!(object instanceof DynamicImplementation) && 
			!(object instanceof Servant))
		{ 
			// An exact class match or one compatible under the stream's loader lets the existing
			// stub be reused without creating another.
			if (object.getClass () == interfaceClass || ClassInfo.isCompatible(object.getClass(), interfaceClass_, streamClassLoader)) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(4112L, this, "loadLocalStub:1400", "returning compatible stub:" + object.getClass().getName()+", CL:"+object.getClass().getClassLoader());
				
				return object;
			}
			// use the servant behind the local object's delegate
			object = (org.omg.CORBA.Object) 
				((com.ibm.CORBA.iiop.Delegate) ((ObjectImpl) object)
					._get_delegate ()).getCorbaServant();
		}

		// The IOR's codebase is passed so the stub class can be found from the sender's location.
		org.omg.CORBA.Object stub = 
			Utility.loadStub(object, interfaceClass, interfaceClass_, ior.getCodebase(), false);

		if (stub != null) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1426", "returning stub:" + stub.getClass().getName()+", CL:"+stub.getClass().getClassLoader());
			return stub;
		} 

		// An RMI Tie cannot be handed to an RMI caller in place of a stub, so failing to find a
		// stub is an error for it.
		if (object instanceof Tie) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1435", "failed to load stub, throwing MARSHAL");
			
			throw new MARSHAL("Read Object Exception (2)", 
				1229125828, 
				CompletionStatus.COMPLETED_NO);
		}

		// Other servants, such as IDL ones, are returned directly.
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1451", "failed to load stub, returning IDL servant:" + object.getClass());
		
		return object;
	}

	/**
	 * With an expected class, a stub of that class is created and any failure becomes MARSHAL;
	 * without one, the stub class is found from the IOR's type ID, and on failure a generic stub
	 * is returned instead.
	 */
	protected ObjectImpl loadStub(com.ibm.rmi.IOR ior, Class interfaceClass/*expected*/, Delegate delegate, Class interfaceClass_) {
		// ThreadDeath is rethrown unchanged; any other Throwable is logged by kind and turned into
		// MARSHAL.
		if (interfaceClass != null) {
			
			try {
				return newStub(interfaceClass, delegate);

			} catch (Throwable t) { 
				if (t instanceof ThreadDeath)
					throw (ThreadDeath)t;
				
				if (t instanceof ClassNotFoundException) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadStub:1456", t.toString());
				}
				else if (t instanceof Exception) {
					ORBRas.orbTrcLogger.exception(4104L, CLASS, "loadStub:1461", t);
				} else {
					ORBRas.orbTrcLogger.trace(4104L, CLASS, "loadStub:1465", t.toString(), t);
				}
				throw new MARSHAL("READ_OBJECT_EXCEPTION (1) for stub class " + interfaceClass, 
					1229125827, CompletionStatus.COMPLETED_NO);
			}
		}

		// The IOR's type ID, used as the key for the lookup below and for the missStubCache.
		String message = ior.getTypeId ();
				
		// missStubCache is a static set shared by every reader and never emptied, so a type ID
		// that once failed to load is not tried again for the life of the process; an empty type
		// ID is never looked up.
		if (!missStubCache.contains (message) && message.length () > 0) {
			try {
				// The caller's expected interface class and the stream's loader guide the search
				// for the stub class.
				Class cls = Utility.loadStubClass (message, ior.getCodebase(), interfaceClass_, streamClassLoader);
				return newStub (cls, delegate);

			} catch (Throwable t) {
				if (t instanceof ThreadDeath)
					throw (ThreadDeath)t;
				
				if (t instanceof ClassNotFoundException) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadStub:1508", t.toString ());
				}
				else if (t instanceof Exception) {
					ORBRas.orbTrcLogger.exception(4104L, CLASS, "loadStub:1512", t);
				} else {
					ORBRas.orbTrcLogger.trace(4104L, CLASS, "loadStub:1516", t.toString(), t);
				}
				
				// avoid searching for this stub class again
				missStubCache.add(message);
			}				
		}

		// No stub class available; fall back to a generic stub
		ObjectImpl object;
		// Type IDs starting with "RMI:" get the generic RMI stub, all others the generic CORBA
		// object stub; both use the delegate chosen by the caller.
		if (message.startsWith("RMI:"))
			object = new _Remote_Stub ();
		else
			object = new _ObjectStub ();
		object._set_delegate (delegate);
		return object;
	}

	/**
	 * Signature of the fallback constructor that takes the delegate.
	 */
	private static Class[] delegateArgTypes = {Delegate.class};

	/**
	 * Remote stub classes must have a no-argument constructor; other classes fall back to a
	 * constructor taking the Delegate when the no-argument form fails for any reason except
	 * ThreadDeath.
	 */
	protected static  ObjectImpl newStub(Class cls, Delegate delegate) 
		throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		ObjectImpl object;
		// For Remote classes any instantiation failure propagates to loadStub, which turns it into
		// MARSHAL.
		if (Remote.class.isAssignableFrom(cls)) { 
			object = (ObjectImpl) cls.newInstance();
			object._set_delegate(delegate);
		} else {
			try {
				object = (ObjectImpl) cls.newInstance();
				object._set_delegate(delegate);
			} catch (Throwable t) {
				if (t instanceof ThreadDeath)
					throw (ThreadDeath)t;
				
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, CLASS, "newStub:1580", t.toString());
				// fall back to a constructor taking the delegate
				
				Object [] args = new Object[1] ;
				args[0] = delegate ;
				// Errors from this constructor propagate to the caller; only the no-argument
				// attempt is caught.
				object = 
					(ObjectImpl) cls.
					getConstructor(delegateArgTypes).newInstance(args);
			}
		}
		return object;
	}

	/**
	 * Equivalent to read_abstract_interface with no expected interface.
	 */
	public Object read_abstract_interface() {

		return read_abstract_interface(null);

	}

	/**
	 * An abstract interface starts with a boolean discriminator: true means an object reference
	 * follows, false a value type.
	 */
	public Object read_abstract_interface(Class expectedIface) {
		final String traceMethodName = "read_abstract_interface";
		Trc.begin(CLASS, traceMethodName + ":1596");
		// The trace calls record only the expected interface name; the read itself is the returned
		// call.
		if (read_boolean()) {
			Trc.complete(expectedIface != null ? expectedIface.getName() : null,
				CLASS, traceMethodName + ":1601");
			return read_Object(expectedIface);
		}
		else {
			Trc.complete(expectedIface != null ? expectedIface.getName() : null,
				CLASS, traceMethodName + ":1605");
			return read_value();
		}
	}

	// General
	public Serializable read_value() {         
		// Reads a value with no expected class: fast_read_value_ludcl parses the header and
		// returns null, an indirected or collocated value, or a fully read IDL value; only when it
		// returns a PendingReadMarker is the state read here through the value handler.
		Object value = null; 
		Serializable instance = null;   
		int targetIndex = 0 ;
		// The header is already consumed at this point, so any failure below leaves the stream
		// positioned inside the value.
		instance = fast_read_value_ludcl() ;
		value = instance ;
		
		if (instance != null) {
             // Compared by class rather than identity, because fast_read_value_ludcl returns a new
             // marker per call.
             if(instance.getClass() != PendingReadMarker.class)
                return instance;
             else	
               value = null;
		} else {
			return instance;
		}
				
		// Taken from prevIsChunked because fast_read_value_ludcl has already overwritten isChunked
		// with this value's own flag.
		boolean localChunked = prevIsChunked;
		// Records whether the header read pushed a LUDCL that must be popped once this value is
		// done.
		boolean popLudcl = ((PendingReadMarker) instance).popLudcl;

		try {
			// Captured before the value handler runs, because each nested value it reads
			// overwrites valueIndirection.
			targetIndex  = valueIndirection;
			boolean createdVh = false;
			// Only the outermost read borrows a handler; nested reads on the same stream reuse it,
			// and the borrower returns it in the finally block.
			if (valueHandler == null) {
				createdVh = true;
				valueHandler = ValueHandlerPool.getValueHandler();
			}
			try {
				// The handler is given the offset, resolved class and repository ID gathered while
				// the header was parsed.
				value = valueHandler.readValue(this, 
										targetIndex,
										valueClass, 
										repositoryIDString,
										null);
									
				
			} catch (CancelRequestException sysex) {
				// rethrow
				throw sysex;
			} catch (NO_IMPLEMENT iex ) {
				// A class lookup that failed earlier is attached as the cause, so the caller sees
				// why the handler could not read the value.
				Trc.ffdc(iex, CLASS, "read_value:1641");
				// Cleared once used, so a later value does not inherit this cause.
				if (classNotFound != null)
				{
					iex.initCause(classNotFound);
					classNotFound = null ;
				}
				throw iex ;
			} catch (Exception ex) {
				// Any other Exception becomes MARSHAL, with the original attached as cause.
				Trc.ffdc(ex, CLASS, "read_value:1648");
				MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : "
							                  + ex.getMessage(), 1229125782, CompletionStatus.COMPLETED_NO);
				mex.initCause(ex);
				throw mex;
			} catch (OutOfMemoryError oom) {
				Trc.ffdc(oom.toString(), CLASS, "read_value:1656");
				// Memory exhaustion is reported as NO_MEMORY, not MARSHAL, so callers can tell it
				// apart.
				NO_MEMORY nmem = new NO_MEMORY("Unable to read value from underlying bridge : " +
												oom.getMessage(), 
												1229126017, 
												CompletionStatus.COMPLETED_NO);
				nmem.initCause(oom);
				throw nmem;
			} catch (Error err) {
				Trc.ffdc(err.toString(), CLASS, "read_value:1664");
				MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : " +
											err.getMessage(), 
											1229125783, 
											CompletionStatus.COMPLETED_NO);
				mex.initCause(err);
				throw mex;
			} finally {
				if (createdVh)  {
					ValueHandlerPool.returnValueHandler(valueHandler);
					valueHandler = null;
				}
			}
			// Restore the indirection, since a nested read may have reset it
			valueIndirection = targetIndex;
			// Cached under this value's own offset, now restored, so later -1 indirections resolve
			// to this instance.
			addToValueCache(value);
			// The handler may leave custom-marshaled data unread, so this variant skips to the end
			// of the value before closing it.
			post_fast_read_value(localChunked); 
		} finally {
			// Runs even when reading failed, so a LUDCL pushed for this value never stays on the
			// thread's stack.
			if (popLudcl && isJ9VM) { 			   
				popLUDCL();
			}
		}
					
		return (Serializable)value;

	} 

	/**
	 * Same header handling as fast_read_value(Class) with one addition: for RMI value repository
	 * IDs under isJ9VM it may push a LUDCL and returns a PendingReadMarker that tells the caller
	 * to pop it.
	 */
	private Serializable fast_read_value_ludcl(Class expectedClass) {

		// The tag selects the case: 0 is null, -1 an indirection, -16 a collocated reference when
		// collocated, and anything else a value header.
		int tag = readValueTag();
		PendingReadMarker ludclMarker = new PendingReadMarker();

		// A tag of 0 encodes a null value and nothing follows it.
		if (tag == 0) {
			return null;
		}

		// get_offset is just past the tag here, which is where the indirection offset long starts.
		int targetIndex = get_offset();
		// The collocated marker carries only a pointer long, and no value state is read.
		if (isCollocated && (tag == -16)) // 0xFFFFFFF0
		{
			COLLOCATED_REF_VALUE ref_val = new COLLOCATED_REF_VALUE();
			ref_val.crossRefPointer = read_long();
			return ref_val;
		}
		else if (tag == -1) // 0xFFFFFFFF
		{
			// readIndirection adds the following long to this offset, so the relative offset is
			// measured from the position of that long.
			return readIndirection(targetIndex);
		}
		else
		{
			// Reduce indexes for portable indirection
			targetIndex -= 4;
			// Now the offset of the tag itself; for example a tag read at 96 leaves the offset at
			// 100, so 96 is the key under which the value is cached.
			valueIndirection = targetIndex;
			// The repository ID derived from the expected class, used when the tag carries no type
			// information and to decide whether a class lookup is needed.
			String anyRepId = null;
			
			if (expectedClass != null) {
				anyRepId = RepositoryId.createForAnyType(expectedClass, false, getPartnerMajor(), getPartnerMinor());
			}
			
			// The enclosing value's chunked flag is saved in prevIsChunked and in a local, so it
			// can be restored after this value ends.
			prevIsChunked = isChunked;
			boolean localChunked = isChunked;
			// Each value declares its own chunking in its tag; nested values may differ from their
			// parent.
			isChunked = RepositoryId.isChunkedEncoding(tag);
			String codebase = null;
			
			// The codebase URL comes before the repository IDs, so it must be read first.
			if (RepositoryId.isCodeBasePresent(tag))
				codebase = read_codebase_URL();
			
			// Type information 0 means no ID, 2 a single ID, 6 a list of which the first is used;
			// any other value cannot be decoded.
			switch (RepositoryId.getTypeInfo(tag))
			{
			  case 0:    // no type information
					// Without type information the expected class is the only source of the type;
					// with no expected class the value cannot be identified.
					if (expectedClass != null) {
							repositoryIDString = anyRepId ;
					} else {
							throw new MARSHAL(
										"Missing repId in RMI valuetype encoding",
										1229125784,
										CompletionStatus.COMPLETED_NO);
							}					
											
					break;

			  case 2:    // single repository ID
							repositoryIDString = read_repositoryId();
							break;

			  case 6:    // list of repository IDs
							repositoryIDString = read_repositoryIds();
							break;
	
			  default:
							throw new MARSHAL("Undefined type information value in value_tag", 
											  1229125785, 
											  CompletionStatus.COMPLETED_NO);
			}
			
			// Reads the first chunk length so blockLength marks the chunk end before any state is
			// read.
			start_block();
			
			// Older partners lower the nesting depth for every value, newer ones only for chunked
			// values; matching the partner keeps end tag numbers aligned with what it wrote.
			if (useOldNestingDepths()) {
				--end_flag;
			} else {
				if (isChunked)
					--end_flag;
			}
			Object value;
			// Wide-string value boxes hold only a wstring, which is read directly.
			if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0"))
			{
				value = read_wstring();
			}
			else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID))
			{
				// Class descriptors are decoded by the shared utility; readClass restores
				// valueIndirection afterwards.
				value = readClass(targetIndex);
			}
			else {
				// A LUDCL is pushed only when the thread's stack is empty, but popLudcl is set in
				// either case because peekLUDCL has already raised the recursion counter that
				// popLUDCL lowers.
				if(repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
					// the LUDCL pushed here is popped once the value is read
					ludclMarker.popLudcl = true ;  
					if(null==CDRReader.peekLUDCL()) {
						CDRReader.pushLUDCL(latestUserDefinedLoader(),false);
					} 
				}
										
				// The parsed ID decides between a proxy class, a factory-read IDL type and a class
				// lookup below.
				RepositoryId rid = RepositoryId.get(repositoryIDString);
				
				// Starts from the expected class, so when no lookup happens below that class is
				// what the value handler receives.
				valueClass = expectedClass ;
				boolean errorOccurred = false;
				// Proxy classes are built from the interfaces the sender's codebase reports;
				// failures leave valueClass null.
				if (rid.isProxy())
				{
					try {
						// errorOccurred marks a proxy-class ClassNotFoundException, which is not
						// raised here but left to the value handler.
						valueClass = loadProxyClass(repositoryIDString);
					} catch (Exception e) {
						valueClass = null;
						if (e instanceof ClassNotFoundException)
						{
							classNotFound = (ClassNotFoundException)e;
							// Other exceptions from the proxy path are only logged and leave
							// classNotFound unchanged.
							errorOccurred = true;
						}
						Trc.info(e, CLASS, "fast_read_value_ludcl(Class):1791");
					}

				}
				else if (valueClass == null && rid.isIDLType()) {
					// Did not expect something... and we have a non-boxed IDLType!
					value = readFactoryValue(targetIndex, repositoryIDString, valueClass, codebase);
					// A value read through a factory is complete, so it is cached and closed here
					// and never reaches the value handler.
					addToValueCache(value);
					post_fast_read_value2(localChunked);
					return (Serializable)value;
				}
				else if(valueClass == null || !anyRepId.equals(repositoryIDString)){
					// Runs when there is no expected class or the received ID differs from the
					// expected class's ID; for example, an expected class whose ID matches the
					// received one is used without any lookup.
					try {
						// A failed lookup only records the exception; whether it is fatal is
						// decided below.
						valueClass = rid.getClassFromType(valueClass, codebase, streamClassLoader, getPartnerMajor(), getPartnerMinor());
					} catch (ClassNotFoundException cnfe) {
						classNotFound = cnfe;
						Trc.info(cnfe, CLASS, "fast_read_value_ludcl(Class):1805");
					}
				}
							
				// Non-IDL classes, or no class at all, are left to the value handler, except when
				// an ordinary class lookup failed, which is fatal here.
				if (valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass)) { 
					// Throw Marshal exception if unable to get the class.
					if (classNotFound != null && errorOccurred == false) {
							
						// A MARSHAL with the lookup failure as cause is raised before the value
						// handler ever sees the value.
						Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl(Class):1817");
						MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : "
														  + "ClassNotFoundException "
														  + classNotFound.getMessage(),
											 1229125786, CompletionStatus.COMPLETED_MAYBE);
									
						mex.initCause(classNotFound);
						throw mex;
					}
					// left for the value handler to read
					return ludclMarker ;
				}	
				// An IDLEntity class is read here through its factory, helper or Helper class.
				value = readIDLValue(targetIndex, repositoryIDString, valueClass, codebase);
				// The stored lookup failure no longer applies once the value has been read.
				classNotFound = null ;
			}
			addToValueCache(value);
			post_fast_read_value2(localChunked);
			return (Serializable)value;
		} 
	}
	
	/**
	 * The header reader used by read_value(): with no expected class, a tag without type
	 * information is read as the generic type from RepositoryId.createForAnyType(null).
	 */
	private Serializable fast_read_value_ludcl() {

		// Tags are handled as in the expected-class variant: 0 null, -1 indirection, -16
		// collocated, anything else a header.
		int tag = readValueTag();
		PendingReadMarker ludclMarker = new PendingReadMarker();
		
		if (tag == 0) {
			return null;
		}
		
		int targetIndex = get_offset();
		if (isCollocated &&(tag == -16))// 0xFFFFFFF0
		{
			COLLOCATED_REF_VALUE ref_val = new COLLOCATED_REF_VALUE();
			ref_val.crossRefPointer = read_long();
			return ref_val;
		}
		else if (tag == -1) // 0xFFFFFFFF
		{
			return readIndirection(targetIndex);
		}
		else
		{
			// Reduce indexes for portable indirection
			targetIndex -= 4;
			valueIndirection = targetIndex;
			
			prevIsChunked = isChunked;
			boolean localChunked = isChunked;
			isChunked = RepositoryId.isChunkedEncoding(tag);
			String codebase = null;
			
			if (RepositoryId.isCodeBasePresent(tag))
				codebase = read_codebase_URL();
			
			switch (RepositoryId.getTypeInfo(tag))
			{
			  case 0:    // no type information
					// Unlike the expected-class variants, a missing ID is not an error here.
					repositoryIDString = RepositoryId.createForAnyType(null) ;  
					break;

			  case 2:    // single repository ID
							repositoryIDString = read_repositoryId();
							break;

			  case 6:    // list of repository IDs
							repositoryIDString = read_repositoryIds();
							break;
	
			  default:
							throw new MARSHAL("Undefined type information value in value_tag"
											  + " 0x" + Integer.toHexString(tag), 
											  1229125789, 
											  CompletionStatus.COMPLETED_NO);
			}
			
			start_block();
			
			if (useOldNestingDepths()) {
				--end_flag;
			} else {
				if (isChunked)
					--end_flag;
			}
			
			Object value;
			if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0"))
			{

				value = read_wstring();
			}
			else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID))
			{
				value = readClass(targetIndex);
			} 
			else {
			
				// Same LUDCL rule as the expected-class variant: popLudcl is set even when nothing
				// is pushed, because peekLUDCL raised the counter.
				if(repositoryIDString.startsWith(RepositoryId.getKValuePrefix()) && isJ9VM) {
					// the LUDCL pushed here is popped once the value is read
					ludclMarker.popLudcl = true ;
					if(null==CDRReader.peekLUDCL()) {
						CDRReader.pushLUDCL(latestUserDefinedLoader(),false);
					} 
				}
				
				RepositoryId rid = RepositoryId.get(repositoryIDString);
				boolean errorOccurred = false;
				// With no expected class every non-proxy ID is looked up through the stream's
				// loader and codebase.
				if (rid.isProxy())
				{
					try {
						valueClass = loadProxyClass(repositoryIDString);
					} catch (Exception e) {
						Trc.warn(e, CLASS, "fast_read_value_ludcl:1911");
						valueClass = null;
						if (e instanceof ClassNotFoundException)
						{
							classNotFound = (ClassNotFoundException)e;
							errorOccurred = true; 
						}
					}
				}
				else
				{
					try {
						// A failed lookup sets classNotFound and leaves valueClass null; the
						// branches below decide what follows.
						valueClass = rid.getClassFromType(codebase, streamClassLoader);
					} catch (ClassNotFoundException cnfe) {
						valueClass = null;
						classNotFound = cnfe;
						Trc.warn(cnfe, CLASS, "fast_read_value_ludcl:1925");
					}
				}
				
				// An IDLEntity class is read here directly.
				if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) {
					value = readIDLValue(targetIndex, repositoryIDString, valueClass, codebase);
					classNotFound = null ;
					errorOccurred = false ;
				}
				else if (rid.isIDLType()) {
					// An IDL repository ID is read here even without a class, through a helper
					// looked up by ID.
					value = readIDLValue(targetIndex, repositoryIDString, valueClass, codebase);
					classNotFound = null ;
					errorOccurred = false ;
				}
				else if (( classNotFound != null)	&& (errorOccurred == false)) 
				{
					// Throw Marshal exception if unable to get the class.
					
					Trc.ffdc(classNotFound, CLASS, "fast_read_value_ludcl:1937");
					MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : "
													  + "ClassNotFoundException "
													  + classNotFound.getMessage(),
										 1229125786, CompletionStatus.COMPLETED_MAYBE);
								
					mex.initCause(classNotFound);
					throw mex;
				} else { // left for the value handler to read
					  
					// A fresh marker per call carries this value's popLudcl flag back to
					// read_value.
					return ludclMarker ;
				}
			}
			addToValueCache(value);
			post_fast_read_value2(localChunked);
			return (Serializable)value;
		} 
	}

	
	/**
	 * The variant without LUDCL handling: it returns the shared PENDING_READ when the value
	 * handler must read the state, leaving the caller to drive the handler and
	 * post_fast_read_value.
	 */
	public Serializable fast_read_value() {
	
		// Tags are handled as in the other variants: 0 null, -1 indirection, -16 collocated,
		// anything else a header.
		int tag = readValueTag();
		
		if (tag == 0) {
			return null;
		}
		
		int targetIndex = get_offset();
		if (isCollocated &&(tag == -16))// 0xFFFFFFF0
		{
			COLLOCATED_REF_VALUE ref_val = new COLLOCATED_REF_VALUE();
			ref_val.crossRefPointer = read_long();
			return ref_val;
		}
		else if (tag == -1) // 0xFFFFFFFF
		{
			return readIndirection(targetIndex);
		}
		else
		{
			// Reduce indexes for portable indirection
			targetIndex -= 4;
			valueIndirection = targetIndex;
			
			prevIsChunked = isChunked;
			boolean localChunked = isChunked;
			isChunked = RepositoryId.isChunkedEncoding(tag);
			String codebase = null;
			
			if (RepositoryId.isCodeBasePresent(tag))
				codebase = read_codebase_URL();
			
			switch (RepositoryId.getTypeInfo(tag))
			{
			  case 0:    // no type information
					repositoryIDString = RepositoryId.createForAnyType(null) ;  
					break;

			  case 2:    // single repository ID
							repositoryIDString = read_repositoryId();
							break;

			  case 6:    // list of repository IDs
							repositoryIDString = read_repositoryIds();
							break;
	
			  default:
							throw new MARSHAL("Undefined type information value in value_tag 0x"
											  + Integer.toHexString(tag), 
											  1229125789, 
											  CompletionStatus.COMPLETED_NO);
			}
			
			start_block();
			
			if (useOldNestingDepths()) {
				--end_flag;
			} else {
				if (isChunked)
					--end_flag;
			}
			
			Object value;
			if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0"))
			{
				value = read_wstring();
			}
			else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID))
			{
				value = readClass(targetIndex);
			}
			else
			{
				// Class resolution follows the same proxy or lookup split as
				// fast_read_value_ludcl().
				RepositoryId rid = RepositoryId.get(repositoryIDString);
				boolean errorOccurred = false;
				if (rid.isProxy())
				{
					try {
						valueClass = loadProxyClass(repositoryIDString);
					} catch (Exception e) {
						Trc.warn(e, CLASS, "fast_read_value:2035");
						valueClass = null;
						if (e instanceof ClassNotFoundException)
						{
							classNotFound = (ClassNotFoundException)e;
							errorOccurred = true; 
						}
					}
				}
				else
				{
					try {
						valueClass = rid.getClassFromType(codebase, streamClassLoader);
					} catch (ClassNotFoundException cnfe) {
						valueClass = null;
						classNotFound = cnfe;
						Trc.warn(cnfe, CLASS, "fast_read_value:2059");
					}
				}
				
	
				// An IDL class, or an IDL ID without a class, is read here; anything else goes to
				// the value handler.
				if (valueClass != null && IDLEntity.class.isAssignableFrom(valueClass)) {

					value = readIDLValue(targetIndex, repositoryIDString, valueClass, codebase);
					classNotFound = null ;
					errorOccurred = false ;					
				}						
				else if (rid.isIDLType()) {					  

					value = readIDLValue(targetIndex, repositoryIDString, valueClass, codebase);
				    classNotFound = null ;
					errorOccurred = false ;
				}
				else if (( classNotFound != null)	&& (errorOccurred == false)) 
				{
					// Throw Marshal exception if unable to get the class.
					Trc.ffdc(classNotFound, CLASS, "fast_read_value:2073");
					MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : "
													  + "ClassNotFoundException "
													  + classNotFound.getMessage(),
										 1229125786, CompletionStatus.COMPLETED_MAYBE);
								
					mex.initCause(classNotFound);
					throw mex;
				} else { // left for the value handler to read
					  
					// The header is consumed, chunking entered and end_flag lowered; the caller
					// must read the state and then call post_fast_read_value to close the value.
					return PENDING_READ ;
				}
			}
			addToValueCache(value);
			post_fast_read_value2(localChunked);
			return (Serializable)value;
		}
	}
	
	/**
	 * Uses valueIndirection, so callers must restore it to this value's offset before calling.
	 */
	public void addToValueCache(Object value) {
		addToValueCache(this.valueIndirection, value);
	}
	

	/**
	 * A null value is never cached, so an indirection to a value that decoded as null raises
	 * FastIndirectionException.
	 */
	public void addToValueCache(int id, Object value) {

		// A duplicate id replaces the earlier entry.
		if (null != value) {		
			this.valueCache.put(id, value);
			
			// On collocated streams the copy just read is linked to the original sent object, so
			// later references to that original keep the copy's identity.
			if (isCollocated){

				// serializedFieldsInfo is keyed by the same tag offsets as valueCache.
				Object original = this.serializedFieldsInfo.get(id);
				if (original != null){
					this.deepCopyMap.put(original, value);
				}
			}
		}
	}

	
	// Whether the partner version uses the old SUID; the result is cached.
	public boolean getOldSUID() {
		// Tri-state cache: -1 is unresolved, 1 means the partner uses the old SUID, 0 means it
		// does not; the partner version is consulted only once.
		if (oldSUID == -1) { 
			if (PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor())) {
				oldSUID = 1;
			} else {
				oldSUID = 0;
			}
		}
		
		if (oldSUID == 1) { 
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * Lets a value handler restore the enclosing value's chunked flag after reading a value whose
	 * header was parsed here.
	 */
	public boolean getPrevIsChunked() {
		return prevIsChunked;
	}

	/**
	 * Offset of the current value's tag; handlers read it before nested reads overwrite it.
	 */
	public int getValueIndirection() {
		return valueIndirection;
	}

	/**
	 * Lets a handler restore the offset after nested reads, so addToValueCache keys the right
	 * value.
	 */
	public void setValueIndirection(int indirection) {

		valueIndirection = indirection;

	}

	/**
	 * Valid only right after a fast_read_value variant has parsed a header.
	 */
	public String getRepositoryIDString() {

		return repositoryIDString;
	}

	/**
	 * May be null when the class could not be resolved.
	 */
	public Class getValueClass() {

		return valueClass;
	}
	
	
	
	// End of value deserialization
	public void post_fast_read_value(boolean localChunked) 
	{
		// Closes a value read by the value handler: skips any unread custom data, ends the chunk,
		// consumes the end tag, restores the enclosing chunked flag and reads the enclosing
		// value's next chunk header.
		try 
		{
			// Take care of custom fields if necessary
			if (isChunked) 
				skipToEndOfValue();

			// Close off the chunked stream if necessary
			end_block();
			// Read the end tag for the value if we are in a chunked stream
			readEndTag();
			// localChunked is the enclosing value's flag; it must be restored before start_block,
			// which only reads a header in chunked mode.
			isChunked = localChunked;
			// Moves into the enclosing value's next chunk, if one follows.
			start_block();
		} 
		catch (MARSHAL m) {
			// Running out of data after the value has been fully read is tolerated
			if (m.minor != 1330446344) throw m;
			// That minor code is the one this class raises when data runs out, so running out
			// after the value is complete is only logged; any other MARSHAL propagates.
			Trc.info("End of stream after object is fully read :", m.getMessage(), CLASS, "fast_read_value:2188");
		}
	}
	/**
	 * Closes a value read entirely by this class; no skipping is done, because the state was read
	 * exactly, and any MARSHAL propagates.
	 */
	public void post_fast_read_value2(boolean localChunked) 
	{
			// Close off the chunked stream if necessary
			end_block();
			// Read the end tag for the value if we are in a chunked stream
			readEndTag();
			// Restored before start_block for the same reason as in post_fast_read_value.
			isChunked = localChunked;
			start_block();
	}
	
	/**
	 * Equivalent to the one-argument form with no expected interface.
	 */
	public Object fast_read_abstract_interface() {
		return fast_read_abstract_interface(null);
	}
		
	/**
	 * Same discriminator as read_abstract_interface, but a value may come back as PENDING_READ,
	 * which the caller must handle.
	 */
	public Object fast_read_abstract_interface(Class expectedIface) {
		Object ret = null;
		// true means an object reference follows, false a value type.
		boolean isObject = read_boolean();
		if (isObject)
		{
			ret = read_Object(expectedIface);
		}
		else
		{
			ret = fast_read_value();
		}
		return ret;
	}
	
	/**
	 * Parses a value header with an expected class: a tag without type information takes the
	 * expected class's ID, and the class is looked up only when the received ID differs. Returns
	 * PENDING_READ when the value handler must read the state.
	 */
	public Serializable fast_read_value(Class expectedClass) {         
		// Tags are handled as in the other variants: 0 null, -1 indirection, -16 collocated,
		// anything else a header.
		int tag = readValueTag();
		
		if (tag == 0) {
			return null;
		}
		
		int targetIndex = get_offset();
		if (isCollocated &&(tag == -16))// 0xFFFFFFF0
		{
			COLLOCATED_REF_VALUE ref_val = new COLLOCATED_REF_VALUE();
			ref_val.crossRefPointer = read_long();
			return  ref_val;
		}
		else if (tag == -1) // 0xFFFFFFFF
		{
			return readIndirection(targetIndex);
		}
		else
		{
			// Reduce indexes for portable indirection
			targetIndex -= 4;
			valueIndirection = targetIndex;
			
			String anyRepId = null;
			if (expectedClass != null) {				
				anyRepId = RepositoryId.createForAnyType(expectedClass, false, getPartnerMajor(), getPartnerMinor());
			}
			
			prevIsChunked = isChunked;
			boolean localChunked = isChunked;
			isChunked = RepositoryId.isChunkedEncoding(tag);
			String codebase = null;
			
			if (RepositoryId.isCodeBasePresent(tag))
				codebase = read_codebase_URL();
			
			switch (RepositoryId.getTypeInfo(tag))
			{
			  case 0: // no type information
				if (expectedClass != null) {			
					repositoryIDString = anyRepId ;
				} else {
							throw new MARSHAL(
										"Missing repId in RMI valuetype encoding",
										1229125784,
										CompletionStatus.COMPLETED_NO);
							}												
				break;

			  case 2:    // single repository ID
							repositoryIDString = read_repositoryId();
							break;

			  case 6:    // list of repository IDs

							repositoryIDString = read_repositoryIds();
							break;
							
			  default:
							throw new MARSHAL("Undefined type information value in value_tag", 
											  1229125785, 
											  CompletionStatus.COMPLETED_NO);
			}
			start_block();
			if (useOldNestingDepths()) {
				--end_flag;
			} else {
				if (isChunked)
					--end_flag;
			}

			Object value;
			if (repositoryIDString.equals("IDL:omg.org/CORBA/WStringValue:1.0"))
			{
				value = read_wstring();
			}
			else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID))
			{

				value = readClass(targetIndex);
			}
			else
			{
				RepositoryId rid = RepositoryId.get(repositoryIDString);
				
				// Starts from the expected class; only the branches below may replace it.
				valueClass = expectedClass ;
				boolean errorOccurred = false;
				if (rid.isProxy())
				{
					try {
						valueClass = loadProxyClass(repositoryIDString);
					} catch (Exception e) {
						valueClass = null;
						if (e instanceof ClassNotFoundException)
						{
							classNotFound = (ClassNotFoundException)e;
							errorOccurred = true;
						}
						Trc.info(e, CLASS, "fast_read_value:2339");
					}
				}
				else if (valueClass == null && rid.isIDLType()) {
					// Did not expect something... and we have a non-boxed IDLType!											   
					value = readFactoryValue(targetIndex, repositoryIDString, valueClass, codebase);
					addToValueCache(value);
					post_fast_read_value2(localChunked);
					return (Serializable)value;
				}
				else if(valueClass == null || !anyRepId.equals(repositoryIDString)){
					try {
						valueClass = rid.getClassFromType(valueClass, codebase, streamClassLoader, getPartnerMajor(), getPartnerMinor());
					} catch (ClassNotFoundException cnfe) {
						classNotFound = cnfe;
						Trc.info(cnfe, CLASS, "fast_read_value:2363");
					}
				}

				// Same rule as in fast_read_value_ludcl(Class): an IDLEntity class is read here,
				// anything else goes to the value handler unless an ordinary lookup failed.
				if (valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass)) { 
					// Throw Marshal exception if unable to get the class.
					if (classNotFound != null && errorOccurred == false) {
						Trc.ffdc(classNotFound, CLASS, "fast_read_value:2376");
						MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : "
														  + "ClassNotFoundException "
														  + classNotFound.getMessage(),
											 1229125786, CompletionStatus.COMPLETED_MAYBE);
									
						mex.initCause(classNotFound);
						throw mex;
					}
					// left for the value handler to read
					return PENDING_READ ;
				}	
				value = readIDLValue(targetIndex, repositoryIDString, valueClass, codebase);
				classNotFound = null ;
			}
			addToValueCache(value);
			post_fast_read_value2(localChunked);
			return (Serializable)value;
		} 
	}

	/**
	 * Reads a value expected to be of expectedClass, driving the value handler when the header
	 * reader returns a marker; a result that is not assignable to expectedClass is only logged and
	 * still returned.
	 */
	public Serializable read_value(Class expectedClass) {
		Trc.begin1(expectedClass, CLASS, "read_value:2396");
		// Null, indirections, collocated references and IDL values come back complete and skip the
		// handler block.
		Serializable value = fast_read_value_ludcl(expectedClass);

		// Compared by class, because fast_read_value_ludcl(Class) returns either a fresh marker or
		// a finished value.
		if (value != null && value.getClass() == PendingReadMarker.class) {
			boolean popLudcl = ((PendingReadMarker) value).popLudcl;		
			try {			
				// Saved before the handler runs, because nested values overwrite valueIndirection.
				int targetIndex = valueIndirection;			
				// prevIsChunked holds the enclosing value's flag, since isChunked now belongs to
				// this value.
				boolean localChunked = prevIsChunked;
				boolean createdVh = false;
				if (valueHandler == null) {
					createdVh = true;
					valueHandler = ValueHandlerPool.getValueHandler();
				}
				try {
					value = valueHandler.readValue(this, 
											targetIndex,
											valueClass, 
											repositoryIDString,
											null);
					
				} catch (CancelRequestException sysex) {
					// rethrow
					throw sysex;
				} catch (NO_IMPLEMENT iex ) {
					Trc.ffdc(iex, CLASS, "read_value:2422");
					if (classNotFound != null)
					{
						iex.initCause(classNotFound);
						classNotFound = null ;
					}
					throw iex ;
				} catch (Exception ex) {
					Trc.ffdc(ex, CLASS, "read_value:2429");
					MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : "
								                  + ex.getMessage(), 1229125786, CompletionStatus.COMPLETED_NO);
					mex.initCause(ex);
					throw mex;
				} catch (OutOfMemoryError oom) {
					Trc.ffdc(oom.toString(), CLASS, "read_value:2437");
					NO_MEMORY nmem = new NO_MEMORY("Unable to read value from underlying bridge : " +
													oom.getMessage(), 
													1229126018, 
													CompletionStatus.COMPLETED_NO);
					nmem.initCause(oom);
					throw nmem;
				} catch (Error err) {
					Trc.ffdc(err.toString(), CLASS, "read_value:2445");
					MARSHAL mex = new MARSHAL("Unable to read value from underlying bridge : " +
												err.getMessage(), 
												1229125787, 
												CompletionStatus.COMPLETED_NO);
					mex.initCause(err);
					throw mex;
				} finally {
					if (createdVh) { 
						ValueHandlerPool.returnValueHandler(valueHandler);
						valueHandler = null;
					}
				}
				// Restore the indirection, since a nested read may have reset it
				valueIndirection = targetIndex;
				addToValueCache(value);
				// The handler may leave custom data unread, so the skipping variant closes the
				// value.
				post_fast_read_value(localChunked); 
			} finally {
				if (popLudcl && isJ9VM) { 
					popLUDCL();
				}
			}
		}
		// An instance that does not match the expected class is only reported.
		if (value != null && expectedClass != null && !expectedClass.isAssignableFrom(value.getClass())) {				
			// The mismatch is recorded with both class loaders, which shows when the same class
			// name came from different loaders.
			Trc.ffdc("returning " + value.getClass().getName() + ", CL:" + value.getClass().getClassLoader()+
			         " is not assignable to:"+expectedClass.getName()+", CL:"+expectedClass.getClassLoader(), CLASS, "read_value:2479");
		}
		Trc.complete(value == null ? null : value.getClass().getName(), CLASS, "read_value:2484");
		return value;

	} 
	
	/**
	 * Reads a value box through a helper. When the tag names a repository ID that differs from the
	 * helper's, a helper for the received ID is looked up instead; without type information the
	 * given helper is used.
	 */
	public Serializable read_value(BoxedValueHelper factory) {  
		Serializable value = null;
		int tag = readValueTag();
		
		if (tag == 0) {
			return null;
		}
		
		int targetIndex = get_offset();
		if (tag == -1) {
			return readIndirection(targetIndex);
		}
		
		// reduce indexes for portable indirection
		targetIndex -= 4;
		valueIndirection = targetIndex;
		
		// Unlike the fast_read_value variants, prevIsChunked is left as it was; the local alone
		// restores the enclosing state.
		boolean localChunked = isChunked;
		isChunked = RepositoryId.isChunkedEncoding(tag);

		String codebase = null;
		if (RepositoryId.isCodeBasePresent(tag)) {
			codebase = read_codebase_URL();
		}

		// Type information 0 means no ID on the wire, so the caller's helper decides the type.
		int typeInfo = RepositoryId.getTypeInfo(tag);
		if (typeInfo != 0) // without type information the helper's id is used
		{
			String repId;
			switch(typeInfo)
			{
				case 2:    // single repository ID
					repId = read_repositoryId();
					break;
				case 6:    // list of repository IDs
					repId = read_repositoryIds();
					break;
				default:
					throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(tag), 
									  1229125788, CompletionStatus.COMPLETED_NO);
			}
			// A received ID that differs from the helper's means the sender wrote a different
			// type, so a matching helper is looked up by ID and codebase.
			if (!repId.equals(factory.get_id()))
			{
				// The class argument is null, so the lookup relies only on the codebase and
				// repository ID.
				factory = Utility.getHelper(null, codebase, repId);
			}
		}

		start_block();
		if (useOldNestingDepths()) {
			--end_flag;
		} else {
			if (isChunked)
				--end_flag;
		}
		

		// The helper reads the boxed content from the current position inside the first chunk.
		value = factory.read_value(this);
		// a nested value read by the helper has moved the indirection
		valueIndirection = targetIndex;
		// Cached after valueIndirection is restored, so the key is this value's tag offset.
		addToValueCache(value);
		post_fast_read_value2(localChunked);
		
		return value;
	} 
	
	/**
	 * Reads the state into an existing instance. It is cached first under the current
	 * valueIndirection, so indirections inside its own state resolve to it; instances that are
	 * neither StreamableValue nor CustomValue are cached but read nothing.
	 */
	public Serializable read_value(Serializable value) {
  	    addToValueCache(value);

		// StreamableValue reads through _read, CustomValue through unmarshal; both read from this
		// stream.
		if(value instanceof StreamableValue)
			((StreamableValue)value)._read(this);
		else if(value instanceof CustomValue)
			((CustomValue)value).unmarshal(this);
				
		return value;
	} 
	
	/**
	 * Reads a value through the factory registered for a repository ID; id is used when the tag
	 * carries no type information, otherwise the ID on the wire wins.
	 */
	public Serializable read_value(String id) {  
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "read_value:2578", id);
		Serializable value = null;
		// Only 0 and -1 are special here; there is no collocated -16 handling in this variant.
		int tag = readValueTag();
		
		if (tag == 0) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2584", id);
			return null;
		}
		
		int targetIndex = get_offset();
		if (tag == -1) {
			value = readIndirection(targetIndex);
			
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2594", id);
			
			return value;
		}

		// reduce indexes for portable indirection
		targetIndex -= 4;
		valueIndirection = targetIndex;

		boolean localChunked = isChunked;
		isChunked = RepositoryId.isChunkedEncoding(tag);

		String codebase = null;
		if (RepositoryId.isCodeBasePresent(tag)) {
			codebase = read_codebase_URL();
		}
		String repId;
		switch(RepositoryId.getTypeInfo(tag))
		{
			case 0:    // no type information
				// With no type information the caller's ID is trusted as the type.
				repId = id;
				break;
			case 2:    // single repository ID
				repId = read_repositoryId();
				break;
			case 6:    // list of repository IDs
				repId = read_repositoryIds();
				break;
			default:
				throw new MARSHAL("Undefined type information value in value_tag" + "0x" + Integer.toHexString(tag), 
								  1229125781, CompletionStatus.COMPLETED_NO);
		}

		start_block();
		if (useOldNestingDepths()) {
			--end_flag;
		} else {
			if (isChunked)
				--end_flag;
		}

			// The factory is looked up by ID and codebase only, since no class is passed.
			value = (Serializable) readFactoryValue(targetIndex, repId, null, codebase);
			addToValueCache(value);
			post_fast_read_value2(localChunked);
			
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2641", id);
			
			return value;      	
	} 

	/**
	 * Returns the string's octets without the terminating null, EMPTY_BYTE_ARRAY for length 0, or
	 * null for a -1 indirection marker when indirection is supported. For example, "abc" is sent
	 * with length 4: three octets are returned and the null octet is read and dropped.
	 */
	public final byte[] readBytesForString(boolean supportsIndirection) 
	{
		// Supports either readString or readRepId...

		byte[] dst;
		// The CDR string length counts the terminating null octet.
		int length = read_long();

		// -1 is treated as an indirection marker only here; without indirection support it reaches
		// readOctets as -2 and raises MARSHAL.
		if (supportsIndirection)
		{
			if (length == -1)
				return null;
			// Offset of the length long just read, so read_repositoryId and read_codebase_URL can
			// register the string under it.
			stringIndirection = get_offset() - 4;
		}

		// A zero length has no null octet to read, so the shared empty array is returned.
		if (length == 0)
			return EMPTY_BYTE_ARRAY;

		// Excludes the terminating null from the octets returned.
		length--;
		dst = readOctets(length);
		// Consumes the terminating null octet, whose value is not checked.
		read_octet();
		return dst;
	}

	// Reads length octets, growing the array only as data actually arrives.
	private byte[] readOctets(int length) {
		// Copies as much as is available on each pass; a negative length is rejected before any
		// allocation.
		if (length < 0)
			throw new MARSHAL("Invalid octet sequence length " + length, 1229125858, CompletionStatus.COMPLETED_NO);
		// Starts from the shared empty array, which is always replaced before anything is written.
		byte[] dst = EMPTY_BYTE_ARRAY;
		int offset = 0;
		while (offset < length) {
			// alignAndCheck pulls more data when needed and returns the bytes available now, at
			// most what remains to be read.
			int n = alignAndCheck(1, length - offset);
			// No progress means the stream has ended before the declared length.
			if (n <= 0)
				throw new MARSHAL("Read beyond end of input stream", 1229125858, CompletionStatus.COMPLETED_NO);
			// The array grows only as data actually arrives, so a large declared length alone does
			// not allocate a large array.
			if (dst.length < offset + n) {
				// Doubles the array, capped at the declared length and never smaller than the data
				// held; for example with length 1000, passes of 100 then 300 bytes give arrays of
				// 100 and then 400.
				int newLength = Math.min(length, Math.max(offset + n, dst.length * 2));
				byte[] grown = new byte[newLength];
				System.arraycopy(dst, 0, grown, 0, offset);
				dst = grown;
			}
			read_octet_array(dst, offset, n);
			offset += n;
		}
		return dst;
	}

	/**
	 * Restores valueIndirection after the utility's nested reads, so the class is cached under its
	 * own offset.
	 */
	private Class readClass(int targetIndex) {
		Class ret = Utility.readClassValue(this);
		valueIndirection = targetIndex;
		return ret;
	}

	/**
	 * Restores valueIndirection after the factory's nested reads for the same reason as readClass.
	 */
	private Object readFactoryValue(int targetIndex, String repId, Class cls, String codebase) {
		Serializable value = Utility.getFactory(cls, 
							codebase, orb, repId).read_value(this);
		valueIndirection = targetIndex;
		return value;
	}

	/**
	 * Parameter types for the Helper's static read method.
	 */
	private static final Class[] argTypes = {InputStream.class};

	/**
	 * Reads a boxed IDL entity by loading the class named after it with a "Helper" suffix and
	 * calling its static read method reflectively; each reflection failure becomes MARSHAL with
	 * its own minor code, and ThreadDeath from the call is rethrown.
	 */
	private Object readBoxedIDLEntity(Class valueClass, String codebase) {
		try {
			
			// The Helper is looked up with the value class's own loader, so it pairs with the
			// class that was resolved.
			ClassLoader loader = valueClass == null? null : valueClass.getClassLoader();

			// The codebase lets the Helper class be loaded from the sender's location.
			final Class helperClass =
				Utility.loadClassForClass(
					valueClass.getName()+"Helper", 
					codebase,
					loader, 
					valueClass, 
					loader);

			
			// The method lookup runs with this code's privileges, so callers need no reflection
			// permission of their own.
			PrivilegedExceptionAction action = 
				new PrivilegedExceptionAction() {
					public Object run() throws NoSuchMethodException { 
						return helperClass.getMethod(kReadMethod, argTypes);
					}	
				};

				// A NoSuchMethodException from the lookup arrives wrapped in
				// PrivilegedActionException and is unwrapped below.
				Method _method = (Method)AccessController.doPrivileged(action);				
				// Static method, so the target is null and this stream is the only argument.
				return _method.invoke(null, this);
			
		} catch (ClassNotFoundException cnfe) {
			Trc.ffdc(cnfe, CLASS, "readBoxedIDLEntity:2735");
			MARSHAL m = new MARSHAL(cnfe.getMessage(), 
									  1229125790, 
									  CompletionStatus.COMPLETED_NO);
			m.initCause(cnfe);
			throw m;
		} catch (PrivilegedActionException pae) {
			Exception ex = pae.getException();
			Trc.ffdc(ex, CLASS, "readBoxedIDLEntity:2743");
			MARSHAL m = new MARSHAL(ex.getMessage(), 
									1229125791, 
									CompletionStatus.COMPLETED_NO);
			m.initCause(ex);
			throw m;
		} catch (IllegalAccessException iae) {
			Trc.ffdc(iae, CLASS, "readBoxedIDLEntity:2750");
			MARSHAL m = new MARSHAL(iae.getMessage(), 
									1229125792, 
									CompletionStatus.COMPLETED_NO); 
			m.initCause(iae);
			throw m;
		} catch (InvocationTargetException ite) {
			// The exception thrown by the Helper itself is reported, not the reflection wrapper.
			Throwable e = ite.getTargetException();
			if (e instanceof ThreadDeath)
				throw (ThreadDeath)e;
			
			if (e instanceof Exception) {
				Trc.ffdc(e, CLASS, "readBoxedIDLEntity:2761");
			} else {
				Trc.warn(e.getMessage(), CLASS, "readBoxedIDLEntity:2763");
			}
			MARSHAL m = new MARSHAL("InvocationTargetException:" + e.getMessage(), 
									1229125793, 
									CompletionStatus.COMPLETED_NO);
			m.initCause(e);
			throw m;
		}
	}


	/**
	 * Chooses how to read an IDL value: no class means a helper looked up by repository ID,
	 * StreamableValue or CustomValue a factory, ValueBase its helper class, and any other class a
	 * boxed entity read through its generated Helper.
	 */
	private Object readIDLValue(int targetIndex, String repId, Class cls, String codebase) {
		Object value = null ;
				
		// This case is reached from the fast_read_value variants when the repository ID is an IDL
		// one but no class was resolved.
		if (cls == null) {
			// No class: use a helper looked up by repository ID
			value = Utility.getHelper(null, codebase, repId).read_value(this);
		
					
		} else if (StreamableValue.class.isAssignableFrom(cls) ||
			CustomValue.class.isAssignableFrom(cls)) {
			// Streamable or custom value: use a factory
			value = readFactoryValue(targetIndex, repId, cls, codebase);
		} else if (ValueBase.class.isAssignableFrom(cls)) {
			// A valuetype: use its helper class
			value = Utility.getHelper(cls, codebase, repId).read_value(this);
			
		} else {
			// Otherwise a boxed IDL entity read through its Helper
			value = readBoxedIDLEntity(cls, codebase);
		}
		// a nested value read by the helper has moved the indirection
		valueIndirection = targetIndex;
		return value;
	}

	/**
	 * Resolves a -1 tag: the long after the tag is a relative offset measured from that long's own
	 * position. For example, a long at offset 200 holding -120 points to 80, the tag of a value
	 * read earlier.
	 */
	private Serializable readIndirection(int targetIndex) {	
		// targetIndex is the offset just past the tag, which is where the relative offset long
		// starts.
		targetIndex += read_long();
		// Only values already read and cached on this stream can be found.
		Serializable value = (Serializable)valueCache.get(targetIndex);
		// A missing entry raises FastIndirectionException carrying the computed offset, leaving
		// the caller to resolve it another way.
		if (null == value) {
			throw new FastIndirectionException(targetIndex);
		}

		return value;
	}

    /**
     * Supplies the originals that addToValueCache links to their copies on collocated streams.
     */
    public void setSerializedFieldsInfo(
        HashMap serializedFieldsInfo) {

        this.serializedFieldsInfo = serializedFieldsInfo;
    }

	/**
	 * Replaces the map that records original-to-copy links, so identities can be shared with the
	 * caller.
	 */
	public void setDeepCopyMap(IdentityHashMap map){
		this.deepCopyMap = map;
	}

	// Reads an end tag if in a chunked state; if the next long is not
	// the expected end tag, the stream position is restored.
	private void readEndTag() {
		// Consumes the end tag only if it matches this value's depth; otherwise the long is put
		// back. For example, with end_flag -2 and a next long of -1, the -1 is left for the
		// enclosing value, whose end tag also closes this one.
		if (isChunked) {
			int pos = mark();
			// mark before the read lets a mismatching long be put back.
			int tag = read_long();
			if (tag != end_flag)
				reset(pos);

			// For newer partners the depth is raised only for chunked values, matching where the
			// fast_read_value variants lowered it.
			if (!useOldNestingDepths())
				++end_flag;
		}

		// Older partners lowered the depth for every value, so it is raised for every value here.
		if (useOldNestingDepths())
			++end_flag;
	}

	// --- Value Types ---
	public void start_value() {
		// Reads the header of a custom-marshaled nested valuetype: a 0 tag marks it absent, and
		// otherwise the tag must be chunked, carry exactly one repository ID and no codebase.
		int tag = readValueTag();
		// A null nested value has no chunks; customStreamEnd makes reads fail and lets end_value
		// return at once.
		if (tag == 0) {
			customStreamEnd = true;
			return;
		} else if (!RepositoryId.isChunkedEncoding(tag) 	||
			RepositoryId.getTypeInfo(tag) != 2 ||
			RepositoryId.isCodeBasePresent(tag))
			throw new MARSHAL("Invalid start_value valuetag: " + Integer.toHexString(tag),
			                  1229125867, CompletionStatus.COMPLETED_MAYBE);
		// Nested custom values are only valid inside a chunked enclosing value.
		if(!isChunked)
			throw new MARSHAL("start_value called outside of chunked encoding",
							  1229125868, CompletionStatus.COMPLETED_MAYBE);

		// The repository ID is read so the stream advances and the ID is registered for
		// indirection, but its value is not used.
		read_repositoryId();  
	   start_block();
	   // Lowered unconditionally, because the tag has been checked to be chunked.
	   --end_flag;
	   if(customStreamStack == null)
	       customStreamStack = new Stack();
	   // The outer level is saved so end_value can restore it.
	   customStreamStack.push(new Integer(customStreamLevel));
	   // alignAndCheck now stops reads at the end of this value's data.
	   customStreamLevel = end_flag;
	}

	/**
	 * Closes a value opened by start_value: restores the outer custom level, skips any unread
	 * data, ends the chunk, consumes the end tag and reads the enclosing value's next chunk
	 * header.
	 */
	public void end_value() {
		// A null value opened nothing, so there is nothing to close; the flag is cleared so reads
		// can continue.
		if(customStreamEnd) { 
			customStreamEnd = false;
			return;
		}
		// Popped before skipping, so alignAndCheck uses the outer level while skipping data.
		customStreamLevel = ((Integer)customStreamStack.pop()).intValue(); 

		// skip to last end_tag
		skipToEndOfValue();
		
		end_block();

		// read tag
		readEndTag();
		start_block();
	}
	
	/**
	 * Returns the raw tag; a -1 indirection marker is not traced, other tags are traced with their
	 * own offset.
	 */
	public int readValueTag() {
		int tag = read_long();
		if (tag != -1)
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "readValueTag:2895", "read value tag " + Integer.toHexString(tag) + " index_hex " + Integer.toHexString(get_offset() - 4));
		return tag;
	}

	/**
	 * Returns the sender's codebase for looking up class metadata: a delegate built from the
	 * sender's codebase IOR, taken from the Connection or from this reader's cached bytes; without
	 * such an IOR it falls back to the value handler's runtime codebase. Only the delegate is
	 * cached, so each call without an IOR rechecks.
	 */
	public CodeBase getFVDCodeBase() {
		// Once a delegate exists it is reused without asking the Connection again.
		if (cbDelegate == null) {
			Connection conn = getConnection();
			try {
				if (conn != null) {
					codeBaseServerIOR = conn.getCodeBaseRef();
				} else {
					codeBaseServerIOR = getCodeBaseRef();
				}
				// No codebase IOR means the sender sent no sending context, so the local runtime
				// codebase is used.
				if (codeBaseServerIOR == null) {
					// no sending context: use the value handler's runtime codebase
					if (this.runTimeCodeBase != null)
						return this.runTimeCodeBase ;

					// Requires valueHandler to be set; loadProxyClass borrows one before calling
					// this.
					this.runTimeCodeBase = (CodeBase) valueHandler.getRunTimeCodeBase();
					return this.runTimeCodeBase;
				}	
				// A Connection keeps its own delegate, which is reused so every reader on it
				// shares one.
				if (conn != null) {
					cbDelegate = (FVDCodeBaseDelegate)conn.getFVDCodeBase();
					
				} else {					
					cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
					
				}
			} catch (ClassCastException cce) {
				ORBRas.orbTrcLogger.exception(4104L, CLASS, "getFVDCodeBase:2945", cce);
				return null;
			}
		}
		return cbDelegate;
	}


	/**
	 * Reads one wide character: GIOP 1.0 streams are rejected when the GIOP version does not allow
	 * wide characters; before 1.2 a wchar is two aligned octets, from 1.2 it carries a length
	 * octet. Octet pairs are combined in the order the converter calls for and then converted.
	 */
	public final char read_wchar() {
		// Each GIOP version decides whether wide characters may be received for this ORB.
		if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb))
			raiseWCharMarshal("wchar not supported in GIOP 1.0");

		TcsToCharConverter converter = getTcsWConverter();
		// Decides whether each octet pair is read as low-high rather than high-low for the
		// stream's byte order and code set.
		boolean needToSwap = converter.needToSwap(littleEndian);

		// get the wchar length in octets
		byte nBytes;
		// preGIOP12_CDR is set by setGIOPVersion for GIOP 1.0 and 1.1.
		if(preGIOP12_CDR)  {
			// pre GIOP 1.2 a wchar is two aligned octets
			nBytes = 2;
			alignAndCheck(Aligner.TWO, 2, 2);
        } else {
			// GIOP 1.2 wchars carry their own length octet
			nBytes = read_octet();
        }
		// A length octet larger than the code set allows is rejected before any data is read.
		if (nBytes > converter.getMaxBytesPerChar())
		{
			String msg = "wchar length " + nBytes + " exceeds expected max " + converter.getMaxBytesPerChar() + " octets per char";
			throw new MARSHAL(msg, 1229125824, CompletionStatus.COMPLETED_NO);
		}
    
		// Two octets make one Java char; for example a length octet of 2 yields one char, read
		// from the next two octets.
		char[] block = new char[nBytes/2];
		for (int i=0; i<block.length; i++)
        { 
			// Masking keeps the octets unsigned so shifting does not spread a sign bit.
			int upper = read_octet() & 0xff, lower = read_octet() & 0xff;
			if (needToSwap)
            { 
				block[i] = (char) ((lower << 8) | upper); // Swap bytes if appropriate
            }
			else
            { 
				block[i] = (char) ((upper << 8) | lower);
            }
        }
		// The converter maps the transmission code set to Java chars; only the first result is
		// returned.
		char[] result = converter.convertFromChar(block, littleEndian);
        return result[0];
    }

	/**
	 * Reads a wide string: before GIOP 1.2 the length counts characters including a null
	 * terminator, from 1.2 it counts octets with no terminator. For example "hi" is sent as length
	 * 3 before 1.2 and as length 4 in 1.2, both giving 2 chars.
	 */
	public final String read_wstring() {

		if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb))
			raiseWCharMarshal("wstring not supported in GIOP 1.0");
		
		// number of wide characters to read
		int nToRead;
		// A zero length is treated as the empty string in both encodings, with no terminator read.
		if (preGIOP12_CDR) {
			// the length counts characters including the terminating null
			nToRead = read_long();
			if (nToRead == 0)
				return "";
			nToRead--;
		}
		else {
			// the length counts octets
			int nBytes = read_long();
			if (nBytes == 0)
				return "";
			// Octets are paired into chars, so a 1.2 length of 6 gives 3 chars.
			nToRead = nBytes / 2;
		}

		// Sized from the declared length before any data is read.
		char[] block = new char[nToRead];
		TcsToCharConverter converter = getTcsWConverter();
		boolean needToSwap = converter.needToSwap(littleEndian);

		int offset = 0;
		while (offset < nToRead) {

			// Returns how many whole 2-byte units are available now, pulling more data when
			// needed, so each pass copies only what is present.
			int nAvail = alignAndCheck(Aligner.TWO, 2, (nToRead - offset) * 2);
			// Exactly one byte left means a char is split across buffers; its second byte is
			// fetched after refilling.
			if (getCurrentRemaining() == 1) {
				// A character is split across a buffer boundary
					if (needToSwap) {
						int lower = fast_read_byte() & 0xff;
						// Called between the two bytes so the second byte of the split char is
						// present.
						checkSize(1);   // refills from the underlying stream
						int upper = fast_read_byte() & 0xff;
                        block[offset++] = (char)((upper << 8) + (lower << 0));
					} else {
						int upper = fast_read_byte() & 0xff;
						checkSize(1);   // refills from the underlying stream
						int lower = fast_read_byte() & 0xff;
						block[offset++] = (char)((upper << 8) + (lower << 0));
					}
		} else if (needToSwap) {
			for (int i=0; i<nAvail; i++)
			{ 
				int lower = fast_read_byte() & 0xff;
				int upper = fast_read_byte() & 0xff;
                block[offset++] = (char)((upper << 8) + (lower << 0));
			}
		} 
		else {
			for (int i=0; i<nAvail; i++) {
				int upper = fast_read_byte() & 0xff;
				int lower = fast_read_byte() & 0xff;
                block[offset++] = (char)((upper << 8) + (lower << 0));
			}
		}
	   }

		// Consumes the 2-byte null terminator that pre-1.2 wstrings end with; its value is not
		// checked.
		if (preGIOP12_CDR)
			read_short(); // the terminating null

		char[] result = converter.convertFromChar(block, littleEndian);
        return new String(result);
    }

	/**
	 * The array readers below read element by element into value starting at offset, so each
	 * element gets its own alignment and chunk checks.
	 */
	public final void read_boolean_array(boolean[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			value[i + offset] = read_boolean();
	}

	public final void read_char_array(char[] value, int offset, int length) {

        for (int i = 0; i < length; i++)
			value[i + offset] = read_char();

	}
	public final void read_wchar_array(char[] value, int offset, int length) {

        for (int i = 0; i < length; i++)
			value[i + offset] = read_wchar();

	}
	public final void read_short_array(short[] value, int offset, int length) {

        for (int i = 0; i < length; i++)
			value[i + offset] = read_short();

	}
	/**
	 * Unsigned forms share the signed readers, since the bits are the same.
	 */
	public final void read_ushort_array(short[] value, int offset, int length) {
		read_short_array(value, offset, length);
	}
	public final void read_long_array(int[] value, int offset, int length) {

		for (int i = 0; i < length; i++)
			value[i + offset] = read_long();
	}
	public final void read_ulong_array(int[] value, int offset, int length) {
		read_long_array(value, offset, length);
	}
	public final void read_longlong_array(long[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			value[i + offset] = read_longlong();
	}

	public final void read_ulonglong_array(long[] value, int offset, int length) {
		read_longlong_array(value, offset, length);
	}

	public final void read_float_array(float[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			value[i + offset] = read_float();
	}

	public final void read_double_array(double[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			value[i + offset] = read_double();
	}

	public final void read_any_array(Any[] value, int offset, int length) {
		for (int i = 0; i < length; i++)
			value[i + offset] = read_any();
	} 

	/**
	 * Builds a java.lang.reflect.Proxy class for a proxy value: asks the sender's codebase for the
	 * value's full description, resolves each supported interface, and defines the proxy with the
	 * stream's loader or, when none is set, the thread's context loader. Returns null when the
	 * description lists no interfaces.
	 */
	private Class loadProxyClass(String repositoryID) throws ClassNotFoundException, IOException{

		boolean createdVh = false;
		// A handler is needed because getFVDCodeBase may fall back to the value handler's runtime
		// codebase; one borrowed here is returned right after.
		if (valueHandler == null){
			createdVh =true;
			valueHandler = ValueHandlerPool.getValueHandler();
		}

		// use the codebase from the service context if available
		CodeBase _codebase = getFVDCodeBase();
		// Returned before the remote call, so the handler is not held while waiting on the sender.
		if(createdVh){
			ValueHandlerPool.returnValueHandler(this.valueHandler);
			this.valueHandler = null;
		}
		FullValueDescription _fvd;
		if(_codebase==null){
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadProxyClass:3173", "No sending context");
			throw new IOException("No sending context");
		}
		// Calls the sender's codebase to get the description for this repository ID.
		_fvd = _codebase.meta(repositoryID);  // calls into the sender's codebase
		
		Class proxyCls = null;
		String interfaces[] = null;
		
		interfaces = _fvd.supported_interfaces;

		Class decodedInterfaces[] = null;
			// Each interface is resolved with the stream's loader when one is set.
			if (interfaces != null) {
			decodedInterfaces = new Class[_fvd.supported_interfaces.length];
				for (int i = 0; i < _fvd.supported_interfaces.length; i++) {
				RepositoryId rid = RepositoryId.get(_fvd.supported_interfaces[i]);
					if (streamClassLoader != null) {
					decodedInterfaces[i] = rid.getClassFromType(null, streamClassLoader);
					} 
					else {
					decodedInterfaces[i] = rid.getClassFromType();
					}
				}
			} else {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadProxyClass:3207", "No Interfaces available for the class");
				return null;
			}

		// Interfaces resolved through different loaders may not be visible to the loader chosen
		// here, in which case getProxyClass throws.
		if (streamClassLoader != null) {
			proxyCls = Proxy.getProxyClass(streamClassLoader, decodedInterfaces);
		} else {
			proxyCls = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(),
											  decodedInterfaces);
		}
		return proxyCls;
	}
	
	/**
	 * Reads a list of repository IDs and returns only the first. A -1 count is an indirection to a
	 * list read earlier; otherwise the first ID is also registered under the offset of the count,
	 * and the rest are read and dropped.
	 */
	protected String read_repositoryIds() {
		int _length = read_long();
		String repId = null;

		// A -1 count is followed by a relative offset measured from that offset long's own
		// position.
		if (_length == -1) {
			// get_offset is evaluated before read_long, so the base is the position of the offset
			// long.
			int indirection = get_offset() + read_long();
			try {
				repId = (String)(repositoryIdStore.get(indirection));
			} catch (Store.NoSuchElementException e) {
				throw new MARSHAL("Unable to locate array of repository IDs from indirection " +
									  indirection, 1229125794, CompletionStatus.COMPLETED_NO);
			}
		} else {
			// Offset of the count long just read, so a later list indirection to it returns this
			// list's first ID.
			int indirection = get_offset() - 4;
			repId = read_repositoryId();
			// The first ID is also registered under its own offset by read_repositoryId, so both
			// kinds of indirection resolve.
			repositoryIdStore.add( indirection, repId);
			
			// The remaining IDs are read so the stream advances past them and they are registered
			// for later indirections.
			for (int i = 1; i < _length; i++)
				read_repositoryId();
		}
	
		return repId;
	}

	/**
	 * Reads one repository ID, resolving a -1 indirection against IDs read earlier on this stream
	 * and registering each newly read ID under the offset of its length long.
	 */
	protected final String read_repositoryId() {
		// Returns null only for the -1 marker, after which the offset long is still unread.
		String repId = readRepIdOrIndirection(); 
		if (repId == null) {
			// The relative offset is measured from the position of the offset long itself.
			int indirection = get_offset() + read_long();
			try {
				repId = (String)(repositoryIdStore.get(indirection));
			} catch (Store.NoSuchElementException e) {
				throw new MARSHAL("RepID indirection @ "+(getBufferIndex() - getBufferStart()), 
								  1229125795, CompletionStatus.COMPLETED_MAYBE);
			}
		} else {
			
			// stringIndirection was set by readBytesForString to this ID's length offset.
			repositoryIdStore.add(stringIndirection, repId);
		}

		return repId;
	}
	

	/**
	 * Same scheme as read_repositoryId, with a separate store, so codebase and ID indirections
	 * never resolve to each other.
	 */
	protected final String read_codebase_URL() {
		// Codebase URLs are decoded with the char code set, not with the repository ID rules.
		String url = readStringOrIndirection(true);
		if (url == null) {
			// Ah, we have an indirection.
			int indirection = get_offset() + read_long();
			try {
				url = (String)(codebaseStore.get(indirection));
			} catch (Store.NoSuchElementException e) {
				throw new MARSHAL("Codebase indirection @ "+(getBufferIndex() - getBufferStart()), 
				                  1229125796, CompletionStatus.COMPLETED_MAYBE);
			}
		} else {
			// Registered under the offset of its length long for later indirections.
			codebaseStore.add(stringIndirection, url);
		}
		return url;
	}

	/**
	 * The DataInputStream spellings delegate to the standard reads.
	 */
	public Object read_Abstract() {
		return read_abstract_interface();
	}
    
    /**
     * Uses the full read_value path, including the value handler.
     */
    public Serializable read_Value() {
		return read_value();
	}

	/**
	 * The holder forms read into the holder's existing array, which must already be large enough
	 * for offset + length.
	 */
	public void read_any_array(AnySeqHolder seq, int offset, int length) {
		read_any_array(seq.value, offset, length);
	}
	public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
		read_boolean_array(seq.value, offset, length);
	}
	public void read_char_array(CharSeqHolder seq, int offset, int length) {
		read_char_array(seq.value, offset, length);
	}

	public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
		read_wchar_array(seq.value, offset, length);
	}

	public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
		read_octet_array(seq.value, offset, length);
	}
	public void read_short_array(ShortSeqHolder seq, int offset, int length) {
		read_short_array(seq.value, offset, length);
	}
	public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
		read_ushort_array(seq.value, offset, length);
	}

	public void read_long_array(LongSeqHolder seq, int offset, int length) {
		read_long_array(seq.value, offset, length);
	}
	public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
		read_ulong_array(seq.value, offset, length);
	}

	public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length) {
		read_ulonglong_array(seq.value, offset, length);
	}
	public void read_longlong_array(LongLongSeqHolder seq, int offset, int length) {
		read_longlong_array(seq.value, offset, length);
	}

	public void read_float_array(FloatSeqHolder seq, int offset, int length) {
		read_float_array(seq.value, offset, length);
	}
	public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
		read_double_array(seq.value, offset, length);
	}

	/**
	 * The CORBA repository ID of DataInputStream, reported as this stream's only truncatable ID.
	 */
	private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";
	private static String[] _type_ids = { _id };
	private static final long serialVersionUID = 0L;

	
	/**
	 * Returns the shared static array, so callers must not change it.
	 */
	public String[] _truncatable_ids() {
		return _type_ids;
	}

	/**
	 * Stream position used for value, string and repository ID indirection keys.
	 */
	public abstract int get_offset();
	
	/**
	 * End of the data in the current buffer; availableData compares positions with it.
	 */
	public abstract int getSize();
	
	/**
	 * Declared for subclasses; not used by the reads here.
	 */
	public abstract boolean isAtEnd();
	
	/**
	 * Interop settings consulted by readRepIdOrIndirection.
	 */
	public abstract Interop getInterop();

	/**
	 * Moves the position to the next multiple of the alignment, using the aligner when one is
	 * given.
	 */
	public abstract void toAlign(Aligner aligner, int position);
	
	/**
	 * Moves the position by n bytes; start_block passes -4 to put a long back.
	 */
	public abstract void skip(int n);

	/**
	 * Start of the current buffer; used with getBufferIndex to report positions in MARSHAL
	 * messages.
	 */
	public abstract int getBufferStart();
	
	/**
	 * Position within the current buffer, the index blockLength is compared against.
	 */
	public abstract int getBufferIndex();

	/**
	 * Called from close to release the buffer without touching the connection.
	 */
	public abstract void closeBuffer();

	/**
	 * May be null; most lazy lookups here then fall back to defaults.
	 */
	public abstract Connection getConnection();

	/**
	 * Reads one byte with no alignment or chunk checks; callers check availability first.
	 */
	public abstract byte fast_read_byte();

	/**
	 * Called by consumeEndian after the byte order octet is read.
	 */
	public abstract void setEndian(boolean littleEndian );
	
	/**
	 * Bytes left in the current buffer; read_wstring checks it for a char split across buffers.
	 */
	protected abstract int getCurrentRemaining();

	/**
	 * Makes at least length bytes available, refilling when needed.
	 */
	protected abstract int checkSize(int length);

	/**
	 * Set once useOldNestingDepths has asked the partner version, so the check runs only once per
	 * reader.
	 */
	protected boolean haveCheckedOldNestingDepths = false;
	/**
	 * Cached answer; meaningful only after the flag above is set.
	 */
	protected boolean useOldNestingDepths = false;
	
	/**
	 * Checks whether the partner uses old style nesting depth tags.
	 * The result is computed once from the partner version and cached.
	 */
	protected boolean useOldNestingDepths()
	{
		// The partner version is resolved from the Connection on first use, so the answer depends
		// on it being known by then.
		if (!haveCheckedOldNestingDepths)
		{
			useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());

			haveCheckedOldNestingDepths = true;
		}
		return useOldNestingDepths;
	}
	

	/**
	 * Marks a value whose header was read but whose state is left for the value handler; popLudcl
	 * tells the caller to pop the LUDCL stack afterwards.
	 */
	private static final class PendingReadMarker implements java.io.Serializable {

	     private static final long serialVersionUID = 1L ;
		 /**
		  * Set only when the header read took the LUDCL path.
		  */
		 private boolean popLudcl = false ;
		                   
	}

	/**
	* This inner class implements a map from interface classes to
	* a combination of codebase, typeid, stream classloader and actual
	* stub class. The map is weak, such that classes will be garbage
	* collected if they go out of scope.
	*/
	private static final class InterfaceClassToStubClassInfoCache {
		/**
		 * Keyed weakly by interface class, so entries vanish once the interface class is no longer
		 * reachable; each value is a list of stub class infos for different codebases, type IDs
		 * and loaders.
		 */
		private static final Map map = new WeakHashMap();
		/**
		 * Entries are registered with this queue so cleared ones can be removed from the map in
		 * processQueue.
		 */
		private static final ReferenceQueue queue = new ReferenceQueue();
    
	    // call only while holding the class lock
	    private static void processQueue() {
	
			// Drains the queue without blocking; an empty queue ends the loop at once.
			Value value = (Value) queue.poll();
			while (value != null) {
				// Each cleared entry removes itself from the map under its interface key.
				value.remove(map, ((Reference) value.getKey()).get());
				value = (Value) queue.poll();
			}
		}
	
		/**
		 * Synchronized on the class, so the map and queue are only touched by one thread at a
		 * time. Looks for a cached stub class matching the codebase, type ID and stream loader; on
		 * a miss it creates the reference through newObjRef and records the resulting class at the
		 * head of the interface's list.
		 */
		static synchronized org.omg.CORBA.Object createNewObjRef(Class iface, 
	                                                            com.ibm.rmi.IOR iorImpl, 
	                                                            String codebase, 
	                                                            String typeId,
	                                                            CDRReader reader) {
			ClassLoader streamLoader = reader.streamClassLoader;  

			// The list for this interface, or null when none is cached.
			DataValueListEntry entries = (DataValueListEntry) (map.get(iface));
			DataValueListEntry entry = entries; // list iterator

			ClassInfo info = null; 

			while (entry != null) {
			
				ClassInfo candidate = (ClassInfo) entry.getData();
	
				// The class argument is null, so matching depends only on codebase, type ID and
				// loader.
				if (candidate.matches(null, codebase, typeId, streamLoader)) { 
					info = candidate;
					break;
				}
	
				entry = entry.getNext();
			}
			org.omg.CORBA.Object object = null;
	              
			// A matching entry whose class has been cleared counts as a miss.
			if (info != null) {  
	        Class cls = info.getActualClass();
	        if (cls != null) {
				object = reader.newObjRef(iorImpl, cls,iface);
			}
			}     
			// Cleared entries are purged on every call.
			processQueue();
	              
			// A miss, or a cached class that produced nothing, falls back to a lookup driven by
			// the interface.
			if (object == null) {
				object = reader.newObjRef(iorImpl, null, iface);
	
				if (object != null) {
					Class objectClass = object.getClass();
	
					ClassInfo newInfo =  new ClassInfo(objectClass, null, codebase, typeId, streamLoader); 
	
					// reuse the weak key of the existing list for this interface
					Reference key = (null == entries) ? 
						new WeakReference(iface) : 
					(Reference) entries.getKey();
					
					// Reread after processQueue, which may have removed this interface's list.
					entries = (DataValueListEntry) (map.get(iface));
	
					// The new entry is prepended to the existing list, so the most recent stub
					// class is tried first.
					DataValueListEntry newEntry = 
						new WeakDataValueListEntry(key, 
							                          newInfo, 
							                          entries, 
							                          objectClass,
							                          queue);
					
					// The map now points at the new head of the list.
					map.put(iface, newEntry);
				}
			}
	
			return object;
		}
	
	}

	/**
	 * Drops the caches and releases the buffer; any later read that needs them fails, and the
	 * Connection stays open for other streams.
	 */
	public void close() throws IOException {
		// The connection is not closed here
		typeStore = null;
		tcsCConverter = null;
		tcsWConverter = null;
	    valueCache = null;
	    // Cleared before being dropped, so a caller that passed this map in through
	    // setSerializedFieldsInfo sees it emptied.
	    serializedFieldsInfo.clear();
	    serializedFieldsInfo = null;
	    deepCopyMap = null;

		// Release the buffer, but NOT the connection
		closeBuffer();
	}
	/**
	 * Readers cannot be Java-serialized; any attempt logs an ffdc and raises
	 * NotSerializableException.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		NotSerializableException ex = new NotSerializableException(this.getClass().getName());
		Trc.ffdc(ex, CLASS, "writeObject:3484");
		throw ex;
	}


	/**
	 * Absolute end index of the current chunk, or maxBlockLength outside a chunk.
	 */
	public long getBlockLength() {
		return blockLength;
	}
	/**
	 * Lets a value handler position chunk state directly; the value must follow the same absolute
	 * index convention.
	 */
	public void setBlockLength(long newBlockLength) {
		blockLength = newBlockLength;
	}

	/**
	 * Enables the collocated -16 tag handling and deepCopyMap linking.
	 */
	public void setIsCollocated( boolean value){
		
		isCollocated = value;
	}

	public boolean getIsCollocated(){
		return isCollocated;	
	}

	// Per-thread stack of latest user-defined class loaders (LUDCL)
	private static ThreadLocal threadLocalStack = new ThreadLocal() {
		// Each thread gets its own empty stack, so LUDCL pushes never cross threads.
		protected Object initialValue() {
			return new Stack();
		}
	};
	
	
	/**
	 * Per-thread depth counter; each pushed LUDCL records it so popLUDCL only removes entries
	 * pushed at the current depth.
	 */
	private static ThreadLocal recurseCounter = new ThreadLocal() {
		protected Object initialValue() {
			return Integer.valueOf(0);
		}
	};
	
	/**
	 * Raises the counter on every call, even when nothing is pushed; each call must be matched by
	 * a popLUDCL.
	 */
	public static ClassLoader peekLUDCL() {
		incrementRecursiveCallCounter();
		return peekLUDCLNoIncrement();
	}
   
	/**
	 * Reads the top loader without changing the counter; null when the stack is empty.
	 */
	public static ClassLoader peekLUDCLNoIncrement() {
		Stack localstack=(Stack)threadLocalStack.get();
        
		// Looks only at the top entry, the most recent push on this thread.
		if(!localstack.empty()) {	
			return ((LUDCLWrapper)localstack.peek()).getLudcl();
		} else {
			return null ;
		}    	
	}
	/**
	 * Returns the new depth.
	 */
	public static int incrementRecursiveCallCounter() {
		int counter = ((Integer)recurseCounter.get()).intValue();
		recurseCounter.set(++counter);
		return counter;
	}
	/**
	 * Returns the new depth.
	 */
	public static int decrementRecursiveCallCounter() {
		int counter = ((Integer)recurseCounter.get()).intValue();
		recurseCounter.set(--counter);
		return counter;
	}
	/**
	 * Always lowers the counter, but pops only if the top entry was pushed at the current depth.
	 * For example, a push at depth 1, a nested peek raising it to 2, then a nested pop leaves the
	 * entry because 1 differs from 2; the outer pop at depth 1 then removes it.
	 */
	public static ClassLoader popLUDCL() {
		Stack localstack = (Stack)threadLocalStack.get();
		ClassLoader topLoader = null;
	
		// An empty stack only lowers the counter.
		if (!localstack.empty()) {
			// Pop only if the top of the stack was pushed during this recursion level
			if(((LUDCLWrapper)localstack.peek()).getRecursiveCount() == ((Integer)recurseCounter
					.get()).intValue()) {
				// The returned loader is null when no entry matched this depth.
				topLoader = ((LUDCLWrapper)localstack.pop()).getLudcl();
			}
		}
		// Runs whether or not anything was popped, balancing the earlier increment.
		decrementRecursiveCallCounter();
		return topLoader;
	}

    /**
     * Records the loader with the current depth; with incrementRecurseCount set the depth is
     * raised first, so this push and its pop form their own level.
     */
    public static void  pushLUDCL(ClassLoader loader, boolean incrementRecurseCount) {
		Stack localStack=(Stack)threadLocalStack.get(); 

		// The value reads pass false, because peekLUDCL has already raised the counter.
		if (incrementRecurseCount) {
			incrementRecursiveCallCounter();
		}
		// The depth stored here decides which popLUDCL call removes the entry.
		localStack.push(new LUDCLWrapper(loader, ((Integer)recurseCounter.get()).intValue()));
    }
  
	/**
	 * Pairs a pushed loader with the depth at which it was pushed.
	 */
	private static class LUDCLWrapper{
		/**
		 * May be null when no user-defined loader is found.
		 */
		private ClassLoader ludcl;
		private int recursiveCount;

		/**
		 * The count is fixed at push time and never changes.
		 */
		public LUDCLWrapper(ClassLoader ludcl, int recurseCount){
			this.ludcl = ludcl;
			recursiveCount = recurseCount;
		}

		public ClassLoader getLudcl(){
			return ludcl;
		}

		public int getRecursiveCount(){
			return recursiveCount;
		}
	}

	/**
	 * Obtained once under this code's privileges and shared by every reader.
	 */
	private static final LoaderRetriever latestLoaderRetriever =
		AccessController.doPrivileged(LoaderRetrieverFactory.ACCESS_ACTION).getLatest();

	/**
	 * Asks the shared retriever for the latest user-defined loader on the current call stack.
	 */
	public static ClassLoader latestUserDefinedLoader() {
		return latestLoaderRetriever.getUserDefinedLoader();
	}

	/**
	 * Returns this thread's live stack, not a copy, so changes made by the caller affect later
	 * pushes and pops.
	 */
	Stack getludclStack(){
		return (Stack)threadLocalStack.get();
	}

}
