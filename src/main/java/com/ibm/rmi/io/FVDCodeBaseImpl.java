package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.RepositoryId;

import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import org.omg.CORBA.PRIVATE_MEMBER;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.SendingContext.RunTime;

/**
 * The local runtime's CodeBase: describes the classes of this JVM as the Java-to-IDL mapping does.
 * Its org.omg.CORBA.Object methods need a delegate, which no one sets.
 */
public class FVDCodeBaseImpl extends ObjectImpl implements CodeBase, RunTime {
    private static final String CLASS = FVDCodeBaseImpl.class.getName();
    private static final String[] IDS = {"IDL:omg.org/SendingContext/CodeBase:1.0"};
    private static final Class[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class,
        int.class, long.class, float.class, double.class};
    private static final int[] PRIMITIVE_KINDS = {TCKind._tk_boolean, TCKind._tk_octet, TCKind._tk_wchar,
        TCKind._tk_short, TCKind._tk_long, TCKind._tk_longlong, TCKind._tk_float, TCKind._tk_double};
    private static final String[] IDL_NAMES = {"boolean", "octet", "wchar", "short", "long", "long_long",
        "float", "double"};

    public String[] _ids() {
        return IDS.clone();
    }

    /**
     * The description of the local class of the id, or null when there is none. RMI values are sent
     * with their one repository id, so none is truncatable.
     */
    public FullValueDescription meta(String repId) {
        Class cl;
        try {
            cl = RepositoryId.get(repId).getClassFromType();
        } catch (ClassNotFoundException e) {
            Trc.info(e, CLASS, "meta");
            return null;
        }
        ObjectStreamClass desc = ObjectStreamClass.lookup(cl, false);
        FullValueDescription fvd = new FullValueDescription();
        fvd.id = RepositoryId.createForAnyType(cl);
        fvd.is_custom = desc.isExternalizable() || desc.hasWriteObject();
        ObjectStreamField[] fields = desc.getFieldsNoCopy();
        fvd.members = new ValueMember[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Class type = fields[i].getType();
            boolean pub = fields[i].getField() != null && Modifier.isPublic(fields[i].getField().getModifiers());
            fvd.members[i] = new ValueMember(fields[i].getName(), RepositoryId.createForAnyType(type), fvd.id, "1.0",
                typeCode(type), null, pub ? PUBLIC_MEMBER.value : PRIVATE_MEMBER.value);
        }
        ObjectStreamClass sup = desc.getSuperclass();
        fvd.base_value = sup != null && sup.isSerializable() ? RepositoryId.createForAnyType(sup.forClass()) : "";
        Class[] ifaces = Proxy.isProxyClass(cl) ? cl.getInterfaces() : new Class[0];
        fvd.supported_interfaces = new String[ifaces.length];
        for (int i = 0; i < ifaces.length; i++)
            fvd.supported_interfaces[i] = RepositoryId.createForAnyType(ifaces[i]);
        return fvd;
    }

    /**
     * The TypeCode of a field of the type: a primitive one, a WStringValue box for String, a box of a
     * sequence for an array, objref, abstract interface, any, else a value (without its state members).
     */
    public static TypeCode typeCode(Class type) {
        if (type.isPrimitive())
            return TypeCodeImpl.primitive(primitiveKind(type));
        if (type == String.class)
            return new TypeCodeImpl(TCKind._tk_value_box, RepositoryId.createForAnyType(type), "WStringValue",
                new TypeCodeImpl(TCKind._tk_wstring, 0, null));
        if (type.isArray())
            return new TypeCodeImpl(TCKind._tk_value_box, RepositoryId.createForAnyType(type), idlName(type),
                new TypeCodeImpl(TCKind._tk_sequence, 0, typeCode(type.getComponentType())));
        ObjectStreamClass desc = ObjectStreamClass.lookup(type, false);
        if (desc.isAny())
            return TypeCodeImpl.primitive(TCKind._tk_any);
        if (desc.isRemoteInterface())
            return new TypeCodeImpl(TCKind._tk_objref, RepositoryId.createForAnyType(type), idlName(type));
        if (desc.isAbstractInterface(null))
            return new TypeCodeImpl(TCKind._tk_abstract_interface, RepositoryId.createForAnyType(type), idlName(type));
        return new TypeCodeImpl(TCKind._tk_value, RepositoryId.createForAnyType(type), idlName(type),
            new StructMember[0]);
    }

    /** The kind of a primitive field's TypeCode, or -1 for other types. */
    static int primitiveKind(Class type) {
        for (int i = 0; i < PRIMITIVES.length; i++)
            if (PRIMITIVES[i] == type)
                return PRIMITIVE_KINDS[i];
        return -1;
    }

    // The unqualified IDL name; "seq<dimensions>_<element>" for an array (Java-to-IDL boxedRMI names)
    private static String idlName(Class type) {
        int dims = 0;
        Class element = type;
        for (; element.isArray(); dims++)
            element = element.getComponentType();
        String name = element.getName();
        for (int i = 0; i < PRIMITIVES.length; i++)
            if (PRIMITIVES[i] == element)
                name = IDL_NAMES[i];
        name = name.substring(name.lastIndexOf('.') + 1).replace("$", "__");
        return dims == 0 ? name : "seq" + dims + "_" + name;
    }

    /** Classes are described alike for every partner version, so the version is not kept. */
    public void setPartnerVersion(short major, short minor, short extended) {
    }
}
