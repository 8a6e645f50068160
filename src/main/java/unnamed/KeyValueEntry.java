/*
 * Holds one key-value pair that works as a Map.Entry and sorts by key. The key is fixed, but the
 * value can change, and every change through setValue first goes through the owner's checkOwner.
 * Reads need no such call. equals and hashCode follow the Map.Entry contract, so this entry can
 * equal any other Map.Entry with an equal key and value.
 */
package unnamed;

import java.util.Map;

public final class KeyValueEntry implements Map.Entry, Comparable {

    public final LockOwner owner;
    public final Comparable key;
    public Object value;

    public KeyValueEntry(LockOwner lockManager, Comparable key, Object value) {
        super();
        this.owner = lockManager;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    /**
     * Calls owner.checkOwner before writing, so if that call throws, the stored value stays
     * unchanged. On success it returns the value that was replaced.
     */
    @Override
    public final Object setValue(Object newValue) {
        LockOwner lock = this.owner;
        lock.checkOwner();
        Object oldValue = this.value;
        this.value = newValue;
        return oldValue;
    }

    /**
     * The cast makes comparing with anything but a KeyValueEntry throw ClassCastException. A null
     * key throws NullPointerException here, even though equals and hashCode accept null keys.
     */
    @Override
    public final int compareTo(Object other) {
        KeyValueEntry otherEntry = (KeyValueEntry) other;
        return this.key.compareTo(otherEntry.key);
    }

    @Override
    public final String toString() {
        return this.key + "=" + this.value;
    }

    /**
     * XORs the key hash and the value hash, counting null as 0. Because setValue changes value,
     * the hash changes too, so an entry should not be modified while it sits in a hash-based set.
     */
    @Override
    public final int hashCode() {
        Comparable thisKey = this.key;
        int keyHash = thisKey == null ? 0 : thisKey.hashCode();
        Object thisValue = this.value;
        return keyHash ^ (thisValue != null ? thisValue.hashCode() : 0);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Map.Entry)) {
            return false;
        }

        Map.Entry mapEntry = (Map.Entry) obj;
        Object objKey = mapEntry.getKey();
        Comparable thisKey = this.key;

        if (!(thisKey == null ? objKey == null : thisKey.equals(objKey))) {
            return false;
        }

        Object objValue = mapEntry.getValue();

        return (this.value == null ? objValue == null : this.value.equals(objValue));
    }
}
