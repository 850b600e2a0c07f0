package com.android.boot;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stub.server.RemoteConfigRoute;
import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as its users run it here (README, "Start the app"): the stub server on 127.0.0.1:18080 with the
 * shipped data, then the app from its manifest under Robolectric: the application, then the launcher activity.
 * Prints the app's log and what the start did. Not part of the test suite (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        ShadowLog.stream = System.out;
        server = new StubServer(new File("stubs/data"));
        server.routes.put(RemoteConfigRoute.PATH, new RemoteConfigRoute());
        server.start(18080);
        System.out.println("stub server on " + server.url() + " serving " + server.dataDir);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = App.application.getPackageManager().getLaunchIntentForPackage(App.application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("launcher activity: " + launcher.getName() + ", Utils.mainActivity: " + Utils.mainActivity);
        for (StubServer.Request request : server.requests) {
            System.out.println("server got: " + request.method + " " + request.path);
        }
    }
}
