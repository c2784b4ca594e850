/*
 * Serves as the base ORB: it keeps the properties given to ORB.init, a subcontract registry,
 * registered value factories and a table of connected servants, and it makes anys and TypeCodes.
 * The static block installs this library's Util, Stub and PortableRemoteObject delegates as system
 * defaults unless they are set already. connect gives a servant a fresh key in that table and an
 * IOR naming the local host, then installs a ClientDelegate on it. disconnect finds the key
 * through that delegate, so it needs an object that connect has handled. The table and the factory
 * map are each guarded by their own monitor.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.ClientDelegate;

import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

/**
 * The base of the ORB chain: the settings given to ORB.init, the subcontract registry that hands out
 * client delegates, the registered value factories and the connected objects. The ORB operations
 * that no part of this library uses (DII, initial references, contexts) are not implemented.
 */
public class ORB extends org.omg.CORBA_2_3.ORB {
    static {
        // javax.rmi.PortableRemoteObject, javax.rmi.CORBA.Util and Stub read these when first used
        setIfUnset("javax.rmi.CORBA.PortableRemoteObjectClass", "com.ibm.CORBA.iiop.UtilDelegateImpl");
        setIfUnset("javax.rmi.CORBA.UtilClass", "com.ibm.CORBA.iiop.UtilDelegateImpl");
        setIfUnset("javax.rmi.CORBA.StubClass", "com.ibm.CORBA.iiop.StubDelegateImpl");
    }

    /**
     * Replaced, not merged, when set_parameters gets a non-null set; getIntProperty reads it
     * first.
     */
    protected Properties props = new Properties();
    private final SubcontractRegistry subcontractRegistry = new SubcontractRegistry(this);
    private final HashMap valueFactories = new HashMap();
    /** The objects connected to this ORB, by object key. */
    protected final HashMap localObjects = new HashMap();
    /**
     * A random 64-bit number in hex plus a slash, so keys from different ORB instances are very
     * unlikely to collide; keyCount then numbers them as prefix/1, prefix/2 and so on.
     */
    private final String keyPrefix = Long.toHexString(new Random().nextLong()) + "/";
    /**
     * Changed only in connect under the localObjects lock; the pre-increment makes the first key
     * end in 1.
     */
    private int keyCount;

    private static void setIfUnset(String name, String value) {
        // A setting given on the command line or set earlier always wins over these defaults.
        if (System.getProperty(name) == null)
            System.setProperty(name, value);
    }

    protected void set_parameters(String[] args, Properties props) {
        // A null set keeps the current Properties, so lookups fall back to system properties and
        // defaults; args are not read.
        if (props != null)
            this.props = props;
    }

    protected void set_parameters(java.applet.Applet app, Properties props) {
        // The applet is ignored; only the properties are taken.
        set_parameters((String[]) null, props);
    }

    /** An integer setting of ORB.init's properties, or the system property of that name, else dflt. */
    protected int getIntProperty(String name, int dflt) {
        // ORB.init's properties take precedence; the system property is only the default of that
        // lookup.
        String value = props.getProperty(name, System.getProperty(name));
        // Integer.decode accepts decimal, 0x hex and leading-zero octal after trimming, so " 0x10
        // " gives 16; a malformed value throws NumberFormatException instead of returning dflt.
        return value == null ? dflt : Integer.decode(value.trim()).intValue();
    }

    public Object getSubcontractRegistry() {
        return subcontractRegistry;
    }

    /**
     * Gives the object an IOR with a fresh object key and a delegate holding it as servant, and
     * keeps it until disconnect.
     */
    public void connect(org.omg.CORBA.Object obj) {
        // Only an ObjectImpl can take a delegate, so any other object fails with BAD_PARAM before
        // a key is used up.
        if (!(obj instanceof ObjectImpl))
            throw new BAD_PARAM("not an ObjectImpl: " + obj, 0, CompletionStatus.COMPLETED_NO);
        ObjectImpl servant = (ObjectImpl) obj;
        ObjectKey key;
        // The counter increment and the put share one lock, so two concurrent connects never get
        // the same key.
        synchronized (localObjects) {
            key = new ObjectKey((keyPrefix + (++keyCount)).getBytes());
            localObjects.put(key, servant);
        }
        IOR ior = new IOR(this, servant._ids()[0], new Profile("127.0.0.1", 0, key));
        servant._set_delegate(new ClientDelegate(this, ior, servant));
    }

