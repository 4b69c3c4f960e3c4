// Stand-in for Realm's io.realm.RealmQuery: conditions on model fields, all of which must hold,
// checked against the stored objects when a find method runs.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, Integer.class, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, Boolean.class, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, Integer.class, v -> !Realm.equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return add(fieldName, Boolean.class, v -> !Realm.equal(v, value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, Integer.class, v -> v != null && Realm.compare(v, value) >= 0);
    }

    /**
     * Matches any of the values; an empty array matches nothing.
     */
    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return in(fieldName, Integer.class, values);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, String.class, values);
    }

    public RealmQuery<E> isNull(String fieldName) {
        if (Realm.field(clazz, fieldName).getType().isPrimitive()) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not nullable.");
        }
        return add(fieldName, null, v -> v == null);
    }

    /**
     * The matching stored objects, in the order they were stored.
     */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<E> rows = new ArrayList<>();
        for (RealmObject object : realm.store.rows(clazz)) {
            if (matches(object)) {
                rows.add(clazz.cast(object));
            }
        }
        return new RealmResults<>(realm, clazz, rows);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }

    /**
     * The first matching stored object, or null when none matches.
     */
    public E findFirst() {
        realm.checkOpen();
        for (RealmObject object : realm.store.rows(clazz)) {
            if (matches(object)) {
                return clazz.cast(object);
            }
        }
        return null;
    }

    /**
     * The largest value of a numeric field among the matches: a Long for integer fields, a
     * Double for float and double fields, and null when nothing matches.
     */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Class<?> kind = Realm.kind(field.getType());
        if (kind != Long.class && kind != Float.class && kind != Double.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number.");
        }
        Number max = null;
        for (E object : findAll()) {
            Number value = (Number) Realm.read(object, field);
            if (value != null && (max == null || Realm.compare(value, max) > 0)) {
                max = value;
            }
        }
        if (max == null) {
            return null;
        }
        if (kind == Long.class) {
            return max.longValue();
        }
        return max.doubleValue();
    }

    private RealmQuery<E> in(String fieldName, Class<?> type, Object[] values) {
        if (values == null) {
            throw new IllegalArgumentException("Non-null 'values' must be provided.");
        }
        Object[] copy = values.clone();
        return add(fieldName, type, v -> {
            for (Object value : copy) {
                if (Realm.equal(v, value)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Adds a test of the named field's value. A value type of another kind than the field throws.
     */
    private RealmQuery<E> add(String fieldName, Class<?> valueType, Predicate<Object> test) {
        Field field = Realm.field(clazz, fieldName);
        if (valueType != null && Realm.kind(valueType) != Realm.kind(field.getType())) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is of type "
                    + field.getType().getSimpleName() + ", not " + valueType.getSimpleName() + ".");
        }
        conditions.add(object -> test.test(Realm.read(object, field)));
        return this;
    }

    private boolean matches(Object object) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }
}
