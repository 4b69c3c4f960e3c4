// Stand-in for Realm's io.realm.TimeCardRealmProxyInterface: the field accessors that TimeCard
// implements.
package io.realm;

import java.util.Date;

public interface TimeCardRealmProxyInterface {

    boolean realmGet$approved();

    void realmSet$approved(boolean approved);

    String realmGet$clockInAddress();

    void realmSet$clockInAddress(String clockInAddress);

    String realmGet$clockOutAddress();

    void realmSet$clockOutAddress(String clockOutAddress);

    Date realmGet$dateCreated();

    void realmSet$dateCreated(Date dateCreated);

    Date realmGet$dateUpdated();

    void realmSet$dateUpdated(Date dateUpdated);

    boolean realmGet$deleted();

    void realmSet$deleted(boolean deleted);

    Date realmGet$end();

    void realmSet$end(Date end);

    Date realmGet$endLocal();

    void realmSet$endLocal(Date endLocal);

    boolean realmGet$flagged();

    void realmSet$flagged(boolean flagged);

    String realmGet$flaggedReason();

    void realmSet$flaggedReason(String flaggedReason);

    String realmGet$id();

    void realmSet$id(String id);

    Float realmGet$inAccuracy();

    void realmSet$inAccuracy(Float inAccuracy);

    double realmGet$inLatitude();

    void realmSet$inLatitude(double inLatitude);

    double realmGet$inLongitude();

    void realmSet$inLongitude(double inLongitude);

    String realmGet$inSource();

    void realmSet$inSource(String inSource);

    int realmGet$jobId();

    void realmSet$jobId(int jobId);

    String realmGet$jobName();

    void realmSet$jobName(String jobName);

    boolean realmGet$lockedForEditing();

    void realmSet$lockedForEditing(boolean lockedForEditing);

    String realmGet$notes();

    void realmSet$notes(String notes);

    Float realmGet$outAccuracy();

    void realmSet$outAccuracy(Float outAccuracy);

    double realmGet$outLatitude();

    void realmSet$outLatitude(double outLatitude);

    double realmGet$outLongitude();

    void realmSet$outLongitude(double outLongitude);

    String realmGet$outSource();

    void realmSet$outSource(String outSource);

    boolean realmGet$shouldSync();

    void realmSet$shouldSync(boolean shouldSync);

    Date realmGet$start();

    void realmSet$start(Date start);

    Date realmGet$startLocal();

    void realmSet$startLocal(Date startLocal);

    int realmGet$timeCardId();

    void realmSet$timeCardId(int timeCardId);

    int realmGet$userId();

    void realmSet$userId(int userId);
}
