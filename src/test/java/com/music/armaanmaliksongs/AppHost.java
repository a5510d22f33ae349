package com.music.armaanmaliksongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: it plays the system's part. It launches the manifest's
 * launcher activity, runs each service the app starts with its intent (an IntentService handles
 * it at once), hands each service the app binds its real binder, runs AsyncTasks in turn and
 * idles the main looper. MediaPlayer is Robolectric's shadow: the host gives every data source
 * the device's media info, a track of TRACK_MILLIS that is prepared at once.
 */
public class AppHost {
    /**
     * 4000 ms, the duration every track reports and the point where it ends.
     */
    public static final int TRACK_MILLIS = 4000;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The running instance of each non-IntentService service, by class. */
    public final Map<Class<?>, Service> services = new HashMap<>();
    public ActivityController<Audio479702> controller;
    private int startId;

    public AppHost() {
        // The app's LocalBroadcastManager outlives a test in the sandbox: each test starts with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source, whatever its path, gets the same duration and a prepare delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run their background work on the calling thread, in the order they are
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered before launch, so binds made while the activity starts already find a binder.
        // START and PLAY hand out the binder of one shared instance.
        bindable(AudioService.class, "com.music.armaanmaliksongs.audio.action.START");
        bindable(AudioService.class, "com.music.armaanmaliksongs.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.music.armaanmaliksongs.AudioCache.action.START");
    }

    /** Hands the service's real binder to whoever binds it with its bind action. */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        // onBind is called once here for each action, on the instance cached by service().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Launches the activity that the manifest names as MAIN / LAUNCHER, and runs what it starts. */
    @SuppressWarnings("unchecked")
    public Audio479702 launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Throws if the manifest has no launcher activity.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, info.activityInfo.name);
        try {
            controller = Robolectric.buildActivity((Class<Audio479702>) Class.forName(info.activityInfo.name), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Runs the services that the activity's start-up requests, and what they post in turn.
        pump();
        return controller.get();
    }

    /** Runs started services and the main looper until nothing is left to do. */
    public void pump() {
        Intent intent;
        // Idling can start services and services can post to the looper, so the loop repeats until
        // a pass finds no started intent. Each pass idles first, so the looper is left idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                run(intent);
            }
        } while (intent != null);
    }

    /** Hands one started intent to its service, as the system would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each intent gets a fresh IntentService, destroyed afterwards, so nothing an
                // IntentService holds lasts from one intent to the next.
                Robolectric.buildIntentService((Class) cls, intent).create().handleIntent().destroy();
            } else {
                // startId grows with each start, as it does on a device, so stopSelf(startId) can
                // tell an older start from the latest one.
                service(cls).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<?> cls) {
        // One instance per class for the whole host, so binds and starts reach the same object.
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }
}
