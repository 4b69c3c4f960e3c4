/*
 * Unit checks on Job rules, with no screens involved. The one-line geocoder address joins the
 * street with ", " to the city, state and zip, which are separated by single spaces and skip empty
 * parts. A job is valid only once it has a name. The next local key is one past the largest stored
 * key, or 1 when none is stored.
 */
package com.lorlazo.android.realm.models;

import com.lorlazo.android.AppTestCase;

import org.junit.Test;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JobRulesTest extends AppTestCase {

    /**
     * Builds an unmanaged job marked new, with the given address parts.
     */
    private static Job job(String street, String city, String state, String zip) {
        Job job = new Job();
        job.newJob();
        job.setStreet(street);
        job.setCity(city);
        job.setState(state);
        job.setZipCode(zip);
        return job;
    }

    // Job rule: the one-line address sent to the geocoder.
    @Test
    public void singleLineAddress() {
        assertEquals("1 Main Street, Springfield, IL 62701", job("1 Main Street", "Springfield", "IL", "62701").singleLineAddress());
        assertEquals("1 Main Street, 62701", job("1 Main Street", "", "", "62701").singleLineAddress());
        assertEquals("Springfield 62701", job("", "Springfield", "", "62701").singleLineAddress());
        assertEquals("IL", job("", "", "IL", "").singleLineAddress());
        assertEquals("", job("", "", "", "").singleLineAddress());
    }

    // Job rules: a nameless job is not valid (never sent); local keys follow the largest one, from 1.
    @Test
    public void validityAndNextKey() {
        Job job = job("", "", "", "");
        assertFalse(job.isValidJob());
        job.modifyName("Depot");
        assertTrue(job.isValidJob());

        Realm realm = Realm.getDefaultInstance();
        // An empty Realm gives key 1; after a job with key 7 is stored, the next key is 8.
        assertEquals(1, Job.getNextKey(realm));
        realm.executeTransaction(r -> r.createObject(Job.class, 7).newJob());
        assertEquals(8, Job.getNextKey(realm));
        realm.close();
    }
}
