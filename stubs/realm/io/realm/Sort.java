// Stand-in for Realm's io.realm.Sort: the direction of a sort.
package io.realm;

public enum Sort {
    DESCENDING
}
