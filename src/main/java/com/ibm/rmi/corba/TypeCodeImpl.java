package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRReader;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * The TypeCodes of this ORB, and their decoding from a stream.
 */
public class TypeCodeImpl extends TypeCode {

    /** Reads a TypeCode, its kind first. */
    public static TypeCode readTypeCode(CDRReader in, Object unused) {
        int kindTag = in.read_long();
        return readTypeCode(in, kindTag, unused);
    }

    /** Reads the rest of a TypeCode whose kind the caller has already read. */
    public static TypeCode readTypeCode(CDRReader in, int kindTag, Object unused) {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.readTypeCode");
    }

    public boolean equal(TypeCode tc) {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.equal");
    }

    public boolean equivalent(TypeCode tc) {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.equivalent");
    }

    public TypeCode get_compact_typecode() {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.get_compact_typecode");
    }

    public TCKind kind() {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.kind");
    }

    public String id() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.id");
    }

    public String name() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.name");
    }

    public int member_count() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.member_count");
    }

    public String member_name(int index) throws BadKind, Bounds {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.member_name");
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.member_type");
    }

    public Any member_label(int index) throws BadKind, Bounds {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.member_label");
    }

    public TypeCode discriminator_type() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.discriminator_type");
    }

    public int default_index() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.default_index");
    }

    public int length() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.length");
    }

    public TypeCode content_type() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.content_type");
    }

    public short fixed_digits() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.fixed_digits");
    }

    public short fixed_scale() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.fixed_scale");
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.member_visibility");
    }

    public short type_modifier() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.type_modifier");
    }

    public TypeCode concrete_base_type() throws BadKind {
        throw new NO_IMPLEMENT("gap: TypeCodeImpl.concrete_base_type");
    }
}
