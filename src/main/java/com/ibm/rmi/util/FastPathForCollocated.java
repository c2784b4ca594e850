/*
 * Makes in-memory deep copies of object graphs that cross a collocated call, following Java
 * serialization rules without sending anything over the wire. deepCopy is the entry point and
 * recurses through arrays, writeReplace results and fields. Its identity cache is shared by every
 * recursive call and is also handed to the IIOPInputStream that replay builds, so one source
 * object maps to one copy across the whole graph. For each class level, replay runs
 * writeObject/readObject (or writeExternal/readExternal) through a collocated stream pair, and
 * writeNonStaticNonTransientFields copies fields directly by reflection. Failures reach the caller
 * as RuntimeException, Error or MARSHAL.
 */
package com.ibm.rmi.util;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.io.GetNoArgConstructorAction;
import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.IIOPOutputStream;
import com.ibm.rmi.io.NoArgNewInstanceAction;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ObjectStreamField;
import com.ibm.rmi.io.SerializableFactoryStrategy;

import java.io.Externalizable;
import java.io.NotSerializableException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * In-memory deep copies of the arguments of collocated calls, with the semantics of Java
 * serialization: immutables, system exceptions, Remote and CORBA objects are kept, arrays copied
 * element by element, serializable classes field by field, and classes with writeObject/readObject
 * (or Externalizable) by replaying those methods through a collocated IIOPOutputStream and IIOPInputStream.
 */
public class FastPathForCollocated {
    /**
     * Copies src in memory. The cache maps each source object already copied to its copy, so
     * that shared and cyclic references are kept. With a loader, the copy's classes are the ones
     * of the same names that loader gives. type (the declared type) and flag (true for call
     * arguments, false for objects a collocated readObject reads) do not change the copy.
     */
    public static Object deepCopy(Object src, ClassLoader loader, org.omg.CORBA.ORB orb,
            IdentityHashMap cache, Class type, boolean flag) {
        // These values are passed back as the same reference. Strings, Boolean, Character and
        // java.lang numbers are immutable, and Class, Remote, CORBA objects and system exceptions
        // are passed by reference. A Number from another package, such as java.math.BigInteger,
        // does not match here and is copied like any serializable object.
        if (src == null || src instanceof String || src instanceof Boolean || src instanceof Character
                || src instanceof Class || src instanceof Remote || src instanceof org.omg.CORBA.Object
                || src instanceof org.omg.CORBA.SystemException
                || (src instanceof Number && src.getClass().getName().startsWith("java.lang.")))
            return src;
        // A hit means src was already reached in this copy, so the same copy is returned. For
        // example, a list whose element points back to the list gets the list's copy again, which
        // keeps the graph's shape and ends cycles.
        Object copy = cache.get(src);
        if (copy != null)
            return copy;
        Class cl = src.getClass();
        try {
            // An enum is copied as the constant of the same name in the target class, so identity
            // comparisons with that class's constants still hold. Enums are never put in the
            // cache.
            if (src instanceof Enum)
                return Enum.valueOf(targetClass(((Enum) src).getDeclaringClass(), loader), ((Enum) src).name());
            Class target = targetClass(cl, loader);
            if (cl.isArray()) {
                int length = Array.getLength(src);
                // The copy is cached before its elements are copied, so an array that contains
                // itself gets back its own copy. Primitive elements have no identity and are
                // copied in bulk.
                copy = Array.newInstance(target.getComponentType(), length);
                cache.put(src, copy);
                if (cl.getComponentType().isPrimitive())
                    System.arraycopy(src, 0, copy, 0, length);
                else
                    for (int i = 0; i < length; i++)
                        Array.set(copy, i, deepCopy(Array.get(src, i), loader, orb, cache, null, flag));
                return copy;
            }
            ObjectStreamClass srcDesc = ObjectStreamClass.lookup(cl, false);
            Object replaced = srcDesc.writeReplace(src);
            // When writeReplace returns a different object, the copy is the copy of that
            // replacement. src is then mapped to it so that later references to src share it.
            if (replaced != src) {
                copy = deepCopy(replaced, loader, orb, cache, null, flag);
                cache.put(src, copy);
                return copy;
            }
            ObjectStreamClass targetDesc = ObjectStreamClass.lookup(target, false);
            if (srcDesc.isExternalizable()) {
                // For an Externalizable class, the target's no-arg constructor builds the copy,
                // and replay then runs writeExternal on src and readExternal on the copy.
                Constructor cons = (Constructor) new GetNoArgConstructorAction(target).run();
                copy = new NoArgNewInstanceAction(cons).run();
                cache.put(src, copy);
                replay(src, copy, loader, orb, cache, srcDesc, targetDesc);
            } else if (srcDesc.isSerializable()) {
                copy = SerializableFactoryStrategy.SERIALIZABLE_FACTORY.createSerializable(target, targetDesc);
                cache.put(src, copy);
                ArrayList levels = new ArrayList();
                // Levels are inserted at index 0, so the list runs from the topmost serializable
                // superclass down to cl, which is the order serialization reads them in. For C
                // extends B extends A, with A serializable and Object not, the list is [A, B, C].
                for (ObjectStreamClass s = srcDesc, t = targetDesc; s != null && s.isSerializable();
                        s = s.getSuperclass(), t = t.getSuperclass())
                    levels.add(0, new ObjectStreamClass[] {s, t});
                for (int i = 0; i < levels.size(); i++) {
                    ObjectStreamClass[] level = (ObjectStreamClass[]) levels.get(i);
                    // The target level's readObject decides the path: a level that has one is
                    // replayed through streams, and any other level has its fields copied
                    // directly.
                    if (level[1].readObjectMethod != null)
                        replay(src, copy, loader, orb, cache, level[0], level[1]);
                    else
                        writeNonStaticNonTransientFields(src, copy, loader, orb, cache, level[1].forClass(), level[0], level[1]);
                }
            } else {
                // The catch below turns this into a MARSHAL that names the class.
                throw new NotSerializableException(cl.getName());
            }
            // readResolve may substitute another object; the cache is updated so that later
            // references to src receive that result.
            copy = targetDesc.readResolve(copy);
            cache.put(src, copy);
            return copy;
        } catch (Exception e) {
            // Exceptions thrown by reflective calls arrive wrapped in InvocationTargetException,
            // so the cause is unwrapped. Unchecked ones are rethrown as they are; checked ones
            // become MARSHAL with COMPLETED_NO and keep the cause.
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            MARSHAL m = new MARSHAL("deep copy of " + cl.getName() + ": " + t, 1229125809, CompletionStatus.COMPLETED_NO);
            m.initCause(t);
            throw m;
        }
    }

