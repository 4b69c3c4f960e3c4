// Stand-in for Realm's io.realm.internal.RealmObjectProxy: marks generated managed subclasses,
// which this stand-in never creates.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
