/*
 * Upgrades the stored Realm schema one version at a time, starting from the version the device
 * holds. Each block handles one starting version and, except the last, increments oldVersion so
 * the next block also runs in the same call. For example, a database at version 0 passes through
 * all three blocks, while one at version 2 only gets the final additions. Version 0 creates the
 * Job, TimeCard and User classes, and later steps add sync, deletion, locking, address and
 * location-source fields to the existing classes.
 */
package com.lorlazo.android.realm;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Realm calls this with the on-disk version as oldVersion whenever it is lower than the configured
 * schema version.
 */
public class LorlaZoMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Version 0 has no classes yet, so every class is built here from scratch with its initial
        // fields.
        if (oldVersion == 0) {
            // The Job id field is both the primary key and explicitly indexed, matching the
            // annotations on the Job model's id field.
            schema.create("Job")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
                    .addField("jobId", int.class)
                    .addField("name", String.class)
                    .addField("requireGeofence", boolean.class)
                    .addField("latitude", double.class)
                    .addField("longitude", double.class)
                    .addField("radius", long.class)
                    .addField("dateCreated", Date.class)
                    .addField("dateUpdated", Date.class);

            // TimeCard uses a String primary key, and the numeric timeCardId gets its own index so
            // it can be queried separately.
            schema.create("TimeCard")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("timeCardId", int.class, FieldAttribute.INDEXED)
                    .addField("jobId", int.class)
                    .addField("userId", int.class)
                    .addField("dateCreated", Date.class)
                    .addField("dateUpdated", Date.class)
                    .addField("start", Date.class)
                    .addField("end", Date.class)
                    .addField("startLocal", Date.class)
                    .addField("endLocal", Date.class)
                    .addField("inLatitude", double.class)
                    .addField("inLongitude", double.class)
                    .addField("outLatitude", double.class)
                    .addField("outLongitude", double.class)
                    .addField("approved", boolean.class)
                    .addField("clockedInAddress", String.class)
                    .addField("clockedOutAddress", String.class)
                    .addField("notes", String.class)
                    .addField("jobName", String.class);

            schema.create("User")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("userId", String.class)
                    .addField("role", String.class)
                    .addField("email", String.class)
                    .addField("username", String.class)
                    .addField("firstName", String.class)
                    .addField("lastName", String.class)
                    .addField("groupId", int.class)
                    .addField("clockInReminderTime", long.class)
                    .addField("clockOutReminderTime", long.class)
                    .addField("hourlyRate", float.class);

            // Incrementing lets the version 1 block run next, so a fresh upgrade from 0 reaches
            // the latest schema in one call.
            oldVersion++;
        }

        // schema.get assumes TimeCard already exists, which the version 0 step or an earlier
        // install guarantees.
        if (oldVersion == 1) {
            schema.get("TimeCard").addField("shouldSync", boolean.class).addField("deleted", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 2) {
            schema.get("Job").addField("lockedForEditing", boolean.class)
                    .addField("deleted", boolean.class)
                    .addField("shouldSync", boolean.class)
                    .addField("jobCode", String.class)
                    .addField("type", String.class)
                    .addField("street", String.class)
                    .addField("city", String.class)
                    .addField("state", String.class)
                    .addField("zipCode", String.class)
                    .addField("country", String.class);

            // inAccuracy and outAccuracy use boxed Float, so Realm makes them nullable, unlike the
            // primitive fields, which cannot hold null.
            schema.get("TimeCard").addField("inSource", String.class)
                    .addField("outSource", String.class)
                    .addField("inAccuracy", Float.class)
                    .addField("outAccuracy", Float.class)
                    .addField("flaggedReason", String.class)
                    .addField("lockedForEditing", boolean.class)
                    .addField("flagged", boolean.class);
        }
    }
}
