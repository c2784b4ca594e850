/*
 * Keeps objects by position in a TreeMap; adding at a position already used replaces the earlier
 * object.
 */
package com.ibm.rmi.util;

import java.util.TreeMap;

public class TreeStore implements Store {
    private final TreeMap map = new TreeMap();

    public void add(int position, Object value) {
        map.put(Integer.valueOf(position), value);
    }

    public Object get(int position) {
        Object value = map.get(Integer.valueOf(position));
        // A stored null also counts as missing here.
        if (value == null)
            throw new NoSuchElementException("nothing stored at position " + position);
        return value;
    }
}
