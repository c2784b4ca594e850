package com.ibm.jtc.orb.map;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A list entry that is also a weak reference to an object that its data depends on. When that
 * object has been collected the entry is enqueued, and remove() takes it out of the list.
 */
public class WeakDataValueListEntry extends WeakReference implements DataValueListEntry, Value {
    private final Reference key;
    private final Object data;
    private DataValueListEntry next;

    public WeakDataValueListEntry(Reference key, Object data, DataValueListEntry next,
            Object referent, ReferenceQueue queue) {
        super(referent, queue);
        this.key = key;
        this.data = data;
        this.next = next;
    }

    public Object getData() {
        return data;
    }

    public DataValueListEntry getNext() {
        return next;
    }

    public Object getKey() {
        return key;
    }

    /**
     * Unlinks this entry from the list stored in the map under the key, and removes the key when
     * the list becomes empty. A null key (already collected) leaves the map alone.
     */
    public void remove(Map map, Object key) {
        if (key == null) {
            return;
        }
        DataValueListEntry previous = null;
        DataValueListEntry entry = (DataValueListEntry) map.get(key);
        while (entry != null) {
            if (entry == this) {
                if (previous == null) {
                    if (next == null) {
                        map.remove(key);
                    } else {
                        map.put(key, next);
                    }
                } else {
                    ((WeakDataValueListEntry) previous).next = next;
                }
                return;
            }
            previous = entry;
            entry = entry.getNext();
        }
    }
}
