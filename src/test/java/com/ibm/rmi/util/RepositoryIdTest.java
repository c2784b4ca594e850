/*
 * Tests that RepositoryId.createForAnyType builds ids and RepositoryId.get parses them back into
 * class name, serial version UID, resolved class and the sequence, IDL and proxy flags. The cases
 * cover a library class, special mappings such as String and Class, IDL entities, arrays,
 * interfaces, dynamic proxies and escaping of non-Latin-1 names. The last test checks when
 * useFullValueDescription asks for the sender's full description.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/** Repository ids made for classes and parsed back. */
public class RepositoryIdTest {
    /**
     * Nested class, so its ids use the binary name ending in $Fields.
     */
    static class Fields implements Serializable {
        int b;
        String a;
        transient int skipped;
    }

    @Test
    public void rmiIdOfArrayListIsTheOneOtherOrbsSend() throws Exception {
        String id = RepositoryId.createForAnyType(java.util.ArrayList.class);
        // Form is RMI:class:hash:SUID, both in hex.
        assertEquals("RMI:java.util.ArrayList:F655154F32815380:7881D21D99C7619D", id);
        RepositoryId rid = RepositoryId.get(id);
        assertEquals("java.util.ArrayList", rid.getClassName());
        assertEquals("7881D21D99C7619D", rid.getSerialVersionUID());
        assertSame(java.util.ArrayList.class, rid.getClassFromType());
        assertFalse(rid.isSequence() || rid.isIDLType() || rid.isProxy());
    }

    @Test
    public void idsOfSpecialClassesAndTheirParsing() throws Exception {
        // ClassDesc and Class both map to one constant id, which parses back to Class.
        assertEquals(RepositoryId.kClassDescValueRepID, RepositoryId.createForAnyType(javax.rmi.CORBA.ClassDesc.class));
        assertEquals(RepositoryId.kClassDescValueRepID, RepositoryId.createForAnyType(Class.class));
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", RepositoryId.createForAnyType(String.class));
        assertSame(String.class, RepositoryId.get("IDL:omg.org/CORBA/WStringValue:1.0").getClassFromType());
        assertSame(Class.class, RepositoryId.get(RepositoryId.kClassDescValueRepID).getClassFromType());
        assertSame(int.class, RepositoryId.get(RepositoryId.createForAnyType(int.class)).getClassFromType());
        // an IDL entity takes its Helper's id, which names the class again
        String idl = RepositoryId.createForAnyType(org.omg.CosNaming.NameComponent.class);
        assertEquals("IDL:omg.org/CosNaming/NameComponent:1.0", idl);
        assertTrue(RepositoryId.get(idl).isIDLType());
        // Two-argument overload, called here with both arguments null.
        assertSame(org.omg.CosNaming.NameComponent.class, RepositoryId.get(idl).getClassFromType(null, null));
        // arrays, interfaces (hash 0, no SUID), proxies
        RepositoryId array = RepositoryId.get(RepositoryId.createForAnyType(Fields[][].class));
        // Array ids keep the JVM descriptor form with [[L and a trailing semicolon.
        assertTrue(array.toString().startsWith("RMI:[[Lcom.ibm.rmi.util.RepositoryIdTest$Fields;:"));
        assertTrue(array.isSequence());
        assertSame(Fields[][].class, array.getClassFromType());
        // An interface gets an all-zero hash and no SUID part.
        assertEquals("RMI:java.lang.Runnable:0000000000000000", RepositoryId.createForAnyType(Runnable.class));
        Class proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Runnable.class},
            new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    return null;
                }
            }).getClass();
        assertTrue(RepositoryId.get(RepositoryId.createForAnyType(proxy)).isProxy());
        // class names outside ISO 8859-1 are escaped
        assertEquals("RMI:a.\\U0394x:0", RepositoryId.escape("RMI:a.\u0394x:0"));
        assertEquals("a.\u0394x", RepositoryId.get("RMI:a.\\U0394x:0000000000000000").getClassName());
    }

    @Test
    public void fullValueDescriptionOnlyWhenTheHashDiffers() {
        String local = RepositoryId.createForAnyType(Fields.class);
        assertFalse(RepositoryId.useFullValueDescription(Fields.class, local, false, (short) 0, (short) 0));
        // Only the SUID after the last colon changes; the hash stays, so the answer is still false
        // even with the third argument true.
        String otherSuid = local.substring(0, local.lastIndexOf(':') + 1) + "0000000000000001";
        assertFalse(RepositoryId.useFullValueDescription(Fields.class, otherSuid, true, (short) 0, (short) 0));
        String otherHash = "RMI:" + Fields.class.getName() + ":0123456789ABCDEF:0000000000000001";
        // A different hash than the local class has makes the result true.
        assertTrue(RepositoryId.useFullValueDescription(Fields.class, otherHash, false, (short) 0, (short) 0));
    }
}
