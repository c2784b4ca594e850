/*
 * Static trace points that write to the java.util.logging logger com.ibm.CORBA, each passing the
 * caller's class and method tag as logp's source class and method. begin and complete write ENTRY
 * and RETURN records at FINER, and enabled() reports whether FINER is loggable, so callers can
 * skip building arguments. The info overloads log at FINE. warn and ffdc share log() and differ
 * only in level: WARNING and FINE.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static trace points of the ORB, written to java.util.logging under the logger "com.ibm.CORBA".
 * Each method takes the class name and a method tag as its last two arguments.
 */
public final class Trc {
    static final Logger LOGGER = Logger.getLogger("com.ibm.CORBA");

    private Trc() {
    }

    public static boolean enabled() {
        return LOGGER.isLoggable(Level.FINER);
    }

    public static void begin(String cls, String method) {
        LOGGER.logp(Level.FINER, cls, method, "ENTRY");
    }

    public static void begin1(Object parm, String cls, String method) {
        LOGGER.logp(Level.FINER, cls, method, "ENTRY {0}", parm);
    }

    public static void complete(String cls, String method) {
        LOGGER.logp(Level.FINER, cls, method, "RETURN");
    }

    public static void complete(String result, String cls, String method) {
        LOGGER.logp(Level.FINER, cls, method, "RETURN {0}", result);
    }

    public static void info(String cls, String method) {
        LOGGER.logp(Level.FINE, cls, method, "");
    }

    public static void info(Object msg, String cls, String method) {
        // A Throwable goes in as the record's thrown object with an empty message, so its stack
        // trace is kept; anything else becomes its String.valueOf text, so a null message logs as
        // "null".
        if (msg instanceof Throwable)
            LOGGER.logp(Level.FINE, cls, method, "", (Throwable) msg);
        else
            LOGGER.logp(Level.FINE, cls, method, String.valueOf(msg));
    }

    public static void info(String msg1, String msg2, String cls, String method) {
        LOGGER.logp(Level.FINE, cls, method, msg1 + " " + msg2);
    }

    public static void warn(Object msg, String cls, String method) {
        log(Level.WARNING, msg, cls, method);
    }

    public static void ffdc(Object msg, String cls, String method) {
        log(Level.FINE, msg, cls, method);
    }

    private static void log(Level level, Object msg, String cls, String method) {
        // Unlike info, a Throwable here also supplies its toString() as the record's message.
        if (msg instanceof Throwable)
            LOGGER.logp(level, cls, method, ((Throwable) msg).toString(), (Throwable) msg);
        else
            LOGGER.logp(level, cls, method, String.valueOf(msg));
    }
}
