package com.ibm.rmi.util;

import java.lang.ref.WeakReference;

/**
 * The stub class found for an interface together with what it was found for: the expected
 * class, the codebase, the type id and the stream's class loader. The classes and the loader
 * are held weakly, so that a cache of these does not keep them alive.
 */
public class ClassInfo {
    private final WeakReference actualClass;
    private final WeakReference expectedClass;
    private final String codebase;
    private final String typeId;
    private final WeakReference loader;

    public ClassInfo(Class actualClass, Class expectedClass, String codebase, String typeId,
            ClassLoader loader) {
        this.actualClass = new WeakReference(actualClass);
        this.expectedClass = (expectedClass == null) ? null : new WeakReference(expectedClass);
        this.codebase = codebase;
        this.typeId = typeId;
        this.loader = (loader == null) ? null : new WeakReference(loader);
    }

    /**
     * Tells whether an object of class actual can serve where the class expected is wanted; no expected class
     * (null) gives false. The loader is not consulted: expected is already the caller's class.
     */
    public static boolean isCompatible(Class actual, Class expected, ClassLoader loader) {
        return expected != null && expected.isAssignableFrom(actual);
    }

    /** Tells whether this entry was made for the same expected class, codebase, type id and loader. */
    public boolean matches(Class expectedClass, String codebase, String typeId,
            ClassLoader loader) {
        return get(this.expectedClass) == expectedClass
            && equal(this.codebase, codebase)
            && equal(this.typeId, typeId)
            && get(this.loader) == loader;
    }

    /** The stub class, or null once it has been collected. */
    public Class getActualClass() {
        return (Class) actualClass.get();
    }

    private static Object get(WeakReference ref) {
        return (ref == null) ? null : ref.get();
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
