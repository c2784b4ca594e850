/*
 * Implements TypeCode as one class for every kind: a kind number plus the fields that kind uses,
 * with bitmasks over kind numbers deciding which accessors, CDR parameters and comparisons apply.
 * Constructors build TypeCodes in memory and link recursive sequences to their enclosing struct or
 * union. read and write convert to and from CDR, putting each complex kind's parameters in an
 * encapsulation and tracking absolute positions in the outermost stream, so indirections resolve
 * across nested encapsulations. equal and equivalent walk two TypeCodes together, remembering the
 * pairs in progress so recursive types end, and get_compact_typecode copies one with its names
 * blanked.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.UserException;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * The TypeCodes of this ORB, and their CDR form. Complex kinds are read and written as encapsulations; an
 * indirection (kind 0xffffffff, then an offset from the offset field) names a TypeCode at a position of the
 * outermost stream, which the reader keeps in its type store.
 */
public class TypeCodeImpl extends TypeCode {
    /**
     * Kind tag for an indirection: the next long is an offset, counted from that long's own
     * position, to a TypeCode already in the stream.
     */
    private static final int INDIRECTION = -1;

    /**
     * Kinds with a repository id and a name; these are also the only kinds that write records for
     * later indirection.
     */
    private static final long ID_KINDS = bits(new int[] {TCKind._tk_objref, TCKind._tk_struct, TCKind._tk_union,
        TCKind._tk_enum, TCKind._tk_alias, TCKind._tk_except, TCKind._tk_value, TCKind._tk_value_box,
        TCKind._tk_native, TCKind._tk_abstract_interface});
    /**
     * Kinds whose parameters travel in an encapsulation after the kind. String, wstring and fixed
     * carry theirs inline, and the other kinds have none.
     */
    private static final long ENCAPSULATED = ID_KINDS | bits(new int[] {TCKind._tk_sequence, TCKind._tk_array});
    /**
     * The kinds for which length() answers.
     */
    private static final long LENGTH_KINDS = bits(new int[] {TCKind._tk_string, TCKind._tk_wstring,
        TCKind._tk_sequence, TCKind._tk_array});
    /**
     * The kinds for which content_type() answers.
     */
    private static final long CONTENT_KINDS = bits(new int[] {TCKind._tk_sequence, TCKind._tk_array,
        TCKind._tk_alias, TCKind._tk_value_box});
    /**
     * Kinds with member lists: enum has names only, union adds labels, and value adds
     * visibilities.
     */
    private static final long MEMBER_KINDS = bits(new int[] {TCKind._tk_struct, TCKind._tk_union, TCKind._tk_enum,
        TCKind._tk_except, TCKind._tk_value});

    private final int kind;
    /**
     * Stays empty for kinds without an id, which id() and name() refuse anyway.
     */
    private String id = "";
    private String name = "";
    private String[] memberNames;
    private TypeCode[] memberTypes;
    private Any[] labels;
    private short[] visibilities;
    private TypeCode discriminator;
    /**
     * -1 means the union has no default member.
     */
    private int defaultIndex = -1;
    /**
     * The bound of a string, wstring or sequence, with 0 meaning unbounded, or an array's element
     * count.
     */
    private int length;
    private TypeCode content;
    private short modifier;
    private TypeCode concreteBase;
    private short digits;
    private short scale;
    // create_recursive_sequence_tc: the enclosing struct or union, counted outwards, that is the content
    private int recursionOffset;

    /**
     * Sets one bit per kind: kinds 2 and 5 give 0b100100 = 36. Each kind has to be below 64 to fit
     * in a long.
     */
    private static long bits(int[] kinds) {
        long mask = 0;
        for (int i = 0; i < kinds.length; i++)
            mask |= 1L << kinds[i];
        return mask;
    }

    private static boolean is(long kinds, int kind) {
        // Java masks a long shift count to 6 bits, so a kind of 64 or more would test the wrong
        // bit; read and primitive check the range first.
        return (kinds >>> kind & 1L) != 0;
    }

