package com.ibm.jtc.orb.map;

/**
 * An entry of a singly linked list of values kept in a map under one key.
 */
public interface DataValueListEntry {
    /** The value this entry holds. */
    Object getData();

    /** The next entry of the list, or null at its end. */
    DataValueListEntry getNext();

    /** The reference to the map key that all entries of one list share. */
    Object getKey();
}
