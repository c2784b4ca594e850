/*
 * Tells whether the running Java is older than a requested version, reading a 1.x request as
 * release x.
 */
package com.ibm.rmi.util;

public final class Version {
    private Version() {
    }

    /** Whether the running Java is older than major.minor.micro ("1.5.0" meaning Java 5). */
    public static boolean sdkVersionLowerThan(int major, int minor, int micro) {
        int feature = major == 1 ? minor : major;
        int current = Runtime.version().feature();
        if (current != feature)
            return current < feature;
        // Same release: a 1.x request is never lower; 11.0.5 against (11, 0, 9) compares 5 with 9,
        // so lower.
        return major != 1 && Runtime.version().interim() * 100 + Runtime.version().update() < minor * 100 + micro;
    }
}
