package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

import java.util.IdentityHashMap;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * In-memory deep copies of the arguments of collocated calls.
 */
public class FastPathForCollocated {
    /**
     * Copies src in memory. The cache maps each source object already copied to its copy, so
     * that shared and cyclic references are kept.
     */
    public static Object deepCopy(Object src, ClassLoader loader, org.omg.CORBA.ORB orb,
            IdentityHashMap cache, Class type, boolean flag) {
        throw new NO_IMPLEMENT("gap: FastPathForCollocated.deepCopy");
    }

    /**
     * Copies the non-static, non-transient fields that srcDesc and targetDesc describe from src
     * to target.
     */
    public static void writeNonStaticNonTransientFields(Object src, Object target,
            ClassLoader loader, org.omg.CORBA.ORB orb, IdentityHashMap cache, Class targetClass,
            ObjectStreamClass srcDesc, ObjectStreamClass targetDesc) {
        throw new NO_IMPLEMENT("gap: FastPathForCollocated.writeNonStaticNonTransientFields");
    }
}
