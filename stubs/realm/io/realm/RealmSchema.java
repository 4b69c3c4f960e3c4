// Stand-in for Realm's io.realm.RealmSchema: the classes of a schema by name.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema() {
    }

    /**
     * Adds an empty class; a name already in the schema throws.
     */
    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema objectSchema = new RealmObjectSchema(className);
        classes.put(className, objectSchema);
        return objectSchema;
    }

    /**
     * The class with this name, or null when the schema has none.
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