    /**
     * Passing false loads the class without running its static initializers.
     */
    private static Class targetClass(Class cl, ClassLoader loader) throws ClassNotFoundException {
        return loader == null ? cl : Class.forName(cl.getName(), false, loader);
    }

    // Runs the source class's writeObject (or writeExternal) and the copy's readObject (or readExternal)
    private static void replay(Object src, Object copy, ClassLoader loader, org.omg.CORBA.ORB orb,
            IdentityHashMap cache, ObjectStreamClass srcDesc, ObjectStreamClass targetDesc) throws Exception {
        // writeCollocated writes src with srcDesc and fills markers. The bytes are then read back
        // through a reader that has deepCopy's loader, and the same markers map and cache are
        // passed to the input stream.
        CDRWriter out = (CDRWriter) orb.create_output_stream();
        IIOPOutputStream oos = new IIOPOutputStream();
        oos.setOrbStream(out);
        HashMap markers = new HashMap();
        boolean writeFieldsInvoked = oos.writeCollocated(src, srcDesc, markers);
        CDRReader reader = (CDRReader) out.create_input_stream();
        reader.setClassLoader(loader);
        IIOPInputStream ois = new IIOPInputStream();
        ois.setOrbStream(reader);
        ois.setIsCollocated(true);
        ois.setMapOfMarkers(markers);
        ois.setCrossReferenceMap(markers);
        ois.setDeepCopyMap(cache);
        ois.setSrcObjectAndClassDesc(src, srcDesc);
        ois.setCurrentObjectAndClassDesc(copy, targetDesc);
        ois.setIsWriteFieldsInvoked(writeFieldsInvoked);
        // A readObject called this way is invoked reflectively, so anything it throws arrives as
        // InvocationTargetException, which deepCopy unwraps.
        if (targetDesc.isExternalizable())
            ((Externalizable) copy).readExternal(ois);
        else
            targetDesc.readObjectMethod.invoke(copy, new Object[] {ois});
    }

    /**
     * Copies the serializable fields that srcDesc describes from src to the fields of the same
     * names that targetDesc describes in target, deep-copying object values.
     */
    public static void writeNonStaticNonTransientFields(Object src, Object target,
            ClassLoader loader, org.omg.CORBA.ORB orb, IdentityHashMap cache, Class targetClass,
            ObjectStreamClass srcDesc, ObjectStreamClass targetDesc) {
        ObjectStreamField[] fields = srcDesc.getFieldsNoCopy();
        ObjectStreamField[] targetFields = targetDesc.getFieldsNoCopy();
        for (int i = 0; i < fields.length; i++) {
            Field from = fields[i].getField();
            // When both descriptors are the same, the source Field is reused; otherwise the target
            // field is found by a linear search on its name.
            Field to = srcDesc == targetDesc ? from : null;
            for (int j = 0; to == null && j < targetFields.length; j++)
                if (targetFields[j].getName().equals(fields[i].getName()))
                    to = targetFields[j].getField();
            // A field missing from either side is skipped, so the copy keeps the value it was
            // allocated with.
            if (from == null || to == null)
                continue;
            try {
                Object value = from.get(src);
                // Primitive values are boxed by get and unboxed by set. Object values are
                // deep-copied through the shared cache.
                to.set(target, fields[i].isPrimitive() ? value : deepCopy(value, loader, orb, cache, null, false));
            } catch (IllegalAccessException e) {
                MARSHAL m = new MARSHAL("field " + from + ": " + e, 1229125809, CompletionStatus.COMPLETED_NO);
                m.initCause(e);
                throw m;
            }
        }
    }
}
