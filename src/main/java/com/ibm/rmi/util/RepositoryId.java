package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Repository ids: the value tags that announce them, their creation for Java classes, and the
 * parsing of an id back into its parts.
 */
public class RepositoryId {
    /** The repository id of the class-description value (javax.rmi.CORBA.ClassDesc). */
    public static final String kClassDescValueRepID =
        "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    private static final String kValuePrefix = "RMI:";

    private final String repId;

    private RepositoryId(String repId) {
        this.repId = repId;
    }

    /** The prefix of the repository ids of RMI values. */
    public static String getKValuePrefix() {
        return kValuePrefix;
    }

    public static String escape(String repId) {
        throw new NO_IMPLEMENT("gap: RepositoryId.escape");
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

    public static String createForAnyType(Class type) {
        throw new NO_IMPLEMENT("gap: RepositoryId.createForAnyType");
    }

    public static String createForAnyType(Class type, boolean flag, short major, short minor) {
        throw new NO_IMPLEMENT("gap: RepositoryId.createForAnyType");
    }

    public static RepositoryId get(String repId) {
        return new RepositoryId(repId);
    }

    /**
     * Tells whether a value of the class must be read with the sender's full value description.
     */
    public static boolean useFullValueDescription(Class clazz, String repId, boolean sunUID,
            short major, short minor) {
        throw new NO_IMPLEMENT("gap: RepositoryId.useFullValueDescription");
    }

    public boolean isProxy() {
        throw new NO_IMPLEMENT("gap: RepositoryId.isProxy");
    }

    public boolean isIDLType() {
        throw new NO_IMPLEMENT("gap: RepositoryId.isIDLType");
    }

    public boolean isSequence() {
        throw new NO_IMPLEMENT("gap: RepositoryId.isSequence");
    }

    public Class getClassFromType(Class expectedType, String codebase, ClassLoader loader,
            short major, short minor) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("gap: RepositoryId.getClassFromType");
    }

    public Class getClassFromType(String codebase, ClassLoader loader)
            throws ClassNotFoundException {
        throw new NO_IMPLEMENT("gap: RepositoryId.getClassFromType");
    }

    public Class getClassFromType() throws ClassNotFoundException {
        throw new NO_IMPLEMENT("gap: RepositoryId.getClassFromType");
    }

    /** The serialization UID that the id carries, as its hexadecimal text. */
    public String getSerialVersionUID() {
        throw new NO_IMPLEMENT("gap: RepositoryId.getSerialVersionUID");
    }

    public String getClassName() {
        throw new NO_IMPLEMENT("gap: RepositoryId.getClassName");
    }

    public String toString() {
        return repId;
    }
}
