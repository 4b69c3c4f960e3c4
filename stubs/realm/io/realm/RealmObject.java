// Stand-in for Realm's io.realm.RealmObject: base class of the models; knows the store holding it.
package io.realm;

public abstract class RealmObject {

    /**
     * The store holding this very instance, or null while detached.
     */
    volatile Realm.Store store;

    /**
     * Removes this instance from its store. Must run inside a write transaction; detached objects,
     * including copies from copyFromRealm, cannot be deleted.
     */
    public void deleteFromRealm() {
        Realm.Store current = store;
        if (current == null) {
            throw new IllegalStateException("Only objects stored in a Realm can be deleted.");
        }
        current.remove(this);
    }
}
