// Stand-in for Realm's io.realm.Realm: an in-memory object store, one per configuration, shared by
// every instance in the process. Model fields are read and written by name through reflection.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<RealmConfiguration, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    final Store store;
    private boolean closed;
    private boolean writing;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Sets a default configuration unless one was already set. The context itself is not used.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Store store = STORES.get(defaultConfiguration);
        if (store == null) {
            store = new Store();
            STORES.put(defaultConfiguration, store);
        }
        store.opened(1);
        return new Realm(defaultConfiguration, store);
    }

    /**
     * Counts the instances of this configuration, on any thread, that are not closed yet.
     */
    public static synchronized int getGlobalInstanceCount(RealmConfiguration configuration) {
        Store store = STORES.get(configuration);
        return store == null ? 0 : store.opened(0);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closing twice is allowed. A write transaction still open on this instance is ended.
     */
    @Override
    public void close() {
        if (!closed) {
            endWrite();
            closed = true;
            store.opened(-1);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction at once on this thread. Another thread's transaction on the same store
     * waits until this one ends; a nested one on this thread throws. Changes are not rolled back
     * when the transaction throws.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        store.beginWrite();
        writing = true;
        try {
            transaction.execute(this);
        } finally {
            endWrite();
        }
    }

    /**
     * Stores a new object whose primary key is primaryKeyValue and returns it. Other @Required
     * strings start out empty, as in a new row.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " does not have a primary key.");
        }
        E object = newInstance(clazz);
        write(object, key, coerce(primaryKeyValue, key));
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(Required.class) && field.getType() == String.class
                    && read(object, field) == null) {
                write(object, field, "");
            }
        }
        return store.save(object, false);
    }

    /**
     * Stores a copy of the object; the object itself stays detached. An object already stored is
     * skipped, and a new object whose primary key is taken throws.
     */
    public void insert(RealmObject object) {
        checkOpen();
        store.save(object, false);
    }

    public void insert(Collection<? extends RealmObject> objects) {
        checkOpen();
        for (RealmObject object : objects) {
            store.save(object, false);
        }
    }

    /**
     * Like insert, but an object whose primary key is taken overwrites the stored one in place.
     */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        store.save(object, true);
    }

    /**
     * Same as insertOrUpdate for each object, returning the stored objects.
     */
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkOpen();
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(store.save(object, true));
        }
        return stored;
    }

    /**
     * Returns detached copies; changing them does not change the stored objects.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copy(object));
        }
        return copies;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void endWrite() {
        if (writing) {
            writing = false;
            store.endWrite();
        }
    }

    // ---- Reflection and value helpers shared by the package ----

    /**
     * The stored fields of a model by name: its own non-static, non-transient fields.
     */
    static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                            && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.putIfAbsent(field.getName(), field);
                    }
                }
            }
            return Collections.unmodifiableMap(fields);
        });
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
        }
        return field;
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    /**
     * A new instance with the same field values. Dates are copied; other values are shared.
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        copyFields(object, copy);
        return copy;
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : fields(from.getClass()).values()) {
            Object value = read(from, field);
            write(to, field, value instanceof Date ? new Date(((Date) value).getTime()) : value);
        }
    }

    /**
     * Boxes primitives and folds the integer types into Long, so values of one kind compare.
     */
    static Class<?> kind(Class<?> type) {
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == Integer.class || type == Short.class || type == Byte.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return type;
    }

    /**
     * Compares two non-null values of the same kind.
     */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    private static Object coerce(Object value, Field field) {
        Class<?> type = field.getType();
        if (value == null ? type.isPrimitive() : kind(value.getClass()) != kind(type)) {
            throw new IllegalArgumentException("Value '" + value + "' does not fit field '" + field.getName()
                    + "' of type " + type.getSimpleName());
        }
        if (value instanceof Number && kind(type) == Long.class) {
            long number = ((Number) value).longValue();
            if (type == int.class || type == Integer.class) {
                return (int) number;
            }
            if (type == short.class || type == Short.class) {
                return (short) number;
            }
            if (type == byte.class || type == Byte.class) {
                return (byte) number;
            }
            return number;
        }
        return value;
    }

    /**
     * The objects of one configuration, by model class. Writes must come from the thread that
     * holds the write transaction.
     */
    static final class Store {
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private Thread writer;
        private int openInstances;

        synchronized int opened(int change) {
            openInstances += change;
            return openInstances;
        }

        synchronized void beginWrite() {
            Thread current = Thread.currentThread();
            if (writer == current) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            while (writer != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    current.interrupt();
                    throw new IllegalStateException("Interrupted while waiting for a write transaction.", e);
                }
            }
            writer = current;
        }

        synchronized void endWrite() {
            writer = null;
            notifyAll();
        }

        private void checkWrite() {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        synchronized List<RealmObject> rows(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table);
        }

        /**
         * Returns the object if already stored here. Otherwise, with update, copies it onto the
         * stored object with the same primary key; without, that key must be free. If there is
         * none, a copy is stored and returned.
         */
        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> E save(E object, boolean update) {
            checkWrite();
            if (object.store == this) {
                return object;
            }
            Class<?> clazz = object.getClass();
            for (Field field : fields(clazz).values()) {
                if (field.isAnnotationPresent(Required.class) && read(object, field) == null) {
                    throw new IllegalArgumentException("Trying to set non-nullable field '"
                            + field.getName() + "' to null.");
                }
            }
            Field key = primaryKey(clazz);
            if (key != null) {
                Object value = read(object, key);
                for (RealmObject stored : rows(clazz)) {
                    if (equal(read(stored, key), value)) {
                        if (!update) {
                            throw new IllegalArgumentException("Primary key value already exists: " + value
                                    + " in " + clazz.getSimpleName());
                        }
                        copyFields(object, stored);
                        return (E) stored;
                    }
                }
            }
            E stored = copy(object);
            tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add(stored);
            stored.store = this;
            return stored;
        }

        synchronized void remove(RealmObject object) {
            checkWrite();
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                    if (it.next() == object) {
                        it.remove();
                        object.store = null;
                        return;
                    }
                }
            }
        }

        synchronized void removeAll(Collection<? extends RealmObject> objects) {
            checkWrite();
            for (RealmObject object : objects) {
                remove(object);
            }
        }
    }
}
