/*
 * Builds copiers that give a collocated call its own copies of values. It either deep-copies
 * objects in memory or round-trips them through a CORBA stream. useIbmCopier picks the route: an
 * IBM ORB gets the deep copiers, and any other ORB gets the portable ones, which read back what
 * the caller wrote to getOutputStream(). Every copier does its work lazily and at most once, on
 * the thread that calls getCopy or waitForCompletion, and waitForCompletion rethrows any failure
 * that doWork recorded. Array copiers replace entries of the caller's own array in place.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.FastPathForCollocated;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.IdentityHashMap;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class ObjectCopierFactory {
    /**
     * Used as the trace source name in every Trc.info call below.
     */
    private static final String CLASS = ObjectCopierFactory.class.getName();

    /**
     * True for the two IBM ORB classes and, because instanceof is used, for their subclasses too.
     */
    private static boolean useIbmCopier(final org.omg.CORBA.ORB orb) {
        return (orb instanceof com.ibm.rmi.corba.ORB || orb instanceof com.ibm.CORBA.iiop.ORB);
    }

    /**
     * Single-value factory. With an IBM ORB the value is deep-copied in memory, and type is passed
     * on to deepCopy. Otherwise type is dropped and the portable copier starts with a null copy,
     * so its doWork reads a fresh value with read_value instead of filling a Streamable.
     */
    public static ObjectCopier create(final org.omg.CORBA.ORB orb, final ClassLoader loader,
            final Object copy, final Class type) {
        ObjectCopier copier = null;
        if (useIbmCopier(orb)) {
            copier = new DeepObjectCopier();
            ((AbstractObjectCopier) copier).init(orb, loader, copy, type);
        } else {
            // The portable copier reads the value back from the stream the caller writes to
            copier = create(orb, loader, null);
        }
        Trc.info(CLASS, "create:78");
        return copier;
    }

    /**
     * Always portable, whatever the ORB. If copy is a Streamable, doWork fills that same object
     * from the stream and returns it; if copy is null, getCopy returns whatever read_value yields.
     */
    public static ObjectCopier create(final org.omg.CORBA.ORB orb, final ClassLoader loader,
            final Object copy) {
        final PortableObjectCopier copier = new PortableObjectCopier();
        copier.init(orb, loader, copy, (Class) null);
        Trc.info(CLASS, "create:92");
        return copier;
    }

    /**
     * Array factory. The copies array is updated in place by doWork. holders supplies, by index,
     * ready Streamable objects to read into for non-Serializable entries. types is stored only by
     * the deep copier, where types[i] goes to deepCopy for entry i.
     */
    public static ObjectCopier create(final org.omg.CORBA.ORB orb, final ClassLoader loader,
            final Object[] copies, final Class[] types, final Object[] holders) {
        AbstractArrayCopier copier = null;
        if (useIbmCopier(orb)) {
            copier = new DeepObjectArrayCopier();
            copier.init(orb, loader, copies, holders, types);
        } else {
            copier = new PortableArrayCopier();
            copier.init(orb, loader, copies, holders, types);
        }
        Trc.info(CLASS, "create:112");
        return copier;
    }

    /**
     * Shared lifecycle: init stores the ORB, loader, value and stream. doWork is guarded by
     * workToDo so it runs once, and setCompleted and setException record the outcome that
     * waitForCompletion checks.
     */
    private abstract static class AbstractCopier implements ObjectCopier {
        protected org.omg.CORBA.ORB orb = null;

        protected ClassLoader classLoader = null;

        /**
         * Starts as the input value. Single-value copiers overwrite it with the result, while
         * array copiers keep the same array and change its slots.
         */
        protected Object copy = null;

        /**
         * Set by doWork on failure and never cleared, so each later waitForCompletion call
         * rethrows the same exception.
         */
        private Exception exception = null;

        /**
         * Cleared by setCompleted; only the assertions in waitUntilComplete read it.
         */
        private boolean incomplete = true;

        /**
         * Stays null for DeepObjectCopier; every other copier gets one from
         * orb.create_output_stream() in its init.
         */
        private OutputStream outputStream = null;

        private boolean workStarted = false;

        private InputStream inputStream = null;

        protected AbstractCopier() {
        }

        protected void init(final org.omg.CORBA.ORB orbP,
                final ClassLoader loader, final Object copyP,
                final OutputStream outputStream) {
            this.orb = orbP;
            this.classLoader = loader;
            this.copy = copyP;
            this.outputStream = outputStream;
        }

        /**
         * Created from the output stream on the first call and then cached, so the caller must
         * finish writing before the first doWork. It returns null when there is no output stream,
         * but DeepObjectCopier, the only copier without one, never calls this.
         */
        protected final InputStream getInputStream() {
            if (inputStream == null) {
                final OutputStream outputStream = getOutputStream();
                if (outputStream != null) {
                    inputStream = (InputStream) outputStream
                            .create_input_stream();
                }
            }
            return inputStream;
        }

        /**
         * Runs the copy synchronously on this thread. After the first call doWork does nothing, so
         * repeated calls only recheck completion and rethrow any stored exception.
         */
        public final void waitForCompletion() throws Exception {
            doWork();
            // Every subclass implements this as an assertion only; with assertions disabled it
            // does nothing.
            waitUntilComplete();
            final Exception exception = getException();
            if (null != exception) {
                throw exception;
            }
            Trc.info("Copying Done", CLASS, "waitForCompletion:168");
        }

        protected abstract void waitUntilComplete();

        protected ClassLoader getClassLoader() {
            return classLoader;
        }

        /**
         * Triggers the copy. For array copiers the returned object is the array that was passed
         * in, now holding the copies.
         */
        public Object getCopy() throws Exception {
            waitForCompletion();
            return copy;
        }

        protected final Object getCopyInternal() {
            return copy;
        }

        protected void setCopy(final Object copyP) {
            this.copy = copyP;
        }

        protected void setException(final Exception exception) {
            this.exception = exception;
        }

        protected Exception getException() {
            return exception;
        }

        protected void setCompleted() {
            incomplete = false;
        }

        protected boolean isIncomplete() {
            return incomplete;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Returns true only on the first call and sets the flag. A second doWork, including one
         * after a failure, therefore does nothing.
         */
        protected boolean workToDo() {
            if (workStarted) {
                return false;
            }
            workStarted = true;
            return true;
        }

        protected abstract void doWork();
    }

    /**
     * Copies one value by reading it back from the stream that the caller filled through
     * getOutputStream().
     */
    private abstract static class AbstractObjectCopier extends AbstractCopier {
        protected Class type = null;

        protected void doWork() {
            if (workToDo()) {
                final InputStream inputStream = getInputStream();
                final Streamable streamable = getStreamable();
                // Marks the reader as collocated before anything is read.
                if (inputStream instanceof CDRReader)
                    ((CDRReader) inputStream).setIsCollocated(true);
                try {
                    // A null copy means no Streamable was supplied, so the value is read as a
                    // valuetype. Otherwise the caller's Streamable is filled in place and becomes
                    // the result.
                    if (null == streamable) {
                        setCopy(inputStream.read_value());
                    } else {
                        streamable._read(inputStream);
                        setCopy(streamable);
                    }
                } catch (Exception e) {
                    setException(e);
                }
                setCompleted();
            }
        }

        abstract void init(final org.omg.CORBA.ORB orbP,
                final ClassLoader loader, final Object copyP, final Class type);

        /**
         * Casts the current copy; a null copy stays null and selects the read_value path.
         */
        protected Streamable getStreamable() {
            return (org.omg.CORBA.portable.Streamable) getCopyInternal();
        }
    }

    private final static class PortableObjectCopier extends
            AbstractObjectCopier {

        private PortableObjectCopier() {
        }

        /**
         * Creates the output stream the caller writes to. When it is a CDRWriter, the ORB is cast
         * to com.ibm.rmi.corba.ORB to supply the char and wchar code sets and the partner version,
         * and stream format version 2 is set.
         */
        final void init(final org.omg.CORBA.ORB orbP,
                final ClassLoader loader, final Object copyP, final Class type) {
            this.type = type;
            final OutputStream stream = (OutputStream) orbP
                    .create_output_stream();
            if (stream instanceof CDRWriter) {
                ((CDRWriter) stream).setCodeSets(
                        ((com.ibm.rmi.corba.ORB) orbP).getCharEncoding(),
                        ((com.ibm.rmi.corba.ORB) orbP).getWCharEncoding());
                ((CDRWriter) stream).setPartnerVersion(((com.ibm.rmi.corba.ORB) orbP)
                        .getPartnerVersion());
                ((CDRWriter) stream).setStreamFormatVersion((byte) 2);
            }
            init(orbP, loader, copyP, stream);
        }

        protected final void waitUntilComplete() {
            // Copying already ran synchronously in doWork, so nothing is waited for. With
            // assertions on, this only checks that completion was recorded.
            assert (false == isIncomplete());
        }

        /**
         * Hands the reader the copier's class loader before reading. This happens on every call,
         * even when super.doWork finds the work already done.
         */
        protected final void doWork() {
            final InputStream inputStream = getInputStream();
            if (inputStream instanceof CDRReader) {
                ((CDRReader) inputStream).setClassLoader(getClassLoader());
            }
            super.doWork();
        }

        /**
         * Portable copiers report false and the deep copiers report true.
         */
        public boolean isDeepCopyAllowed() throws Exception {
            return false;
        }
    }

    /**
     * Copies in memory through FastPathForCollocated.deepCopy with no stream at all; its output
     * stream stays null.
     */
    private final static class DeepObjectCopier extends AbstractObjectCopier {
        private DeepObjectCopier() {
        }

        void init(final org.omg.CORBA.ORB orbP, final ClassLoader loader,
                final Object copyP, final Class type) {
            this.type = type;
            super.init(orbP, loader, copyP, (OutputStream) null);
        }

        public final void doWork() {
            if (workToDo()) {
                try {
                    // Pushes the latest user-defined loader only when the stack is empty; the
                    // finally block pops on every path.
                    if (null == CDRReader.peekLUDCL()) {
                        CDRReader.pushLUDCL(CDRReader
                                .latestUserDefinedLoader(), false);
                    }
                    // A fresh identity-keyed map for each copy.
                    copy = FastPathForCollocated.deepCopy(copy, classLoader,
                            orb, new IdentityHashMap(), type, true);
                    // Reached only if deepCopy returns. Its exceptions are not caught here, so
                    // they leave doWork and getCopy directly instead of going through
                    // setException.
                    setCompleted();
                } finally {
                    CDRReader.popLUDCL();
                }
            }
        }

        protected final void waitUntilComplete() {
            assert (false == isIncomplete());
        }

        public boolean isDeepCopyAllowed() throws Exception {
            return true;
        }
    }

    /**
     * Copies each eligible slot of an argument array, choosing per entry between skipping, stream
     * reading and holder filling.
     */
    private abstract static class AbstractArrayCopier extends AbstractCopier {
        protected Class types[] = null;

        private Object holders[] = null;

        /**
         * Reads replacements in a fixed order the writer must match: first each copied non-String
         * entry in index order, then each String in index order. For example, ["a", date, null,
         * "b"] reads date first, then "a", then "b".
         */
        protected void doWork() {
            if (workToDo()) {
                final InputStream inputStream = getInputStream();
                final ClassLoader loader = getClassLoader();
                final Object[] copyArray = getCopyArray();
                final Object[] holdersLocal = getHolders();
                final org.omg.CORBA.ORB localOrb = getOrb();
                if (inputStream instanceof CDRReader)
                    ((CDRReader) inputStream).setIsCollocated(true);
                boolean isStrPresent = false;
                try {
                    Object newObject = null;
                    for (int i = 0; i < copyArray.length; i++) {
                        final Object parameter = copyArray[i];
                        // Skipped entries consume nothing from the stream and keep their original
                        // reference.
                        if (parameter == null
                                || parameter instanceof SystemException
                                || parameter instanceof java.rmi.Remote) {
                            continue;
                        } else if (parameter instanceof String) {
                            // Strings are deferred to the second pass below, and their slots are
                            // left as they are for now.
                            isStrPresent = true;
                            continue;
                        } else if (parameter instanceof org.omg.CORBA.Object
                                || ((null == loader) && doPassByReference(
                                        parameter, localOrb))) {
                            /*
                             * CORBA Object, or RMI/IDL Object and local
                             * invocation supporting pass by reference.
                             */
                            continue;
                        } else {
                            newObject = null;
                            // Serializable entries are read back as valuetypes.
                            if (parameter instanceof java.io.Serializable) {
                                newObject = inputStream.read_value();
                            } else {
                                // Non-Serializable entries are treated as Streamable holders. The
                                // caller's holder at the same index is used if present; otherwise
                                // a new one is built with the no-arg constructor, after reloading
                                // the class by name through loader when one is given.
                                if ((null != holdersLocal)
                                        && (i < holdersLocal.length)
                                        && (null != holdersLocal[i])) {
                                    newObject = holdersLocal[i];
                                } else {
                                    Class parmClass = parameter.getClass();
                                    if (null != loader) {
                                        parmClass = Class.forName(
                                                parmClass.getName(), false,
                                                loader);
                                    }
                                    newObject = parmClass.newInstance();
                                }
                                // The stream is read only when the original holder's value field
                                // is non-null. Otherwise nothing is consumed and the holder stays
                                // as supplied or as constructed.
                                if (hasNonNullValue(parameter)) {
                                    ((org.omg.CORBA.portable.Streamable) newObject)
                                            ._read(inputStream);
                                }
                            }
                            // Overwrites the caller's slot. If an exception stops the loop,
                            // earlier slots hold copies and later slots hold the originals.
                            copyArray[i] = newObject;
                        }
                    }
                    // String slots were untouched by the first loop, so they still hold Strings
                    // here and are replaced in index order.
                    if (isStrPresent) {
                        for (int i = 0; i < copyArray.length; i++) {
                            if (copyArray[i] instanceof String) {
                                copyArray[i] = inputStream.read_value();
                            }
                        }
                    }
                } catch (Exception e) {
                    setException(e);
                }
                setCompleted();
            }
        }

        /**
         * Reads the public field named value reflectively inside doPrivileged. A class without
         * that field fails with a checked exception, which doPrivileged wraps in
         * PrivilegedActionException and doWork's catch records.
         */
        protected final boolean hasNonNullValue(final Object object)
                throws Exception {
            return (null != AccessController
                    .doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return object.getClass().getField("value").get(object);
                        }
                    }));
        }

        /**
         * Delegates to UtilDelegateImpl; doWork consults it only when no class loader was given.
         */
        protected final boolean doPassByReference(final Object value,
                final org.omg.CORBA.ORB orb) {
            return UtilDelegateImpl.doPassByReference(value, orb);
        }

        /**
         * Runs the common init with the array itself as the copy object, then keeps the holders
         * for doWork.
         */
        protected final void init(final org.omg.CORBA.ORB orbP,
                final ClassLoader loader, final Object[] copyArray,
                final Object[] holdersP, final OutputStream stream) {
            init(orbP, loader, copyArray, stream);
            this.holders = holdersP;
        }

        abstract void init(final org.omg.CORBA.ORB orbP,
                final ClassLoader loader, final Object[] copyP,
                final Object[] holders, final Class[] types);

        protected org.omg.CORBA.ORB getOrb() {
            return orb;
        }

        /**
         * Returns the caller's array itself, so writes through it change the caller's array.
         */
        protected Object[] getCopyArray() {
            return (java.lang.Object[]) getCopyInternal();
        }

        protected Object[] getHolders() {
            return holders;
        }
    }

    /**
     * Stream-based array copier. Its init accepts types but never stores it, so types stays null.
     */
    private final static class PortableArrayCopier extends AbstractArrayCopier {
        private PortableArrayCopier() {
        }

        final void init(final org.omg.CORBA.ORB orbP,
                final ClassLoader loader, final Object[] copyArray,
                final Object[] holdersP, final Class[] types) {
            final OutputStream stream = (OutputStream) orbP
                    .create_output_stream();
            if (stream instanceof CDRWriter) {
                ((CDRWriter) stream).setCodeSets(
                        ((com.ibm.rmi.corba.ORB) orbP).getCharEncoding(),
                        ((com.ibm.rmi.corba.ORB) orbP).getWCharEncoding());
                ((CDRWriter) stream).setPartnerVersion(((com.ibm.rmi.corba.ORB) orbP)
                        .getPartnerVersion());
                ((CDRWriter) stream).setStreamFormatVersion((byte) 2);
            }
            // Hands the prepared stream and the holders to the shared array init.
            init(orbP, loader, copyArray, holdersP, stream);
        }

        /**
         * Same assertion-only check as in the other copiers.
         */
        protected final void waitUntilComplete() {
            assert (false == isIncomplete());
        }

        /**
         * Sets the reader's class loader before the shared loop, on every call, just as
         * PortableObjectCopier does.
         */
        protected final void doWork() {
            final InputStream inputStream = getInputStream();
            if (inputStream instanceof CDRReader) {
                ((CDRReader) inputStream).setClassLoader(getClassLoader());
            }
            super.doWork();
        }

        public boolean isDeepCopyAllowed() throws Exception {
            return false;
        }
    }

    /**
     * Deep-copies Serializable entries in memory and uses the stream only for non-Serializable
     * holders, so the caller writes just those holder values. Strings are Serializable, so they
     * are copied in the main loop with no second pass, and the reader is never marked collocated.
     */
    private final static class DeepObjectArrayCopier extends
            AbstractArrayCopier {
        private DeepObjectArrayCopier() {
        }

        protected final void doWork() {
            if (workToDo()) {
                final InputStream inputStream = getInputStream();
                final ClassLoader loader = getClassLoader();
                final Object[] copyArray = getCopyArray();
                final Object[] holdersLocal = getHolders();
                final org.omg.CORBA.ORB localOrb = getOrb();
                // One identity map is shared by every deepCopy call in this loop, so whatever one
                // entry's copy records in it is visible when copying the next.
                final IdentityHashMap cache = new IdentityHashMap();
                try {
                    Object newObject = null;
                    for (int i = 0; i < copyArray.length; i++) {
                        final Object parameter = copyArray[i];
                        if (parameter == null
                                || parameter instanceof SystemException
                                || parameter instanceof java.rmi.Remote
                                || parameter instanceof org.omg.CORBA.Object
                                || ((null == loader) && doPassByReference(
                                        parameter, localOrb))) {
                            /*
                             * Not needing copying.
                             */
                            continue;
                        } else {
                            newObject = null;
                            if (parameter instanceof java.io.Serializable) {
                                try {
                                    // The loader stack is checked, and if needed pushed, once per
                                    // entry; the inner finally pops it after each entry.
                                    if (null == CDRReader.peekLUDCL()) {
                                        CDRReader.pushLUDCL(CDRReader
                                                .latestUserDefinedLoader(),
                                                false);
                                    }
                                    // With no types the copy gets no type. Otherwise types[i] is
                                    // matched by index, and an index past its end throws an
                                    // exception that the outer catch records.
                                    if (types == null) {
                                        newObject = FastPathForCollocated
                                                .deepCopy(parameter, loader,
                                                        localOrb, cache, null,
                                                        true);
                                    } else {
                                        newObject = FastPathForCollocated
                                                .deepCopy(parameter, loader,
                                                        localOrb, cache,
                                                        types[i], true);
                                    }
                                } finally {
                                    CDRReader.popLUDCL();
                                }
                            } else {
                                // Same holder choice as in the shared loop: the caller's holder at
                                // this index if present, else a new instance of the class.
                                if ((null != holdersLocal)
                                        && (i < holdersLocal.length)
                                        && (null != holdersLocal[i])) {
                                    newObject = holdersLocal[i];
                                } else {
                                    Class parmClass = parameter.getClass();
                                    if (null != loader) {
                                        parmClass = Class.forName(parmClass
                                                .getName(), false, loader);
                                    }
                                    newObject = parmClass.newInstance();
                                }
                                // As in the shared loop, the holder is filled from the stream only
                                // when the original holder's value is non-null.
                                if (hasNonNullValue(parameter)) {
                                    ((org.omg.CORBA.portable.Streamable) newObject)
                                            ._read(inputStream);
                                }
                            }
                            // Overwrites the slot in the caller's array; a failure leaves later
                            // slots unchanged.
                            copyArray[i] = newObject;
                        }
                    }
                } catch (Exception e) {
                    setException(e);
                }
                setCompleted();
            }
        }

        /**
         * Keeps types for doWork and sets up the output stream the same way PortableArrayCopier
         * does.
         */
        public void init(final org.omg.CORBA.ORB orbP,
                final ClassLoader loader, final Object[] copyArray,
                final Object[] holdersP, final Class[] types) {
            this.types = types;
            final OutputStream stream = (OutputStream) orbP
                    .create_output_stream();
            if (stream instanceof CDRWriter) {
                ((CDRWriter) stream).setCodeSets(
                        ((com.ibm.rmi.corba.ORB) orbP).getCharEncoding(),
                        ((com.ibm.rmi.corba.ORB) orbP).getWCharEncoding());
                ((CDRWriter) stream).setPartnerVersion(((com.ibm.rmi.corba.ORB) orbP)
                        .getPartnerVersion());
                ((CDRWriter) stream).setStreamFormatVersion((byte) 2);
            }
            init(orbP, loader, copyArray, holdersP, stream);
        }

        public boolean isDeepCopyAllowed() throws Exception {
            return true;
        }

        protected void waitUntilComplete() {
            assert (false == isIncomplete());
        }

    }
}