    private TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    /** The TypeCode of a kind without parameters; string and wstring are unbounded. */
    public static TypeCodeImpl primitive(int kind) {
        // Fixed needs digits and scale, and the encapsulated kinds need ids, contents or members.
        // That leaves only kinds without parameters, plus string and wstring with length 0,
        // meaning unbounded.
        if (kind < 0 || kind > TCKind._tk_abstract_interface || kind == TCKind._tk_fixed
                || is(ENCAPSULATED, kind))
            throw new BAD_PARAM("TCKind " + kind + " is not primitive", 0, CompletionStatus.COMPLETED_NO);
        return new TypeCodeImpl(kind);
    }

    /** objref, native or abstract_interface. */
    public TypeCodeImpl(int kind, String id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    /** string and wstring (content null), sequence and array. */
    public TypeCodeImpl(int kind, int length, TypeCode content) {
        this.kind = kind;
        this.length = length;
        this.content = content;
    }

    /** alias and value_box. */
    public TypeCodeImpl(int kind, String id, String name, TypeCode content) {
        this(kind, id, name);
        this.content = content;
    }

    /** struct and except. */
    public TypeCodeImpl(int kind, String id, String name, StructMember[] members) {
        this(kind, id, name);
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
        }
        // Links recursive sequences among the members that point back to this struct, now that it
        // exists.
        resolveRecursion();
    }

    /** enum. */
    public TypeCodeImpl(String id, String name, String[] members) {
        this(TCKind._tk_enum, id, name);
        // The names are cloned, so later changes to the caller's array do not reach this TypeCode.
        memberNames = members.clone();
    }

    /** union; the member whose label is the octet 0 is the default one. */
    public TypeCodeImpl(String id, String name, TypeCode discriminator, UnionMember[] members) {
        this(TCKind._tk_union, id, name);
        this.discriminator = discriminator;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            labels[i] = members[i].label;
            // A member with an octet label is the default; if several have one, the last becomes
            // the default.
            if (labels[i].type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
        resolveRecursion();
    }

    /** A sequence of the struct or union that encloses it offset levels out (create_recursive_sequence_tc). */
    public static TypeCodeImpl recursiveSequence(int bound, int offset) {
        // Content stays null until the struct or union at that offset is constructed and
        // resolveRecursion links it.
        TypeCodeImpl tc = new TypeCodeImpl(TCKind._tk_sequence, bound, null);
        tc.recursionOffset = offset;
        return tc;
    }

    private void resolveRecursion() {
        // Visited TypeCodes are skipped, so shared subtrees, and cycles from sequences already
        // linked, are walked once.
        IdentityHashMap seen = new IdentityHashMap();
        for (int i = 0; i < memberTypes.length; i++)
            resolve(memberTypes[i], this, 1, seen);
    }

    /**
     * depth counts struct and union levels between a sequence and outer, with outer's direct
     * members at 1. For struct Node { sequence<Node> kids; } made with recursiveSequence(0, 1),
     * the sequence is found at depth 1 and gets Node as content. With offset 2 inside a nested
     * struct, it waits until the outer struct is built, where it is found at depth 2.
     */
    private static void resolve(TypeCode tc, TypeCodeImpl outer, int depth, IdentityHashMap seen) {
        if (!(tc instanceof TypeCodeImpl) || seen.put(tc, tc) != null)
            return;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.recursionOffset > 0) {
            // A sequence that is already linked keeps its content, and one whose offset names a
            // level further out waits for that level's constructor.
            if (t.content == null && t.recursionOffset == depth)
                t.content = outer;
        } else if (t.memberTypes != null) {
            // Members of a nested struct, union or except are one level further out from outer.
            for (int i = 0; i < t.memberTypes.length; i++)
                resolve(t.memberTypes[i], outer, depth + 1, seen);
        } else {
            // Aliases, sequences, arrays and value boxes pass their content on at the same depth;
            // for kinds without content this is null, which ends the walk.
            resolve(t.content, outer, depth, seen);
        }
    }

