// Stand-in for Realm's io.realm.FieldAttribute: extra properties of a schema field.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY
}
