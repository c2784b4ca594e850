package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.util.RepositoryId;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;

/**
 * Describes a field of the sender's class by the ValueMember of its full value description,
 * when the field is read or skipped without a local field: how it is marshaled comes from the
 * member's TypeCode, its class from the member's id.
 */
public class ValueMemberWrapper implements ClassDescription {
    private static final long PRIMITIVE_KINDS = 1L << TCKind._tk_short | 1L << TCKind._tk_long
        | 1L << TCKind._tk_longlong | 1L << TCKind._tk_octet | 1L << TCKind._tk_boolean | 1L << TCKind._tk_float
        | 1L << TCKind._tk_double | 1L << TCKind._tk_char | 1L << TCKind._tk_wchar;

    private ValueMember valueMember = null;
    private ClassLoader preferredCL = null;

    public void setPreferredCL(ClassLoader loader) {
        this.preferredCL = loader;
    }

    public void setValueMember(ValueMember member) {
        this.valueMember = member;
    }

    /** Forgets the member that the wrapper describes. */
    public void reset() {
        this.valueMember = null;
    }

    /** Whether a TypeCode kind is that of a primitive field. */
    static boolean isPrimitive(int kind) {
        return (PRIMITIVE_KINDS >>> kind & 1L) != 0;
    }

    private int kind() {
        return valueMember.type.kind().value();
    }

    public boolean isPrimitive() {
        return isPrimitive(kind());
    }

    /** The local class of the member, or null when there is none. */
    public Class<?> getType() {
        try {
            return RepositoryId.get(valueMember.id).getClassFromType(null, preferredCL);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public boolean isValueType(CDRReader s) {
        return kind() == TCKind._tk_value || kind() == TCKind._tk_value_box;
    }

    public boolean isRemoteInterface() {
        return kind() == TCKind._tk_objref;
    }

    public boolean isAbstractInterface(CDRReader s) {
        return kind() == TCKind._tk_abstract_interface;
    }

    public boolean isAny() {
        return kind() == TCKind._tk_any;
    }
}