    /** Reads a TypeCode, its kind first. */
    public static TypeCode readTypeCode(CDRReader in, Object unused) {
        int kindTag = in.read_long();
        return readTypeCode(in, kindTag, unused);
    }

    /** Reads the rest of a TypeCode whose kind the caller has just read. */
    public static TypeCode readTypeCode(CDRReader in, int kindTag, Object unused) {
        // The stream serves as both the current reader and the outermost one with base 0, so the
        // positions it records are its own offsets.
        return read(in, kindTag, 0, in);
    }

    // in is the outermost stream top, or an encapsulation in it whose first byte is at position base of top
    private static TypeCodeImpl read(CDRReader in, int kind, int base, CDRReader top) {
        // The kind long was just read, so it began 4 octets back; adding base turns the
        // encapsulation offset into a position in top.
        int position = base + in.get_offset() - 4;
        if (kind == INDIRECTION) {
            int offset = in.read_long();
            // The offset counts from the offset field itself: a field at position 100 holding -40
            // points to the TypeCode recorded at 60.
            int target = base + in.get_offset() - 4 + offset;
            // Only TypeCodes read earlier through the same top stream can be found.
            TypeCodeImpl tc = top.getTypeAtPosition(target);
            if (tc == null)
                throw new MARSHAL("No TypeCode at indirection position " + target, 0, CompletionStatus.COMPLETED_NO);
            return tc;
        }
        if (kind < 0 || kind > TCKind._tk_abstract_interface)
            throw new MARSHAL("Invalid TypeCode kind " + kind, 0, CompletionStatus.COMPLETED_NO);
        TypeCodeImpl tc = new TypeCodeImpl(kind);
        // The TypeCode is registered before its body is read, so an indirection inside its own
        // encapsulation, as in a recursive type, finds it.
        top.addTypeAtPosition(tc, position);
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            tc.length = in.read_long();
        } else if (kind == TCKind._tk_fixed) {
            tc.digits = in.read_ushort();
            tc.scale = in.read_short();
        } else if (is(ENCAPSULATED, kind)) {
            tc.readEncapsulation(in, base, top);
        }
        return tc;
    }

    private void readEncapsulation(CDRReader outer, int base, CDRReader top) {
        int size = outer.read_long();
        // Every encapsulation has at least its byte-order octet, so a size below 1 is malformed.
        if (size < 1)
            throw new MARSHAL("Invalid encapsulation length " + size, 0, CompletionStatus.COMPLETED_NO);
        // The position in top of the encapsulation's first octet, taken after the length and
        // before the octets; nested reads add their own offsets to it.
        int start = base + outer.get_offset();
        byte[] bytes = new byte[size];
        outer.read_octet_array(bytes, 0, size);
        CDRInputStream in = CDRInputStream.encapsulation(outer.orb(), bytes);
        // Takes the outer stream's code sets and GIOP version, so strings inside decode as they
        // would outside.
        in.setCodeSets(outer.getTcsC(), outer.getTcsW());
        in.setGIOPVersion(outer.getGIOPMajor(), outer.getGIOPMinor());
        if (is(ID_KINDS, kind)) {
            id = in.read_string();
            name = in.read_string();
        }
        // The content comes right after the id and name for alias and value_box. For sequence and
        // array it comes first, and the bound follows.
        if (is(CONTENT_KINDS, kind))
            content = read(in, in.read_long(), start, top);
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array)
            length = in.read_long();
        if (!is(MEMBER_KINDS, kind))
            return;
        if (kind == TCKind._tk_union) {
            discriminator = read(in, in.read_long(), start, top);
            // defaultIndex is read before the members, so the loop knows which label is the octet
            // placeholder.
            defaultIndex = in.read_long();
        } else if (kind == TCKind._tk_value) {
            modifier = in.read_short();
            concreteBase = read(in, in.read_long(), start, top);
            // A tk_null concrete base means there is none and is stored as null, mirroring
            // writeEncapsulation.
            if (concreteBase.kind().value() == TCKind._tk_null)
                concreteBase = null;
        }
        int count = in.read_long();
        // A count above the encapsulation's size is rejected before arrays of that length are
        // allocated.
        if (count < 0 || count > size)
            throw new MARSHAL("Invalid member count " + count, 0, CompletionStatus.COMPLETED_NO);
        memberNames = new String[count];
        if (kind != TCKind._tk_enum)
            memberTypes = new TypeCode[count];
        if (kind == TCKind._tk_union)
            labels = new Any[count];
        if (kind == TCKind._tk_value)
            visibilities = new short[count];
        for (int i = 0; i < count; i++) {
            if (labels != null) {
                labels[i] = in.orb().create_any();
                // Each union label is a discriminator value, except the default member's, which is
                // an octet.
                labels[i].read_value(in, i == defaultIndex ? new TypeCodeImpl(TCKind._tk_octet) : discriminator);
            }
            memberNames[i] = in.read_string();
            if (memberTypes != null)
                memberTypes[i] = read(in, in.read_long(), start, top);
            if (visibilities != null)
                visibilities[i] = in.read_short();
        }
    }

    /** Writes this TypeCode, with indirections for the TypeCodes with ids that recur in it. */
    public void write(CDRWriter out) {
        // The map starts empty on each call, so indirections point only within this one TypeCode,
        // at positions counted from out's offsets.
        write(out, 0, new IdentityHashMap());
    }

    // out is the outermost stream, or an encapsulation whose first byte will be at position base of it
    private void write(CDRWriter out, int base, IdentityHashMap written) {
        Integer at = (Integer) written.get(this);
        if (at != null) {
            out.write_long(INDIRECTION);
            // The offset is taken from the offset field's own position, right after the aligned
            // INDIRECTION long. With the record at 8 and the field at 60 it is 8 - 60 = -52, and
            // the reader adds -52 to 60 to get back to 8.
            out.write_long(at.intValue() - (base + out.get_offset()));
            return;
        }
        out.write_long(kind);
        if (is(ID_KINDS, kind)) // only TypeCodes with a repository id may be indirected to
            written.put(this, Integer.valueOf(base + out.get_offset() - 4));
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            out.write_ulong(length);
        } else if (kind == TCKind._tk_fixed) {
            out.write_ushort(digits);
            out.write_short(scale);
        } else if (is(ENCAPSULATED, kind)) {
            writeEncapsulation(out, base, written);
        }
    }

    private void writeEncapsulation(CDRWriter out, int base, IdentityHashMap written) {
        CDRWriter enc = out.newEncapsulation();
        // after the length, which is aligned on four octets
        int start = base + ((out.get_offset() + 3) & ~3) + 4;
        if (is(ID_KINDS, kind)) {
            enc.write_string(id);
            enc.write_string(name);
        }
        // Contents, discriminators, concrete bases and member types are cast, so they have to be
        // TypeCodeImpl instances.
        if (is(CONTENT_KINDS, kind))
            ((TypeCodeImpl) content).write(enc, start, written);
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array)
            enc.write_ulong(length);
        if (kind == TCKind._tk_union) {
            ((TypeCodeImpl) discriminator).write(enc, start, written);
            enc.write_long(defaultIndex);
        } else if (kind == TCKind._tk_value) {
            enc.write_short(modifier);
            (concreteBase == null ? new TypeCodeImpl(TCKind._tk_null) : (TypeCodeImpl) concreteBase).write(enc, start, written);
        }
        if (is(MEMBER_KINDS, kind)) {
            // Each member's fields come in the order readEncapsulation expects: label, name, type,
            // visibility.
            enc.write_ulong(memberNames.length);
            for (int i = 0; i < memberNames.length; i++) {
                if (labels != null)
                    labels[i].write_value(enc);
                enc.write_string(memberNames[i]);
                if (memberTypes != null)
                    ((TypeCodeImpl) memberTypes[i]).write(enc, start, written);
                if (visibilities != null)
                    enc.write_short(visibilities[i]);
            }
        }
        // The length is known only after the body is built, so the body is built separately and
        // then written as a length plus octets.
        byte[] bytes = enc.toByteArray();
        out.write_ulong(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);
    }

    public boolean equal(TypeCode tc) {
        return compare(this, tc, false, new ArrayList());
    }

    /** Like equal, but aliases are looked through, names are ignored, and repository ids decide when both have one. */
    public boolean equivalent(TypeCode tc) {
        return compare(this, tc, true, new ArrayList());
    }

    // pairs already under comparison count as alike, so recursive TypeCodes compare
    private static boolean compare(TypeCode a, TypeCode b, boolean equivalent, List pairs) {
        // Two nulls are equal; a single null is not.
        if (a == null || b == null)
            return a == b;
        try {
            if (equivalent) {
                a = unalias(a);
                b = unalias(b);
            }
            int k = a.kind().value();
            if (a == b)
                return true;
            if (k != b.kind().value())
                return false;
            // A pair already being compared higher up counts as alike, so comparing two recursive
            // TypeCodes stops at the cycle instead of recursing forever.
            for (int i = 0; i < pairs.size(); i++) {
                TypeCode[] pair = (TypeCode[]) pairs.get(i);
                if (pair[0] == a && pair[1] == b)
                    return true;
            }
            pairs.add(new TypeCode[] {a, b});
            if (is(ID_KINDS, k)) {
                // For equivalent, two non-empty ids decide alone; if either id is empty, the
                // structure is compared instead.
                if (equivalent && a.id().length() > 0 && b.id().length() > 0)
                    return a.id().equals(b.id());
                // For equal, both ids and names have to match before the structure is checked.
                if (!equivalent && !(a.id().equals(b.id()) && a.name().equals(b.name())))
                    return false;
            }
            if (is(LENGTH_KINDS, k) && a.length() != b.length())
                return false;
            if (is(CONTENT_KINDS, k) && !compare(a.content_type(), b.content_type(), equivalent, pairs))
                return false;
            if (k == TCKind._tk_fixed)
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            if (k == TCKind._tk_union && (a.default_index() != b.default_index()
                    || !compare(a.discriminator_type(), b.discriminator_type(), equivalent, pairs)))
                return false;
            if (k == TCKind._tk_value && (a.type_modifier() != b.type_modifier()
                    || !compare(a.concrete_base_type(), b.concrete_base_type(), equivalent, pairs)))
                return false;
            // Kinds without members are settled by the checks above.
            if (!is(MEMBER_KINDS, k))
                return true;
            if (a.member_count() != b.member_count())
                return false;
            for (int i = 0; i < a.member_count(); i++) {
                // Member names count only for equal.
                if (!equivalent && !a.member_name(i).equals(b.member_name(i)))
                    return false;
                if (k != TCKind._tk_enum && !compare(a.member_type(i), b.member_type(i), equivalent, pairs))
                    return false;
                // Union labels are compared with Any.equal, which checks both the type and the
                // value's bytes.
                if (k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i)))
                    return false;
                if (k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))
                    return false;
            }
            return true;
        } catch (UserException e) {
            // A BadKind or Bounds from an accessor, as when the other TypeCode lacks a parameter
            // its kind should have, counts as unequal.
            return false;
        }
    }

    /**
     * Follows alias chains to the first non-alias; AnyImpl uses it to find a value's real kind.
     */
    static TypeCode unalias(TypeCode tc) throws BadKind {
        while (tc.kind().value() == TCKind._tk_alias)
            tc = tc.content_type();
        return tc;
    }

    /** A copy without names and member names; aliases stay. */
    public TypeCode get_compact_typecode() {
        return compact(this, new IdentityHashMap());
    }

    private static TypeCode compact(TypeCode tc, IdentityHashMap done) {
        if (!(tc instanceof TypeCodeImpl))
            return tc;
        // Each original maps to a single copy, registered before recursing, so shared parts stay
        // shared and cycles end.
        TypeCodeImpl c = (TypeCodeImpl) done.get(tc);
        if (c != null)
            return c;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        c = new TypeCodeImpl(t.kind);
        done.put(t, c);
        // Ids, labels, bounds and digits are kept. The name stays empty, and the labels and
        // visibilities arrays are shared with the original.
        c.id = t.id;
        c.labels = t.labels;
        c.visibilities = t.visibilities;
        c.defaultIndex = t.defaultIndex;
        c.length = t.length;
        c.modifier = t.modifier;
        c.digits = t.digits;
        c.scale = t.scale;
        c.discriminator = compact(t.discriminator, done);
        c.content = compact(t.content, done);
        c.concreteBase = compact(t.concreteBase, done);
        if (t.memberNames != null) {
            c.memberNames = new String[t.memberNames.length];
            // Member names are blanked, one empty string per member, so member_count is unchanged.
            Arrays.fill(c.memberNames, "");
        }
        if (t.memberTypes != null) {
            c.memberTypes = new TypeCode[t.memberTypes.length];
            for (int i = 0; i < t.memberTypes.length; i++)
                c.memberTypes[i] = compact(t.memberTypes[i], done);
        }
        return c;
    }

    public TCKind kind() {
        return TCKind.from_int(kind);
    }

    /**
     * BadKind signals that this kind lacks the parameter asked for.
     */
    private static void check(boolean kindHasIt) throws BadKind {
        if (!kindHasIt)
            throw new BadKind();
    }

    /**
     * Throws BadKind when the array is absent for this kind, and Bounds when the index is outside
     * 0 to length minus 1.
     */
    private void check(Object[] members, int index) throws BadKind, Bounds {
        check(members != null);
        if (index < 0 || index >= members.length)
            throw new Bounds();
    }

    public String id() throws BadKind {
        check(is(ID_KINDS, kind));
        return id;
    }

    public String name() throws BadKind {
        check(is(ID_KINDS, kind));
        return name;
    }

    public int member_count() throws BadKind {
        // A TypeCode built or read with members answers; others throw BadKind.
        check(memberNames != null);
        return memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        check(memberNames, index);
        return memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        check(memberTypes, index);
        return memberTypes[index];
    }

    public Any member_label(int index) throws BadKind, Bounds {
        check(labels, index);
        return labels[index];
    }

    public TypeCode discriminator_type() throws BadKind {
        check(kind == TCKind._tk_union);
        return discriminator;
    }

    public int default_index() throws BadKind {
        check(kind == TCKind._tk_union);
        return defaultIndex;
    }

    public int length() throws BadKind {
        // Gives an array's element count, or the bound of a string, wstring or sequence, where 0
        // means unbounded.
        check(is(LENGTH_KINDS, kind));
        return length;
    }

    public TypeCode content_type() throws BadKind {
        check(is(CONTENT_KINDS, kind));
        // Null for a recursive sequence until its enclosing struct or union links it.
        return content;
    }

    public short fixed_digits() throws BadKind {
        check(kind == TCKind._tk_fixed);
        return digits;
    }

    public short fixed_scale() throws BadKind {
        check(kind == TCKind._tk_fixed);
        return scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        check(visibilities != null);
        // The index is checked against memberNames, which has the same length as visibilities when
        // both were read.
        check(memberNames, index);
        return visibilities[index];
    }

    public short type_modifier() throws BadKind {
        check(kind == TCKind._tk_value);
        return modifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        check(kind == TCKind._tk_value);
        // Null when the value has no concrete base.
        return concreteBase;
    }
}
