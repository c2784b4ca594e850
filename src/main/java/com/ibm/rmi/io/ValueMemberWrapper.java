package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ValueMember;

/**
 * Describes a field of the sender's class by the ValueMember of its full value description,
 * when the field is read or skipped without a local field.
 */
public class ValueMemberWrapper implements ClassDescription {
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

    public boolean isPrimitive() {
        throw new NO_IMPLEMENT("gap: ValueMemberWrapper.isPrimitive");
    }

    /** The local class of the member, or null when there is none. */
    public Class<?> getType() {
        throw new NO_IMPLEMENT("gap: ValueMemberWrapper.getType");
    }

    public boolean isValueType(CDRReader s) {
        throw new NO_IMPLEMENT("gap: ValueMemberWrapper.isValueType");
    }

    public boolean isRemoteInterface() {
        throw new NO_IMPLEMENT("gap: ValueMemberWrapper.isRemoteInterface");
    }

    public boolean isAbstractInterface(CDRReader s) {
        throw new NO_IMPLEMENT("gap: ValueMemberWrapper.isAbstractInterface");
    }

    public boolean isAny() {
        throw new NO_IMPLEMENT("gap: ValueMemberWrapper.isAny");
    }
}
