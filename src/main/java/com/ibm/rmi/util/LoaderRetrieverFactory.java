/*
 * Finds the class loader of the latest caller on the current thread's stack that a user-defined
 * loader defined, skipping classes of the ORB's own packages. The constructor is private, so a
 * factory is made only through ACCESS_ACTION, for use in a privileged block. Each retriever from
 * getLatest walks the stack again on every call, using the shared WALKER and the LATEST function.
 */
package com.ibm.rmi.util;

import java.lang.StackWalker.StackFrame;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Hands out the LoaderRetriever of this JVM, which walks the calling stack.
 */
public final class LoaderRetrieverFactory {
    public static final PrivilegedAction<LoaderRetrieverFactory> ACCESS_ACTION =
        new PrivilegedAction<LoaderRetrieverFactory>() {
            public LoaderRetrieverFactory run() {
                return new LoaderRetrieverFactory();
            }
        };

    /**
     * RETAIN_CLASS_REFERENCE is required for StackFrame.getDeclaringClass, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LoaderRetrieverFactory() {
    }

    public LoaderRetriever getLatest() {
        return new LoaderRetriever() {
            public ClassLoader getUserDefinedLoader() {
                return (ClassLoader) WALKER.walk(LATEST);
            }
        };
    }

    /**
     * Together with the null check for the bootstrap loader, this keeps platform classes from
     * being chosen.
     */
    private static final ClassLoader PLATFORM = ClassLoader.getPlatformClassLoader();

    // The first frame, outside the ORB's own packages, whose class a loader other than the
    // bootstrap or platform loader defined.
    private static final Function LATEST = new Function() {
        public Object apply(Object frames) {
            // Frames come from the innermost call outward, so the first match is the latest
            // caller. An empty stack or no match gives null.
            Iterator it = ((Stream) frames).iterator();
            while (it.hasNext()) {
                Class cls = ((StackFrame) it.next()).getDeclaringClass();
                ClassLoader loader = cls.getClassLoader();
                String name = cls.getName();
                if (loader != null && loader != PLATFORM && !name.startsWith("com.ibm.rmi.")
                    && !name.startsWith("com.ibm.CORBA."))
                    return loader;
            }
            return null;
        }
    };
}
