// Stand-in for Realm's io.realm.RealmResults: the stored objects that matched when the query ran.
// They are the stored instances, so changes made through them inside a transaction are kept.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    /**
     * A sorted copy of these results. Nulls come first when ascending and last when descending;
     * equal values keep their order.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<E> ascending = (a, b) -> {
            Object x = Realm.read(a, field);
            Object y = Realm.read(b, field);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return Realm.compare(x, y);
        };
        List<E> sorted = new ArrayList<>(rows);
        sorted.sort(sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending);
        return new RealmResults<>(realm, clazz, sorted);
    }

    /**
     * Removes these objects from the store and empties the results. Must run inside a write
     * transaction. Returns whether there was anything to delete.
     */
    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        boolean any = !rows.isEmpty();
        realm.store.removeAll(rows);
        rows.clear();
        return any;
    }
}
