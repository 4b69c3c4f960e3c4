/*
 * A Realm-stored user profile that holds names, email, role, hourly rate, group and two reminder
 * times. Each public getter and setter delegates to a realmGet$/realmSet$ pair, which reads or
 * writes the plain field and which a managed proxy can override. The int id is the primary key,
 * while the separate string userId is indexed for lookups.
 */
package com.lorlazo.android.realm.models;

import io.realm.RealmObject;
import io.realm.UserRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class User
    extends RealmObject
    implements UserRealmProxyInterface {


    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String role;
    /**
     * This is stored as a float with no rounding or currency handling in this class.
     */
    private float hourlyRate;

    /**
     * This string is indexed and kept apart from the int id primary key; the two are never
     * converted into each other here.
     */
    @Index private String userId;
    /**
     * This has a public getter but no public setter, so only realmSet$id writes it.
     */
    @PrimaryKey private int id;
    /**
     * groupId has only the realmGet$/realmSet$ pair, with no public getter or setter.
     */
    private int groupId;
    /**
     * These reminder times are stored as raw longs, and no unit conversion happens in this class.
     */
    private long clockInReminderTime;
    private long clockOutReminderTime;

    /**
     * The constructor of User. Injects the Realm object context when the
     * object is a proxy.
     */
    public User() {
        super();

        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getUsername() {
        return realmGet$username();
    }

    public void setUsername(final String username) {
        realmSet$username(username);
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public void setFirstName(final String firstName) {
        realmSet$firstName(firstName);
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    public void setLastName(final String lastName) {
        realmSet$lastName(lastName);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(final String email) {
        realmSet$email(email);
    }

    public String getRole() {
        return realmGet$role();
    }

    public void setRole(final String role) {
        realmSet$role(role);
    }

    public float getHourlyRate() {
        return realmGet$hourlyRate();
    }

    public void setHourlyRate(final float hourlyRate) {
        realmSet$hourlyRate(hourlyRate);
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(final String userId) {
        realmSet$userId(userId);
    }

    public int getId() {
        return realmGet$id();
    }

    public long getClockInReminderTime() {
        return realmGet$clockInReminderTime();
    }

    public void setClockInReminderTime(long clockInReminderTime) {
        realmSet$clockInReminderTime(clockInReminderTime);
    }

    public long getClockOutReminderTime() {
        return realmGet$clockOutReminderTime();
    }

    public void setClockOutReminderTime(long clockOutReminderTime) {
        realmSet$clockOutReminderTime(clockOutReminderTime);
    }

    /**
     * These read and write the backing fields directly. On a managed instance the proxy's
     * overrides are used, which is why the public accessors route through them.
     */
    @Override
    public long realmGet$clockInReminderTime() {
        return clockInReminderTime;
    }

    @Override
    public long realmGet$clockOutReminderTime() {
        return clockOutReminderTime;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public int realmGet$groupId() {
        return groupId;
    }

    @Override
    public float realmGet$hourlyRate() {
        return hourlyRate;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public String realmGet$role() {
        return role;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$clockInReminderTime(long clockInReminderTime) {
        this.clockInReminderTime = clockInReminderTime;
    }

    @Override
    public void realmSet$clockOutReminderTime(long clockOutReminderTime) {
        this.clockOutReminderTime = clockOutReminderTime;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$groupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public void realmSet$hourlyRate(float hourlyRate) {
        this.hourlyRate = hourlyRate;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$role(String role) {
        this.role = role;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }
}
