// Stand-in for Realm's io.realm.DynamicRealm: only holds a schema for a migration to edit.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
