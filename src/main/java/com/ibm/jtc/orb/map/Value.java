package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A map value that can take itself out of the map once it has been cleared.
 */
public interface Value {
    /** The reference to the map key under which this value is stored. */
    Object getKey();

    /** Removes this value from what the map holds under the key. */
    void remove(Map map, Object key);
}
