package com.lorlazo.android;

import android.Manifest;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.lorlazo.android.auth.LoginActivity;
import com.lorlazo.android.nav.MainActivity;
import com.lorlazo.lorlazo_android.R;

import com.lorlazo.android.events.EventBus;
import com.lorlazo.android.locationmanager.LocationManagerImpl;
import com.lorlazo.android.realm.models.Job;
import com.lorlazo.android.realm.models.TimeCard;
import com.lorlazo.android.realm.models.User;
import com.lorlazo.android.sync.jobs.JobSyncService;
import com.lorlazo.android.sync.profile.ProfileSyncService;
import com.lorlazo.android.sync.timesheets.TimesheetSyncService;
import com.lorlazo.stubserver.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Robolectric starts a new Application for each test but keeps the
 * static state of the app's own classes, so the singletons and the in-memory store are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static {
        // ServiceCalls reads the URL once, so one stand-in server serves the whole test run.
        if (System.getProperty("lorlazo.api.url") == null) {
            try {
                System.setProperty("lorlazo.api.url", StubServer.start("stubs/server/users.json", 0).url());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void resetAppState() throws Exception {
        for (String name : new String[] {"sTimesheetSyncAdapter", "sJobSyncAdapter", "sServiceCalls",
                "sGlobalCache", "sLocationManager"}) {
            setStatic(Application.class, name, null);
        }
        setStatic(EventBus.class, "sEventBus", null);
        setStatic(JobSyncService.class, "sJobSyncAdapter", null);
        setStatic(TimesheetSyncService.class, "sTimesheetSyncAdapter", null);
        setStatic(ProfileSyncService.class, "sProfileSyncAdapter", null);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.where(Job.class).findAll().deleteAllFromRealm();
            r.where(TimeCard.class).findAll().deleteAllFromRealm();
            r.where(User.class).findAll().deleteAllFromRealm();
        });
        realm.close();
    }

    /** Logs in through the login screen, as a user would, and waits until it closes. */
    public static void signIn(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
    }

    /** Starts the launcher activity, as Android does. */
    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs a sync adapter on a background thread, as Android's sync manager does, and waits for it. */
    public static void runSync(AbstractThreadedSyncAdapter adapter) {
        Thread sync = new Thread(() -> adapter.onPerformSync(Application.getAccount(), new Bundle(), "test", null, new SyncResult()));
        sync.start();
        waitFor(() -> !sync.isAlive());
    }

    /** Installs an app that handles the given intent. */
    public static void installHandler(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "com.example.handler.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds, for answers that come from other threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
