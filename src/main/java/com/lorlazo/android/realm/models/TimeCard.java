/*
 * A Realm-stored time card that records a clock-in to clock-out span, with optional coordinates,
 * notes and a job, and converts itself to and from the server's JSON shape. updateFromJson fills
 * fields from a server record. clockIn and clockOut stamp the current time and the device,
 * updated() marks the card for sync, and toJson builds the upload payload, sending id or
 * temporaryId depending on whether a server id exists. Every public accessor goes through a
 * realmGet$/realmSet$ pair, so a managed proxy can reroute reads and writes. getAllTimeEntries
 * returns detached copies of the non-deleted cards, newest first.
 */
package com.lorlazo.android.realm.models;

import android.net.ParseException;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.lorlazo.android.GlobalCache;
import com.lorlazo.android.util.JsonHelper;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.TimeCardRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeCard
    extends RealmObject
    implements TimeCardRealmProxyInterface {

    /**
     * These are the JSON keys shared by updateFromJson and toJson. The createdAt and updatedAt
     * values are whole seconds since the epoch, not milliseconds.
     */
    private static final String CREATED_AT = "createdAt";
    private static final String UPDATED_AT = "updatedAt";
    private static final String NOTES = "notes";
    public static final String START = "start";
    public static final String END = "end";
    public static final String START_LOCAL = "startLocal";
    public static final String END_LOCAL = "endLocal";
    private static final String JOB_ID = "jobId";
    private static final String ID = "id";
    private static final String TEMPORARY_ID = "temporaryId";
    private static final String LONGITUDE = "longitude";
    private static final String LATITUDE = "latitude";
    private static final String ACCURACY = "accuracy";
    private static final String CLOCK_IN = "clockIn";
    private static final String CLOCK_OUT = "clockOut";
    private static final String JOB_NAME = "jobName";

    public static final String COMPANY_ID = "companyId";

    /**
     * The constructor of TimeCard. Injects the Realm object context when the
     * object is a proxy and then sets the default flag values.
     */
    public TimeCard() {
        super();

        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }

        // Sets default values
        realmSet$approved(true);
        // Together with approved above, these are the only non-Java defaults: approved starts true
        // and these three start false. shouldSync and every other field keep false, 0 or null.
        realmSet$deleted(false);
        realmSet$lockedForEditing(false);
        realmSet$flagged(false);
    }

    /**
     * This is the local primary key. toJson sends it as temporaryId for as long as timeCardId is
     * still 0.
     */
    @PrimaryKey
    public String id;
    /**
     * Within this class only updated() sets this, always to true, and toJson does not send it.
     */
    private boolean shouldSync;
    private boolean approved;
    private boolean lockedForEditing;
    private boolean deleted;
    private boolean flagged;
    private String flaggedReason;

    /**
     * This is the server id, read from the JSON id key. A value of 0 means the card has no server
     * id yet, and getAllTimeEntries filters on this indexed column.
     */
    @Index
    private int timeCardId;
    private int userId;
    private int jobId;

    private Date dateCreated;
    private Date dateUpdated;
    /**
     * These are instants parsed from the start and end keys. end stays null while the card is
     * open, and toJson only formats end when it is non-null.
     */
    private Date start;
    private Date end;

    /**
     * These are parsed from startLocal and endLocal with the same pattern. clockIn and clockOut
     * give them the same instant as start and end.
     */
    private Date startLocal;
    private Date endLocal;
    /**
     * A coordinate of 0 is treated as "no point recorded" by both updateFromJson and toJson.
     */
    private double inLatitude;
    private double inLongitude;
    private double outLatitude;
    private double outLongitude;

    /**
     * These are boxed, so they may be null. toJson writes them into the clockIn and clockOut
     * objects as they are.
     */
    private Float inAccuracy;
    private Float outAccuracy;
    /**
     * These hold the device manufacturer and model, joined by a comma and written by clockIn and
     * clockOut.
     */
    private String inSource;
    private String outSource;
    private String notes;
    private String jobName;
    /**
     * These are reachable only through their realmGet$/realmSet$ pair, and neither JSON method
     * reads or writes them.
     */
    private String clockInAddress;
    private String clockOutAddress;

    /**
     * Copies a server record into this card. notes, id and userId are required: if one is missing,
     * a JSONException is thrown and caught at the end, so no later field is applied while fields
     * set earlier stay set. Other fields are overwritten only when present and meaningful, so
     * absent values leave what the card already held.
     */
    public void updateFromJson(final JSONObject parent) {

        try {
            // setNotes also stamps dateUpdated with the current time. The updatedAt value parsed
            // below replaces that stamp whenever parsing gets that far.
            setNotes(parent.getString(NOTES));
            setTimeCardId(parent.getInt(ID));
            setUserId(parent.getInt("userId"));

            // optInt yields 0 for a missing key, so an absent jobId or a jobId of 0 keeps the
            // existing job and job name.
            if (parent.optInt(JOB_ID) != 0) {
                setJobId(parent.optInt(JOB_ID));
                setJobName(JsonHelper.optString(parent, JOB_NAME));
            }

            JSONObject clockIn = parent.optJSONObject(CLOCK_IN);
            JSONObject clockOut = parent.optJSONObject(CLOCK_OUT);

            // A point is taken when either coordinate is non-zero. For example, latitude 0 with
            // longitude 12.5 is stored, while 0/0 or a missing clockIn object keeps the old
            // values.
            if (clockIn != null && (clockIn.optDouble(LATITUDE, 0) != 0 || clockIn.optDouble(LONGITUDE, 0) != 0)) {
                setInLatitude(clockIn.getDouble(LATITUDE));
                setInLongitude(clockIn.getDouble(LONGITUDE));
            }

            if (clockOut != null && (clockOut.optDouble(LATITUDE, 0) != 0 || clockOut.optDouble(LONGITUDE, 0) != 0)) {
                setOutLatitude(clockOut.getDouble(LATITUDE));
                setOutLongitude(clockOut.getDouble(LONGITUDE));
            }
            // Both patterns parse in the device's default time zone, because no zone is read from
            // the string.
            final DateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final DateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The server sends seconds, so they are scaled to milliseconds: 1500000000 becomes
                // 1500000000000.
                setDateCreated(new Date(parent.getLong(CREATED_AT) * 1000));
                setDateUpdated(new Date(parent.getLong(UPDATED_AT) * 1000));
                setStart(syncDateFormat.parse(parent.getString(START)));
                setStartLocal(localDateFormat.parse(parent.getString(START_LOCAL)));

                // end and endLocal are only replaced when this check passes. Otherwise the card
                // keeps its previous end values.
                if (JsonHelper.optString(parent, END) != null && parent.getString(END_LOCAL) != null) {
                    setEnd(syncDateFormat.parse(parent.getString(END)));
                    setEndLocal(localDateFormat.parse(parent.getString(END_LOCAL)));
                }
            }
            catch (ParseException | java.text.ParseException e) {
                // A malformed date string lands here and skips the date setters after it. Dates
                // already set before the failure are kept.
                e.printStackTrace();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public String getJobName() {
        return realmGet$jobName();
    }

    public String getId() {
        return realmGet$id();
    }

    /**
     * Call this after a local edit: it stamps dateUpdated with now and flags the card for sync.
     */
    public void updated() {
        setDateUpdated(new Date());
        setShouldSync(true);
    }

    public Date getDateCreated() {
        return realmGet$dateCreated();
    }

    public void setDateCreated(Date dateCreated) {
        realmSet$dateCreated(dateCreated);
    }

    public Date getDateUpdated() {
        return realmGet$dateUpdated();
    }

    public int getTimeCardId() {
        return realmGet$timeCardId();
    }

    public void setDateUpdated(Date dateUpdated) {
        realmSet$dateUpdated(dateUpdated);
    }

    /**
     * This never returns null. A null note comes back as "", which is also what toJson sends.
     */
    public String getNotes() {
        return realmGet$notes() != null ? realmGet$notes() : "";
    }

    /**
     * This also moves dateUpdated to now but, unlike updated(), does not set shouldSync.
     */
    public void setNotes(String notes) {
        realmSet$notes(notes);
        realmSet$dateUpdated(new Date());

    }

    public void setJobId(int jobId) {
        realmSet$jobId(jobId);
    }

    public int getJobId() {
        return realmGet$jobId();
    }

    public double getInLatitude() {
        return realmGet$inLatitude();
    }

    public void setInLatitude(double inLatitude) {
        realmSet$inLatitude(inLatitude);
    }

    public double getInLongitude() {
        return realmGet$inLongitude();
    }

    public void setInLongitude(double inLongitude) {
        realmSet$inLongitude(inLongitude);
    }

    public double getOutLatitude() {
        return realmGet$outLatitude();
    }

    public void setOutLatitude(double outLatitude) {
        realmSet$outLatitude(outLatitude);
    }

    public double getOutLongitude() {
        return realmGet$outLongitude();
    }

    public void setOutLongitude(double outLongitude) {
        realmSet$outLongitude(outLongitude);
    }

    @SuppressWarnings("WeakerAccess")
    public LatLng getClockedInCoordinates() {
        // A card with no recorded clock-in point yields 0/0 here.
        return new LatLng(realmGet$inLatitude(), realmGet$inLongitude());
    }

    @SuppressWarnings("unused")
    public LatLng getClockedOutCoordinates() {
        return new LatLng(realmGet$outLatitude(), realmGet$outLongitude());
    }

    public Date getStart() {
        return realmGet$start();
    }

    public void setStart(Date start) {
        realmSet$start(start);
        if (realmGet$start() == null) {
            realmSet$start(null);
        }
    }

    public Date getEnd() {
        return realmGet$end();
    }

    public void setEnd(Date end) {
        realmSet$end(end);
    }

    public Date getStartLocal() {
        return realmGet$startLocal();
    }

    public void setStartLocal(Date startLocal) {
        realmSet$startLocal(startLocal);
    }

    public Date getEndLocal() {
        return realmGet$endLocal();
    }

    public void setEndLocal(Date endLocal) {
        realmSet$endLocal(endLocal);
    }

    public void setJobName(String jobName) {
        realmSet$jobName(jobName);
    }

    /**
     * The result excludes deleted cards and any card with a negative timeCardId, while 0 (not yet
     * on the server) is included. Cards are sorted by dateCreated with the newest first.
     * copyFromRealm detaches the results, so the list stays usable after the Realm is closed in
     * finally, but edits to it are not stored.
     */
    public static List<TimeCard> getAllTimeEntries() {
        Realm realm = Realm.getDefaultInstance();
        final List<TimeCard> timeCards = new ArrayList<>();
        try {
            timeCards.addAll(realm.copyFromRealm(realm.where(TimeCard.class).notEqualTo("deleted", true)
                                                      .greaterThanOrEqualTo("timeCardId", 0)
                                                      .findAllSorted("dateCreated", Sort.DESCENDING)));
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }
        return timeCards;
    }

    /**
     * This only records the job, and a jobId of 0 leaves the current one in place. It stamps no
     * times; the no-argument clockIn does that.
     */
    public void clockIn(final int jobId) {
        if (jobId != 0) {
            setJobId(jobId);
        }
    }


    /**
     * One Date is shared by dateCreated, dateUpdated, start and startLocal, so all four are equal.
     * userId comes from the global cache.
     */
    public void clockIn() {
        setUserId(GlobalCache.getInstance().getUserId());
        final Date date = new Date();
        setDateCreated(date);
        setDateUpdated(date);
        setStart(date);
        setStartLocal(date);
        setInSource(Build.MANUFACTURER + ", " + Build.MODEL);
    }

    /**
     * dateCreated and start are left untouched, while end, endLocal and dateUpdated all get the
     * same instant.
     */
    public void clockOut() {
        setUserId(GlobalCache.getInstance().getUserId());
        final Date date = new Date();
        setDateUpdated(date);
        setEnd(date);
        setEndLocal(date);
        setOutSource(Build.MANUFACTURER + ", " + Build.MODEL);
    }


    public void setTimeCardId(int timeCardId) {
        realmSet$timeCardId(timeCardId);
    }

    public void setShouldSync(boolean shouldSync) {
        realmSet$shouldSync(shouldSync);
    }

    public void setUserId(int userId) {
        realmSet$userId(userId);
    }

    public Float getInAccuracy() {
        return realmGet$inAccuracy();
    }

    public void setInAccuracy(Float inAccuracy) {
        realmSet$inAccuracy(inAccuracy);
    }

    public Float getOutAccuracy() {
        return realmGet$outAccuracy();
    }

    public void setOutAccuracy(Float outAccuracy) {
        realmSet$outAccuracy(outAccuracy);
    }

    public String getInSource() {
        return realmGet$inSource();
    }

    public void setInSource(String inSource) {
        realmSet$inSource(inSource);
    }

    public String getOutSource() {
        return realmGet$outSource();
    }

    public void setOutSource(String outSource) {
        realmSet$outSource(outSource);
    }

    /**
     * Builds the upload payload. If a JSONException is thrown, it is printed and the partly filled
     * object is still returned.
     */
    public JSONObject toJson() {
        final JSONObject parent = new JSONObject();
        try {
            // Once the server has assigned a non-zero timeCardId, that is sent as id. Until then
            // the local primary key goes out as temporaryId.
            if (realmGet$timeCardId() != 0) {
                parent.put(ID, realmGet$timeCardId());
            }
            else {
                parent.put(TEMPORARY_ID, realmGet$id());
            }
            // Milliseconds are cut to whole seconds, so 1500000123456 becomes 1500000123 and the
            // sub-second part is dropped.
            parent.put(CREATED_AT, getDateCreated().getTime() / 1000);
            parent.put(UPDATED_AT, getDateUpdated().getTime() / 1000);

            if (realmGet$jobId() != 0) {
                parent.put(JOB_ID, realmGet$jobId());
            }
            parent.put(NOTES, getNotes());
            // Unlike the space-separated pattern read by updateFromJson, this output uses a T
            // separator, milliseconds and a zone offset, formatted in the default time zone.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            parent.put(START, format.format(realmGet$start()));
            parent.put("inSource", getInSource());

            // outSource is only sent together with an end time. An open card gets END put with a
            // null value instead.
            if (realmGet$end() != null) {
                parent.put(END, format.format(realmGet$end()));
                parent.put("outSource", getOutSource());
            }
            else {
                parent.put(END, null);
            }

            // A point is written only when both coordinates are non-zero. So latitude 0 with
            // longitude 12.5, which updateFromJson would store, is not sent.
            if (realmGet$inLongitude() != 0 && realmGet$inLatitude() != 0) {
                final JSONObject clockedIn = new JSONObject();
                clockedIn.put(LONGITUDE, getInLongitude());
                clockedIn.put(LATITUDE, getInLatitude());
                clockedIn.put(ACCURACY, getInAccuracy());
                parent.put(CLOCK_IN, clockedIn);
            }

            if (realmGet$outLongitude() != 0 && realmGet$outLatitude() != 0) {
                final JSONObject clockedOut = new JSONObject();
                clockedOut.put(LONGITUDE, getOutLongitude());
                clockedOut.put(LATITUDE, getOutLatitude());
                clockedOut.put(ACCURACY, getOutAccuracy());

                parent.put(CLOCK_OUT, clockedOut);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return parent;
    }

    /**
     * The realmGet$/realmSet$ methods read and write the plain fields. The public getters and
     * setters call them rather than the fields, so a managed proxy's overrides take effect.
     */
    @Override
    public boolean realmGet$approved() {
        return approved;
    }

    @Override
    public String realmGet$clockInAddress() {
        return clockInAddress;
    }

    @Override
    public String realmGet$clockOutAddress() {
        return clockOutAddress;
    }

    @Override
    public Date realmGet$dateCreated() {
        return dateCreated;
    }

    @Override
    public Date realmGet$dateUpdated() {
        return dateUpdated;
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    @Override
    public Date realmGet$end() {
        return end;
    }

    @Override
    public Date realmGet$endLocal() {
        return endLocal;
    }

    @Override
    public boolean realmGet$flagged() {
        return flagged;
    }

    @Override
    public String realmGet$flaggedReason() {
        return flaggedReason;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public Float realmGet$inAccuracy() {
        return inAccuracy;
    }

    @Override
    public double realmGet$inLatitude() {
        return inLatitude;
    }

    @Override
    public double realmGet$inLongitude() {
        return inLongitude;
    }

    @Override
    public String realmGet$inSource() {
        return inSource;
    }

    @Override
    public int realmGet$jobId() {
        return jobId;
    }

    @Override
    public String realmGet$jobName() {
        return jobName;
    }

    @Override
    public boolean realmGet$lockedForEditing() {
        return lockedForEditing;
    }

    @Override
    public String realmGet$notes() {
        return notes;
    }

    @Override
    public Float realmGet$outAccuracy() {
        return outAccuracy;
    }

    @Override
    public double realmGet$outLatitude() {
        return outLatitude;
    }

    @Override
    public double realmGet$outLongitude() {
        return outLongitude;
    }

    @Override
    public String realmGet$outSource() {
        return outSource;
    }

    @Override
    public boolean realmGet$shouldSync() {
        return shouldSync;
    }

    @Override
    public Date realmGet$start() {
        return start;
    }

    @Override
    public Date realmGet$startLocal() {
        return startLocal;
    }

    @Override
    public int realmGet$timeCardId() {
        return timeCardId;
    }

    @Override
    public int realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$approved(boolean approved) {
        this.approved = approved;
    }

    @Override
    public void realmSet$clockInAddress(String clockInAddress) {
        this.clockInAddress = clockInAddress;
    }

    @Override
    public void realmSet$clockOutAddress(String clockOutAddress) {
        this.clockOutAddress = clockOutAddress;
    }

    @Override
    public void realmSet$dateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public void realmSet$dateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    @Override
    public void realmSet$deleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public void realmSet$end(Date end) {
        this.end = end;
    }

    @Override
    public void realmSet$endLocal(Date endLocal) {
        this.endLocal = endLocal;
    }

    @Override
    public void realmSet$flagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public void realmSet$flaggedReason(String flaggedReason) {
        this.flaggedReason = flaggedReason;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$inAccuracy(Float inAccuracy) {
        this.inAccuracy = inAccuracy;
    }

    @Override
    public void realmSet$inLatitude(double inLatitude) {
        this.inLatitude = inLatitude;
    }

    @Override
    public void realmSet$inLongitude(double inLongitude) {
        this.inLongitude = inLongitude;
    }

    @Override
    public void realmSet$inSource(String inSource) {
        this.inSource = inSource;
    }

    @Override
    public void realmSet$jobId(int jobId) {
        this.jobId = jobId;
    }

    @Override
    public void realmSet$jobName(String jobName) {
        this.jobName = jobName;
    }

    @Override
    public void realmSet$lockedForEditing(boolean lockedForEditing) {
        this.lockedForEditing = lockedForEditing;
    }

    @Override
    public void realmSet$notes(String notes) {
        this.notes = notes;
    }

    @Override
    public void realmSet$outAccuracy(Float outAccuracy) {
        this.outAccuracy = outAccuracy;
    }

    @Override
    public void realmSet$outLatitude(double outLatitude) {
        this.outLatitude = outLatitude;
    }

    @Override
    public void realmSet$outLongitude(double outLongitude) {
        this.outLongitude = outLongitude;
    }

    @Override
    public void realmSet$outSource(String outSource) {
        this.outSource = outSource;
    }

    @Override
    public void realmSet$shouldSync(boolean shouldSync) {
        this.shouldSync = shouldSync;
    }

    @Override
    public void realmSet$start(Date start) {
        this.start = start;
    }

    @Override
    public void realmSet$startLocal(Date startLocal) {
        this.startLocal = startLocal;
    }

    @Override
    public void realmSet$timeCardId(int timeCardId) {
        this.timeCardId = timeCardId;
    }

    @Override
    public void realmSet$userId(int userId) {
        this.userId = userId;
    }

    /**
     * A callback that reports the outcome of a geocode lookup for a given card, with an int result
     * code passed on failure.
     */
    public interface GeocodeListener {
        void onGeocodeSuccess(@NonNull final TimeCard timeCard);

        void onGeocodeFail(@NonNull final TimeCard timeCard, int resultCode);
    }
}
