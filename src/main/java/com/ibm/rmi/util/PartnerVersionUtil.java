package com.ibm.rmi.util;

/**
 * Behaviour that depends on the partner ORB's version. The version (0,0) is an unknown or foreign partner,
 * which gets the OMG behaviour: every predicate for an old or non-compliant partner is false for it.
 */
public final class PartnerVersionUtil {
    /** The version of this ORB, sent to and compared with partners. */
    public static final short CURRENT_MAJOR = 1;
    public static final short CURRENT_MINOR = 6;

    /** Older releases, from which the behaviour changed. */
    static final int WCHAR_CODESET_SENT = 0x0101;
    static final int JAVA_CHAR_AS_WCHAR = 0x0101;
    static final int NEW_SUID = 0x0102;
    static final int NEW_CALENDAR = 0x0102;
    static final int NEW_NESTING_DEPTHS = 0x0103;
    static final int ISSUE_10336 = 0x0104;
    static final int NO_DEFAULT_FIELDS_CONSUMED = 0x0105;

    private PartnerVersionUtil() {
    }

    private static boolean olderThan(short major, short minor, int version) {
        if (major == 0 && minor == 0)
            return false;
        return ((major & 0xff) << 8 | (minor & 0xff)) < version;
    }

    public static boolean noWCharCodeset(short major, short minor) {
        return olderThan(major, minor, WCHAR_CODESET_SENT);
    }

    public static boolean useOldSUID(short major, short minor) {
        return olderThan(major, minor, NEW_SUID);
    }

    public static boolean useOldNestingDepths(short major, short minor) {
        return olderThan(major, minor, NEW_NESTING_DEPTHS);
    }

    public static boolean sendJavaCharAsIDLChar(short major, short minor) {
        return olderThan(major, minor, JAVA_CHAR_AS_WCHAR);
    }

    public static boolean isCompliantWithIssue10336(short major, short minor) {
        return !olderThan(major, minor, ISSUE_10336);
    }

    public static boolean useOldChar(short major, short minor) {
        return olderThan(major, minor, JAVA_CHAR_AS_WCHAR);
    }

    public static boolean consumeDefaultFields(short major, short minor) {
        return olderThan(major, minor, NO_DEFAULT_FIELDS_CONSUMED);
    }

    public static boolean needAnOldCalendar(short major, short minor) {
        return olderThan(major, minor, NEW_CALENDAR);
    }
}