    public void disconnect(org.omg.CORBA.Object obj) {
        // Expects the delegate that connect installed; an object holding another delegate type
        // fails the cast.
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) obj)._get_delegate();
        synchronized (localObjects) {
            // The key read back from the profile matches the one put in connect by value, because
            // ObjectKey compares octets. The servant keeps its delegate.
            localObjects.remove(delegate.getIOR().getProfile().getObjectKeyObject());
        }
    }

    public ValueFactory register_value_factory(String id, ValueFactory factory) {
        synchronized (valueFactories) {
            // Returns the factory previously registered under that id, or null; a later
            // registration replaces the earlier one.
            return (ValueFactory) valueFactories.put(id, factory);
        }
    }

    public ValueFactory lookup_value_factory(String id) {
        synchronized (valueFactories) {
            return (ValueFactory) valueFactories.get(id);
        }
    }

    public Any create_any() {
        return new AnyImpl(this);
    }

    public OutputStream create_output_stream() {
        // Streams are not made at this level; callers get NO_IMPLEMENT unless a subclass supplies
        // them.
        throw new NO_IMPLEMENT("not supported by this ORB class");
    }

    public TypeCode get_primitive_tc(TCKind kind) {
        return TypeCodeImpl.primitive(kind.value());
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        return new TypeCodeImpl(TCKind._tk_struct, id, name, members);
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminatorType, UnionMember[] members) {
        // The union and enum constructors are told apart from the others by their argument types,
        // not by a TCKind.
        return new TypeCodeImpl(id, name, discriminatorType, members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        return new TypeCodeImpl(id, name, members);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode originalType) {
        return new TypeCodeImpl(TCKind._tk_alias, id, name, originalType);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        return new TypeCodeImpl(TCKind._tk_except, id, name, members);
    }

    public TypeCode create_interface_tc(String id, String name) {
        return new TypeCodeImpl(TCKind._tk_objref, id, name);
    }

    public TypeCode create_string_tc(int bound) {
        // A bound of 0 means an unbounded string, as in CORBA.
        return new TypeCodeImpl(TCKind._tk_string, bound, null);
    }

    public TypeCode create_wstring_tc(int bound) {
        return new TypeCodeImpl(TCKind._tk_wstring, bound, null);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode elementType) {
        return new TypeCodeImpl(TCKind._tk_sequence, bound, elementType);
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        // The offset counts the enclosing TypeCodes up to the one the sequence refers back to.
        return TypeCodeImpl.recursiveSequence(bound, offset);
    }

    public TypeCode create_array_tc(int length, TypeCode elementType) {
        return new TypeCodeImpl(TCKind._tk_array, length, elementType);
    }

    /**
     * Initial references, stringified references, DII lists, contexts and deferred requests all
     * throw NO_IMPLEMENT from here to the end of the class.
     */
    public String[] list_initial_services() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) {
        throw new NO_IMPLEMENT();
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        throw new NO_IMPLEMENT();
    }

    public NVList create_list(int count) {
        throw new NO_IMPLEMENT();
    }

    public NamedValue create_named_value(String s, Any any, int flags) {
        throw new NO_IMPLEMENT();
    }

    public ExceptionList create_exception_list() {
        throw new NO_IMPLEMENT();
    }

    public ContextList create_context_list() {
        throw new NO_IMPLEMENT();
    }

    public Context get_default_context() {
        throw new NO_IMPLEMENT();
    }

    public Environment create_environment() {
        throw new NO_IMPLEMENT();
    }

    public void send_multiple_requests_oneway(Request[] req) {
        throw new NO_IMPLEMENT();
    }

    public void send_multiple_requests_deferred(Request[] req) {
        throw new NO_IMPLEMENT();
    }

    public boolean poll_next_response() {
        throw new NO_IMPLEMENT();
    }

    public Request get_next_response() {
        throw new NO_IMPLEMENT();
    }
}
