package com.ibm.rmi.util;

import com.ibm.rmi.iiop.CDRReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Repository ids: the value tags that announce them, their creation for Java classes, and the
 * parsing of an id back into its parts. An RMI id is "RMI:" class name ":" hash [":" SUID], the
 * hash being that of the Java-to-IDL mapping; an IDL id is "IDL:" scoped name ":" version.
 */
public class RepositoryId {
    /** The repository id of the class-description value (javax.rmi.CORBA.ClassDesc). */
    public static final String kClassDescValueRepID =
        "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    private static final String kValuePrefix = "RMI:";
    private static final String kIDLPrefix = "IDL:";
    private static final String kWStringValueRepID = "IDL:omg.org/CORBA/WStringValue:1.0";

    private static final Map idCache = new WeakHashMap();

    private static final Class[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class,
        int.class, long.class, float.class, double.class, void.class};

    private final String repId;
    // for RMI ids: the class name (unescaped), the hash and the SUID as hex text
    private String className;
    private String hash;
    private String suid;

    private RepositoryId(String repId) {
        this.repId = repId;
        if (repId.startsWith(kValuePrefix)) {
            int end = repId.indexOf(':', kValuePrefix.length());
            if (end < 0)
                end = repId.length();
            className = unescape(repId.substring(kValuePrefix.length(), end));
            if (end < repId.length()) {
                int next = repId.indexOf(':', end + 1);
                hash = next < 0 ? repId.substring(end + 1) : repId.substring(end + 1, next);
                suid = next < 0 ? hash : repId.substring(next + 1);
            }
        } else if (repId.startsWith(kIDLPrefix)) {
            className = idlClassName(repId);
        }
        // the ids of String and Class values name these classes again
        if (repId.equals(kWStringValueRepID))
            className = String.class.getName();
        else if (repId.equals(kClassDescValueRepID))
            className = Class.class.getName();
    }

    /** The prefix of the repository ids of RMI values. */
    public static String getKValuePrefix() {
        return kValuePrefix;
    }

    /** Replaces each character outside ISO 8859-1 by \U and its four hexadecimal digits. */
    public static String escape(String repId) {
        StringBuffer buf = null;
        for (int i = 0; i < repId.length(); i++) {
            char c = repId.charAt(i);
            if (c > 0xff) {
                if (buf == null)
                    buf = new StringBuffer(repId.substring(0, i));
                String hex = Integer.toHexString(c).toUpperCase();
                buf.append("\\U").append("0000".substring(hex.length())).append(hex);
            } else if (buf != null) {
                buf.append(c);
            }
        }
        return buf == null ? repId : buf.toString();
    }

    private static String unescape(String name) {
        int i = name.indexOf("\\U");
        while (i >= 0 && i + 6 <= name.length()) {
            char c = (char) Integer.parseInt(name.substring(i + 2, i + 6), 16);
            name = name.substring(0, i) + c + name.substring(i + 6);
            i = name.indexOf("\\U", i + 1);
        }
        return name;
    }

    /** Bit 0 of a value tag: a codebase URL follows. */
    public static boolean isCodeBasePresent(int valueTag) {
        return (valueTag & 0x00000001) == 1;
    }

    /** Bits 1 and 2 of a value tag: 0 no type information, 2 one repository id, 6 a list of them. */
    public static int getTypeInfo(int valueTag) {
        return valueTag & 0x00000006;
    }

    /** Bit 3 of a value tag: the value is chunked. */
    public static boolean isChunkedEncoding(int valueTag) {
        return (valueTag & 0x00000008) != 0;
    }

    /**
     * The repository id of a class sent as a value: WStringValue for String, the ClassDesc id for
     * Class, the Helper's id for IDL entities, else the RMI id. No class (null) gives "".
     */
    public static String createForAnyType(Class type) {
        if (type == null)
            return "";
        synchronized (idCache) {
            String id = (String) idCache.get(type);
            if (id != null)
                return id;
        }
        String id;
        if (type == String.class)
            id = kWStringValueRepID;
        else if (type == Class.class)
            id = kClassDescValueRepID;
        else if (IDLEntity.class.isAssignableFrom(type))
            id = createForIDLType(type);
        else
            id = createForRMIType(type);
        synchronized (idCache) {
            idCache.put(type, id);
        }
        return id;
    }

    /** As createForAnyType(Class): every partner version gets the same ids. */
    public static String createForAnyType(Class type, boolean flag, short major, short minor) {
        return createForAnyType(type);
    }

    // The id that the Helper of the class or of a superclass gives, else one made of the class name
    private static String createForIDLType(Class type) {
        for (Class cl = type; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            try {
                Class helper = Class.forName(cl.getName() + "Helper", true, cl.getClassLoader());
                return (String) helper.getMethod("id", new Class[0]).invoke(null, new Object[0]);
            } catch (Exception e) {
                // no usable Helper: try the superclass
            }
        }
        return kIDLPrefix + type.getName().replace('.', '/') + ":1.0";
    }

    private static String createForRMIType(Class type) {
        Class element = type;
        while (element.isArray())
            element = element.getComponentType();
        long hash = element.isPrimitive() ? 0 : computeHash(element);
        java.io.ObjectStreamClass desc = java.io.ObjectStreamClass.lookup(type);
        long suid = desc == null ? hash : desc.getSerialVersionUID();
        String id = kValuePrefix + escape(type.getName()) + ":" + toHex(hash);
        if (suid != hash)
            id += ":" + toHex(suid);
        return id;
    }

