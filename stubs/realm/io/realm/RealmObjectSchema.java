// Stand-in for Realm's io.realm.RealmObjectSchema: the field names and types of one class.
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final String className;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /**
     * Adds a field; a name already used, or a second primary key, throws.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) {
            if (primaryKey != null) {
                throw new IllegalArgumentException("'" + className + "' already has a primary key: "
                        + primaryKey);
            }
            primaryKey = fieldName;
        }
        fields.put(fieldName, fieldType);
        return this;
    }
}
