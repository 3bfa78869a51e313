/*
 * Robolectric tests of the Settings tab of MainActivity, each run against a freshly started
 * StubServer with user u1 signed in. setUp starts the server and signs in, and tearDown stops that
 * server. settings() builds MainActivity, waits until the server has seen a RejectTransaction
 * request, then switches to the Settings tab. The tests cover four things: the wifi-only switch
 * surviving a relaunch, showing and clearing the cache size, refusing sign-out while a transaction
 * is uploading, and the version label.
 */
package com.elvibex.vcs.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elvibex.vcs.DispatchActivity;
import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.UserCenterActivity;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.type.SwitchType;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 wifi-only switch, J28 cache size and clear, J29 sign out, J30 version, on the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Replaced in every setUp and stopped in tearDown, so no test sees another test's server or
     * request log.
     */
    private StubServer server;
    private YHSLApplication app;

    @Before
    public void setUp() throws Exception {
        Session.checkActivities();
        // The server must be running before signIn, which is handed this instance.
        server = Session.startServer();
        Session.signIn(server, "u1", "pw");
        // Read after sign-in so the tests and the activities they build share the same application
        // instance.
        app = YHSLApplication.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new MainActivity on each call, so calling it again after finish() acts as a
     * relaunch that reads the stored settings afresh.
     */
    private MainActivity settings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result of await is ignored here, so if the request never appears within the limit of
        // 5 the helper still goes on to switch tabs.
        Session.await(() -> server.requests().toString().contains("RejectTransaction"), 5);
        main.findViewById(R.id.tvTabSettings).performClick();
        // Runs the work the tab click posted to the main looper, so the Settings views hold their
        // values before anything reads them.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void wifiOnlySwitchKeepsItsValueAcrossRelaunch() throws Exception {
        MainActivity main = settings();
        SwitchButton button = (SwitchButton) main.findViewById(R.id.mSwitchButton);
        assertTrue(button.isChecked());
        button.performClick();
        assertFalse(button.isChecked());
        // The click must also have written the setting, which SwitchType reads back from the
        // application context.
        assertFalse(SwitchType.isOnlyWifi(app));
        main.finish();
        // A second settings() call builds a fresh activity, so an unchecked switch here proves the
        // value was stored rather than kept in the old view.
        assertFalse(((SwitchButton) settings().findViewById(R.id.mSwitchButton)).isChecked());
    }

    @Test
    public void cacheSizeIsShownAndClearingMakesItZero() throws Exception {
        // 300 * 1024 = 307200 bytes, i.e. a 300 KB file in a subfolder of the cache directory, so
        // clearing has to reach nested files.
        File junk = new File(app.getCacheDir(), "img/thumb.bin");
        junk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[300 * 1024]);
        }
        MainActivity main = settings();
        // The label itself is passed as the failure message, so a wrong unit shows what was
        // displayed.
        assertTrue(text(main, R.id.tvCache), text(main, R.id.tvCache).endsWith("KB"));
        assertNotEquals("0KB", text(main, R.id.tvCache));
        main.findViewById(R.id.lnlCache).performClick();
        // The label is polled rather than read once, since clearing may finish after the click
        // returns.
        assertTrue(Session.await(() -> "0KB".equals(text(main, R.id.tvCache)), 5));
        assertFalse(junk.exists());
        // the session is no cache: a relaunch still lands on the main screen
        Robolectric.buildActivity(DispatchActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutIsRefusedWhileUploadingElseConfirmedAndRelaunchSignsIn() throws Exception {
        // A transaction for the signed-in user with upload state 2, stored before settings() so
        // the sign-out check finds it and refuses.
        TransactionBean t = new TransactionBean();
        t.setUserName("u1");
        t.setThem("Sending");
        t.setState(1);
        t.setUploadState(2);
        t.setCreateTime(new Date());
        t.setVisibility(1);
        TransactionRepository.insertOrUpdate(t);
        MainActivity main = settings();
        main.findViewById(R.id.btnSignOut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.string_current_task_uploading), ShadowToast.getTextOfLatestToast());
        // A refusal shows only the toast and opens no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // With the row gone, the second click gets past the check and opens the confirmation
        // dialog.
        TransactionRepository.deleteById(t.getId());
        main.findViewById(R.id.btnSignOut).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(main.isFinishing());
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(UserCenterActivity.TARGET_PAGE_SING_IN, signIn.getStringExtra(UserCenterActivity.EXTRA_TARGET_PAGE));
        // After sign-out the launcher routes to the user center instead of MainActivity, so the
        // session was really cleared.
        Robolectric.buildActivity(DispatchActivity.class).setup();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void versionIsShown() throws Exception {
        // The whole label is matched exactly, so any change to its format or to the version values
        // fails this test.
        assertEquals("Version 1.0.1(170705)", text(settings(), R.id.btnVersionNum));
    }
}
