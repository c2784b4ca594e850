/*
 * Routes the ORB's trace calls to the java.util.logging logger com.ibm.CORBA.ORB through one
 * shared TrcLogger. The type mask picks the level for both trace overloads and for exception;
 * entry and exit log at FINER whatever the mask. isTrcLogging is read once from the logger's FINE
 * setting when the class initializes, and later level changes do not update it.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ORB's trace logger. The levels are masks: 4100 entry/exit, 4104 errors, 4112 and 8208 debug.
 * {@link #isTrcLogging} follows the level of the logger "com.ibm.CORBA.ORB" as it is when this class loads.
 */
public final class ORBRas {
    public static final TrcLogger orbTrcLogger = new TrcLogger(Logger.getLogger("com.ibm.CORBA.ORB"));
    public static boolean isTrcLogging = orbTrcLogger.logger.isLoggable(Level.FINE);

    private ORBRas() {
    }

    public static final class TrcLogger {
        final Logger logger;

        TrcLogger(Logger logger) {
            this.logger = logger;
        }

        private static Level level(long type) {
            // Bit 8 set with bit 16 clear gives WARNING. For example, 4104 (4096+8) has 8 and not
            // 16, so errors log as warnings; 4112 and 8208 carry 16, and 4100 lacks 8, so all
            // three log at FINE.
            return (type & 8L) != 0 && (type & 16L) == 0 ? Level.WARNING : Level.FINE;
        }

        public void trace(long type, Object src, String method, String text) {
            logger.logp(level(type), name(src), method, text);
        }

        public void trace(long type, Object src, String method, String text, Throwable t) {
            logger.logp(level(type), name(src), method, text, t);
        }

        public void exception(long type, Object src, String method, Throwable e) {
            logger.logp(level(type), name(src), method, e.toString(), e);
        }

        public void entry(long type, Object src, String method, Object parm) {
            logger.logp(Level.FINER, name(src), method, "ENTRY {0}", parm);
        }

        public void exit(long type, Object src, String method, Object result) {
            logger.logp(Level.FINER, name(src), method, "RETURN {0}", result);
        }

        private static String name(Object src) {
            // A String source is taken as the class name itself, null stays null, and any other
            // object is named by its class.
            return src instanceof String ? (String) src : src == null ? null : src.getClass().getName();
        }
    }
}
