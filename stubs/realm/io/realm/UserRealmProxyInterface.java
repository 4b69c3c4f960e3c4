// Stand-in for Realm's io.realm.UserRealmProxyInterface: the field accessors that User implements.
package io.realm;

public interface UserRealmProxyInterface {

    long realmGet$clockInReminderTime();

    void realmSet$clockInReminderTime(long clockInReminderTime);

    long realmGet$clockOutReminderTime();

    void realmSet$clockOutReminderTime(long clockOutReminderTime);

    String realmGet$email();

    void realmSet$email(String email);

    String realmGet$firstName();

    void realmSet$firstName(String firstName);

    int realmGet$groupId();

    void realmSet$groupId(int groupId);

    float realmGet$hourlyRate();

    void realmSet$hourlyRate(float hourlyRate);

    int realmGet$id();

    void realmSet$id(int id);

    String realmGet$lastName();

    void realmSet$lastName(String lastName);

    String realmGet$role();

    void realmSet$role(String role);

    String realmGet$userId();

    void realmSet$userId(String userId);

    String realmGet$username();

    void realmSet$username(String username);
}
