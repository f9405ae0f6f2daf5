package com.zenmebex.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmebex.android.activities.MainActivity;
import com.zenmebex.android.data.GatheringDatabaseOpenHelper;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.services.GatheringSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import replacement.server.ReplacementServer;

/**
 * Runs the app in Robolectric against the server replacement, started in-process on the ports
 * that Config reads, and drives started services as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ReplacementServer server;
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    int startId;

    @Before
    public void setUpDevice() {
        // A device has an id; PreferencesHelper keys the stored identification on it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Screens bind to the sync service; the host hands them the running instance.
        Service sync = Robolectric.buildService(GatheringSyncService.class).create().get();
        services.put(GatheringSyncService.class, sync);
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GatheringSyncService.class), sync.onBind(null));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // A connected Pusher client would reconnect to the next test's server.
        if (app().pusherClient != null) {
            app().pusherClient.disconnect();
        }
        // The open databases are cached statically, and classes outlive a test here.
        GatheringDatabaseOpenHelper.deleteAll(app());
    }

    protected ReplacementServer startServer(String variant) throws Exception {
        server = ReplacementServer.start(URI.create(Config.SERVER_URL).getPort(), Config.PUSHER_PORT, variant);
        return server;
    }

    protected static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Creates the activity, and starts and resumes it unless it finished in onCreate, as the host does. */
    public static <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        return launchController(type, intent).get();
    }

    /** As launch, but returns the controller, so that a test can leave the screen and come back. */
    public static <T extends android.app.Activity> ActivityController<T> launchController(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent nextStarted(android.app.Activity activity) throws Exception {
        final ShadowActivity shadow = Shadows.shadowOf(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        return shadow.getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as the host would. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> T follow(Intent intent) throws Exception {
        return AppTestCase.<T>followController(intent).get();
    }

    /** As follow, but returns the controller. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> ActivityController<T> followController(Intent intent) throws Exception {
        return launchController((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Starts every service that the app asked to start (one instance per class, as the host
     * keeps it) and waits until their work is done.
     */
    public void runServices() throws Exception {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = (Service) Robolectric.buildService((Class<Service>) type, intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Service service : services.values()) {
                    try {
                        Field field = service.getClass().getDeclaredField("executor");
                        field.setAccessible(true);
                        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(service);
                        if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                            return false;
                        }
                    } catch (NoSuchFieldException e) {
                        // a service without a worker pool is done when onStartCommand returns
                    }
                }
                return true;
            }
        });
    }

    /**
     * Launches the app with the given configuration variant and follows it into the first
     * screen it opens, with the active gathering synced.
     */
    public android.app.Activity openApp(String variant) throws Exception {
        startServer(variant);
        MainActivity main = launch(MainActivity.class, new Intent());
        android.app.Activity first = follow(nextStarted(main));
        runServices();
        return first;
    }

    /**
     * Logs in the way the login screen does: the app's endpoint, then Application.authenticated;
     * then runs the sync that the configuration it reloads starts.
     */
    public void login(String email, String password) throws Exception {
        final AtomicBoolean changed = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.set(true);
            }
        }, new IntentFilter(AppConfiguration.ACTION_CHANGED));
        Identification identification = app().getAPIEndpoint().authenticate(app().getAppConfiguration().getAuthenticationUri(), email, password);
        app().authenticated(identification);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changed.get();
            }
        });
        runServices();
    }
}
