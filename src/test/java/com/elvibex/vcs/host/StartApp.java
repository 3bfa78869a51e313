package com.elvibex.vcs.host;

import android.app.Activity;

import com.elvibex.vcs.DispatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stubserver.StubServer;

/**
 * The start: runs the server stand-in and the app in its host (Robolectric builds the application and the
 * launcher activity from the manifest), then prints the screen it lands on and writes a PNG of it.
 * Not part of the default test run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Session.checkActivities();
        StubServer server = StubServer.start(8360, new File("target/stub-data"));
        try {
            Activity activity = Robolectric.buildActivity(DispatchActivity.class).setup().get();
            for (Activity next = Screen.followNext(); next != null; next = Screen.followNext()) {
                activity = next;
                ShadowLooper.idleMainLooper();
            }
            File png = new File("target/start-screen.png");
            Screen.png(activity, png);
            System.out.println("Screen: " + activity.getClass().getName());
            System.out.println("Title: " + activity.getTitle());
            System.out.println("Texts: " + Screen.texts(activity));
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
