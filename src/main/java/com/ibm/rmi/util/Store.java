package com.ibm.rmi.util;

/**
 * Objects kept by stream position, so that a later indirection to that position finds them.
 */
public interface Store {
    void add(int position, Object value);

    /** Returns the object stored at the position; throws NoSuchElementException when there is none. */
    Object get(int position);

    public static class NoSuchElementException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NoSuchElementException(String message) {
            super(message);
        }
    }
}