    private static String toHex(long value) {
        String hex = Long.toHexString(value).toUpperCase();
        return "0000000000000000".substring(hex.length()) + hex;
    }

    /**
     * The Java-to-IDL hash of a class: 0 when it is not serializable or an interface, 1 when it is
     * Externalizable, else the SHA-1 of the superclass's hash, 1 or 2 (2 with a private writeObject)
     * and the name and descriptor of each serializable field in the order of their names.
     */
    private static long computeHash(Class cl) {
        if (cl == null || cl.isInterface() || !Serializable.class.isAssignableFrom(cl))
            return 0;
        if (Externalizable.class.isAssignableFrom(cl))
            return 1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(computeHash(cl.getSuperclass()));
            out.writeInt(com.ibm.rmi.io.ObjectStreamClass.lookup(cl, false).hasWriteObject() ? 2 : 1);
            ObjectStreamField[] fields = java.io.ObjectStreamClass.lookup(cl).getFields();
            Arrays.sort(fields, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((ObjectStreamField) a).getName().compareTo(((ObjectStreamField) b).getName());
                }
            });
            for (int i = 0; i < fields.length; i++) {
                out.writeUTF(fields[i].getName());
                out.writeUTF(fields[i].isPrimitive() ? String.valueOf(fields[i].getTypeCode())
                    : fields[i].getTypeString());
            }
            out.flush();
            byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            long hash = 0;
            for (int i = 0; i < 8; i++)
                hash |= (sha[i] & 0xffL) << (8 * i);
            return hash;
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    // "IDL:omg.org/CosNaming/NameComponent:1.0" names org.omg.CosNaming.NameComponent: a leading
    // prefix with dots is reversed, the scopes become packages.
    private static String idlClassName(String id) {
        int end = id.lastIndexOf(':');
        String name = id.substring(kIDLPrefix.length(), end > kIDLPrefix.length() ? end : id.length());
        int slash = name.indexOf('/');
        String first = slash < 0 ? name : name.substring(0, slash);
        if (first.indexOf('.') >= 0) {
            String[] parts = first.split("\\.");
            StringBuffer reversed = new StringBuffer();
            for (int i = parts.length - 1; i >= 0; i--)
                reversed.append(parts[i]).append(i > 0 ? "." : "");
            name = reversed + (slash < 0 ? "" : name.substring(slash));
        }
        return name.replace('/', '.');
    }

    public static RepositoryId get(String repId) {
        return new RepositoryId(repId);
    }

    /**
     * Tells whether a value of the class must be read with the sender's full value description:
     * when the hash of the sender's id differs from that of the local class.
     */
    public static boolean useFullValueDescription(Class clazz, String repId, boolean sunUID,
            short major, short minor) {
        String localHash = get(createForAnyType(clazz)).hash;
        return localHash == null || !localHash.equals(get(repId).hash);
    }

    /** Whether the id names a dynamic proxy class. */
    public boolean isProxy() {
        if (!repId.startsWith(kValuePrefix))
            return false;
        return className.substring(className.lastIndexOf('.') + 1).startsWith("$Proxy");
    }

    public boolean isIDLType() {
        return repId.startsWith(kIDLPrefix);
    }

    public boolean isSequence() {
        return repId.startsWith(kValuePrefix) && className.startsWith("[");
    }

    /**
     * The class of the id, the expected class when it has the id's class name, else loaded as
     * getClassFromType(codebase, loader) does.
     */
    public Class getClassFromType(Class expectedType, String codebase, ClassLoader loader,
            short major, short minor) throws ClassNotFoundException {
        if (expectedType != null && expectedType.getName().equals(className))
            return expectedType;
        return getClassFromType(codebase, loader);
    }

    /**
     * Loads the class of the id through the stream's loader, the latest user-defined loader and
     * then the codebase (java.rmi.server.RMIClassLoader).
     */
    public Class getClassFromType(String codebase, ClassLoader loader)
            throws ClassNotFoundException {
        if (className == null)
            throw new ClassNotFoundException("No class for repository id " + repId);
        return loadClass(className, codebase, loader);
    }

    public Class getClassFromType() throws ClassNotFoundException {
        return getClassFromType(null, null);
    }

    static Class loadClass(String name, String codebase, ClassLoader loader) throws ClassNotFoundException {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i].getName().equals(name))
                return PRIMITIVES[i];
        }
        ClassLoader[] loaders = {loader, CDRReader.latestUserDefinedLoader()};
        for (int i = 0; i < loaders.length; i++) {
            if (loaders[i] != null) {
                try {
                    return Class.forName(name, false, loaders[i]);
                } catch (ClassNotFoundException e) {
                    // try the next way
                }
            }
        }
        try {
            return RMIClassLoader.loadClass(codebase, name, null);
        } catch (MalformedURLException e) {
            throw new ClassNotFoundException(name + " from codebase " + codebase, e);
        }
    }

    /** The serialization UID that the id carries, as its hexadecimal text. */
    public String getSerialVersionUID() {
        return suid;
    }

    public String getClassName() {
        return className;
    }

    public String toString() {
        return repId;
    }
}
