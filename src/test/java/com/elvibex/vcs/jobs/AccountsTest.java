/*
 * Walks the user-center pages of UserCenterActivity (sign up, sign in, password reset, password
 * change, share, profile) and the token check on MainActivity, against a StubServer started fresh
 * for each test. Each test opens the activity with a target-page extra, fills EditTexts by id,
 * clicks, then idles the main looper and polls through Session.await for a toast, a finish or
 * server state. Tests that need a signed-in user seed the cache with Session.signIn first.
 * turnedWhileRunning recreates the activity while a request is in flight, so an answer that
 * arrives late must not crash the rebuilt page.
 */
package com.elvibex.vcs.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvibex.vcs.DispatchActivity;
import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.UserCenterActivity;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.fragment.usercenter.PassResetEmailFragment;
import com.elvibex.vcs.fragment.usercenter.PassResetFragment;
import com.elvibex.vcs.fragment.usercenter.PassResetVerificationFragment;
import com.elvibex.vcs.fragment.usercenter.ProfileFragment;
import com.elvibex.vcs.fragment.usercenter.SigninFragment;
import com.elvibex.vcs.fragment.usercenter.SignupFragment;
import com.elvibex.vcs.host.Screen;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.model.UserBean;
import com.elvibex.vcs.utils.ToastUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3-J7 and J31: the user-center pages against the server stand-in, as a new user walks them. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Assigned in setUp and stopped in tearDown; some tests stop it early to make requests fail.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity starts, so starting an undeclared activity fails as it would on
        // a device.
        Session.checkActivities();
        server = Session.startServer();
        // The same cached flag Session.signIn writes, set here as well so tests that never sign in
        // see it too.
        ACache.get(RuntimeEnvironment.getApplication()).put("is_first_init", "false");
        // Clears the static last-toast time in ToastUtils, so a value left behind by an earlier
        // test does not carry over.
        ReflectionHelpers.setStaticField(ToastUtils.class, "timeOfLastToast", 0L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idling after setup lets work the activity posted during creation, such as showing the
     * requested page, run before the test looks.
     */
    private static UserCenterActivity open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCenterActivity.class)
                .putExtra(UserCenterActivity.EXTRA_TARGET_PAGE, page);
        UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment page(FragmentActivity activity) {
        // Idling first lets pending fragment transactions commit, otherwise the container could
        // still hold the previous page.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.mContainerView);
    }

    /**
     * Arguments come in id and text pairs, e.g. fill(a, R.id.etId, "u1", R.id.etPassword, "x")
     * sets two fields; an odd count overruns the array and a non-EditText id fails the cast.
     */
    private static void fill(Activity activity, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the toolbar's "next" item; returns false when it is not shown. */
    private static boolean next(UserCenterActivity activity) {
        // The menu is read after idling, since the page updates the toolbar's items after it is
        // shown.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ShadowLooper.idleMainLooper();
        // No item and a hidden item both count as not shown, so callers can assert the page offers
        // no next step.
        if (toolbar.getMenu().findItem(R.id.actionNext) == null || !toolbar.getMenu().findItem(R.id.actionNext).isVisible()) {
            return false;
        }
        // performIdentifierAction runs the item's handler as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.actionNext, 0);
        ShadowLooper.idleMainLooper();
        return true;
    }

    private static String toast() {
        // A toast posted from a callback only appears once the looper has run.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id, Object... args) {
        // Format arguments fill the string's placeholders, e.g. text(R.string.tips_pass_requested,
        // 6, 16) puts the length range 6 to 16 into the message.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Waits until the latest toast shows the text. */
    private static boolean awaitToast(final String text) throws Exception {
        // Only the latest toast is compared, so a matching toast that another one has already
        // replaced does not count.
        return Session.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10);
    }

    /** Opens the page, fills it, presses the button and turns the phone before the answer is in. */
    private static UserCenterActivity turnedWhileRunning(String page, int button, Object... idsAndTexts) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCenterActivity.class)
                .putExtra(UserCenterActivity.EXTRA_TARGET_PAGE, page);
        // The controller is kept rather than just the activity, because recreate needs it.
        ActivityController<UserCenterActivity> controller = Robolectric.buildActivity(UserCenterActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        fill(controller.get(), idsAndTexts);
        // a crash in a callback goes to the thread's handler, as on a device
        final Throwable[] crash = new Throwable[1];
        // The previous handler is saved and restored in finally, so later code on this thread
        // keeps its normal crash handling.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The click starts the request, recreate destroys and rebuilds the page, the sleep
            // lets the background answer arrive, and idling then delivers its callbacks after the
            // page they were meant for is gone.
            controller.get().findViewById(button).performClick();
            controller.recreate();
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // Any exception thrown by such a late callback fails the test here.
        assertNull(crash[0]);
        return controller.get();
    }

    /**
     * The password goes into both password and confirm, so only its length and the server decide
     * the outcome.
     */
    private static void signUp(UserCenterActivity activity, String id, String password) {
        fill(activity, R.id.etId, id, R.id.etEmail, "ann@example.com", R.id.etName, "Ann",
                R.id.etPassword, password, R.id.etConfirm, password);
        click(activity, R.id.btnDone);
    }

    @Test
    public void signUpChecksThenOpensSignIn() throws Exception {
        UserCenterActivity activity = open(UserCenterActivity.TARGET_PAGE_SING_UP);
        assertTrue(page(activity) instanceof SignupFragment);
        // An empty form is rejected on the id first.
        click(activity, R.id.btnDone);
        assertEquals(text(R.string.sign_up_tips_id_requested), toast());
        // "12345" has 5 characters, under the minimum of 6, so the page refuses it and nothing
        // reaches the server.
        signUp(activity, "u100", "12345");
        assertEquals(text(R.string.tips_pass_requested, 6, 16), toast());
        assertNull(server.user("u100"));

        // "secret1" has 7 characters, inside 6 to 16, so registration goes through and the page
        // moves on to sign-in.
        signUp(activity, "u100", "secret1");
        assertTrue(awaitToast(text(R.string.sign_up_tips_register_success)));
        assertTrue(page(activity) instanceof SigninFragment);
        assertEquals("Ann", server.user("u100").get("cnName").getAsString());

        // Registering the same id again shows the server's duplicate-id message and leaves the
        // first password unchanged.
        UserCenterActivity again = open(UserCenterActivity.TARGET_PAGE_SING_UP);
        signUp(again, "u100", "other12");
        assertTrue(awaitToast("工号 u100 已被注册"));
        assertTrue(page(again) instanceof SignupFragment);
        assertEquals("secret1", server.user("u100").get("password").getAsString());

        // the server is gone and the page is turned before the failure comes back
        server.stop();
        // With the server stopped the request fails, and the failure lands after the page has been
        // rebuilt.
        UserCenterActivity turned = turnedWhileRunning(UserCenterActivity.TARGET_PAGE_SING_UP, R.id.btnDone, R.id.etId, "u101",
                R.id.etEmail, "ann@example.com", R.id.etName, "Ann", R.id.etPassword, "secret1", R.id.etConfirm, "secret1");
        assertTrue(page(turned) instanceof SignupFragment);
    }

    /** Signs in on a fresh sign-in page and waits for its answer. */
    private UserCenterActivity signIn(String id, String password, String expectedToast) throws Exception {
        UserCenterActivity activity = open(UserCenterActivity.TARGET_PAGE_SING_IN);
        fill(activity, R.id.etId, id, R.id.etPassword, password);
        click(activity, R.id.btnSignIn);
        if (expectedToast != null) {
            assertTrue(awaitToast(expectedToast));
            assertFalse(activity.isFinishing());
        }
        return activity;
    }

    private static boolean awaitFinish(final Activity activity) throws Exception {
        return Session.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 10);
    }

    @Test
    public void signInCachesSessionAndLandsOnMain() throws Exception {
        server.addUser("u200", "secret1", "Bob");
        // a page turned before its answer comes drops the sign-in
        UserCenterActivity turned = turnedWhileRunning(UserCenterActivity.TARGET_PAGE_SING_IN, R.id.btnSignIn,
                R.id.etId, "u200", R.id.etPassword, "secret1");
        assertTrue(page(turned) instanceof SigninFragment);
        assertFalse(turned.isFinishing());
        assertNull(ACache.get(turned).getAsString("token"));
        // An empty id is caught by the page before any request is sent.
        signIn("", "secret1", text(R.string.sign_in_tips_id_requested));
        signIn("u200", "wrong11", "用户名或密码错误");

        // Passing null skips the toast wait, so the success path can wait for the finish instead.
        UserCenterActivity activity = signIn("u200", "secret1", null);
        assertTrue(awaitFinish(activity));
        // On success the page starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        YHSLApplication app = YHSLApplication.getInstance();
        ACache cache = ACache.get(app);
        assertEquals("u200", ((UserBean) cache.getAsObject("user")).getName());
        assertEquals(app.token, cache.getAsString("token"));
        assertTrue(server.requests().toString().contains("POST /user/_login"));

        // Clearing the in-memory session forces DispatchActivity to restore it from the cache; the
        // restored user carries the cn name the server gave at sign-in.
        app.token = null;
        app.userBean = null;
        Robolectric.buildActivity(DispatchActivity.class).setup();
        Activity main = Screen.followNext();
        assertTrue(main instanceof MainActivity);
        assertEquals("Bob", app.userBean.getCnName());
    }

    @Test
    public void signInWithServerDownShowsFailure() throws Exception {
        // With the server down the request fails after a connection error; the wait is 20 seconds
        // and the toast is the failure text, a newline, then the error detail.
        server.stop();
        UserCenterActivity activity = signIn("u200", "secret1", null);
        assertTrue(Session.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String t = ShadowToast.getTextOfLatestToast();
                return t != null && t.startsWith(text(R.string.sign_in_tips_login_failed) + "\n");
            }
        }, 20));
        assertFalse(activity.isFinishing());
        assertNull(ACache.get(activity).getAsString("token"));
    }

    @Test
    public void resetWalksEmailCodeAndPasswordButNeedsSession() throws Exception {
        UserCenterActivity activity = open(UserCenterActivity.TARGET_PAGE_SING_IN);
        // The sign-in page shows no next item in the toolbar.
        assertFalse(next(activity));
        click(activity, R.id.btnReset);
        assertTrue(page(activity) instanceof PassResetEmailFragment);
        // "ann@example" has no dot in its domain and is refused; the page stays.
        fill(activity, R.id.etEmail, "ann@example");
        assertTrue(next(activity));
        assertEquals(text(R.string.reset_pass_tips_email_invalidate), toast());
        assertTrue(page(activity) instanceof PassResetEmailFragment);
        fill(activity, R.id.etEmail, "ann@example.com");
        next(activity);

        assertTrue(page(activity) instanceof PassResetVerificationFragment);
        TextView resend = (TextView) activity.findViewById(R.id.btnReset);
        // Five seconds into the 60-second countdown the button reads 55, since 60 - 5 = 55.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(text(R.string.reset_pass_btn_retry, "55"), resend.getText().toString());
        // Resending disables the button until a new countdown ends; 61 seconds later it is enabled
        // again with its original label.
        resend.performClick();
        assertFalse(resend.isEnabled());
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(resend.isEnabled());
        assertEquals(text(R.string.reset_pass_btn_verification), resend.getText().toString());
        fill(activity, R.id.etVerification, "1234");
        next(activity);

        assertTrue(page(activity) instanceof PassResetFragment);
        // On the reset path this page shows its progress row and hides btnDone, so the toolbar's
        // next item submits it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lnlProgress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDone).getVisibility());
        fill(activity, R.id.etCurrentPassword, "secret1", R.id.etPassword, "secret2", R.id.etConfirm, "secret2");
        // Without a signed-in session the change is refused by the page and no password-change
        // request ever reaches the server.
        next(activity);
        assertEquals(text(R.string.tip_user_invalid), toast());
        assertTrue(page(activity) instanceof PassResetFragment);
        assertFalse(server.requests().toString().contains("_changepwd"));
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        Session.signIn(server, "u300", "secret1");
        UserCenterActivity activity = fromSettings(R.id.btnChangePass);
        // Opened from settings, the page has no next item and uses btnDone instead.
        assertFalse(next(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.lnlProgress).getVisibility());

        // The mismatched confirm "secret3" is caught by the page before the wrong current password
        // is sent.
        fill(activity, R.id.etCurrentPassword, "wrong11", R.id.etPassword, "secret2", R.id.etConfirm, "secret3");
        click(activity, R.id.btnDone);
        assertEquals(text(R.string.tips_confirm_pass_requested), toast());
        fill(activity, R.id.etConfirm, "secret2");
        click(activity, R.id.btnDone);
        // The wrong current password is rejected by the server with its own message.
        assertTrue(awaitToast("原密码错误"));
        fill(activity, R.id.etCurrentPassword, "secret1");
        click(activity, R.id.btnDone);
        assertTrue(awaitToast(text(R.string.reset_pass_tips_success)));
        assertTrue(activity.isFinishing());

        // After the change the old password fails and the new one signs in and finishes the page.
        signIn("u300", "secret1", "用户名或密码错误");
        assertTrue(awaitFinish(signIn("u300", "secret2", null)));
    }

    /** Signed in: the main screen's Settings tab, then one of its buttons that opens a user-center page. */
    private static UserCenterActivity fromSettings(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tvTabSettings);
        // Clears starts made while MainActivity was being set up and by the tab click, so
        // followNext picks the activity the button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(main, button);
        UserCenterActivity activity = (UserCenterActivity) Screen.followNext();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void sharePageSendsTextAndLink() {
        Session.signIn(server, "u500", "secret1");
        UserCenterActivity activity = fromSettings(R.id.btnShare);
        assertTrue(Screen.texts(activity).contains(text(R.string.share_title)));
        click(activity, R.id.btnShare);
        // The share button starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains(text(R.string.label_share_text)));
        assertTrue(body.contains(text(R.string.share_site_url)));
    }

    @Test
    public void profilePageOpensSignUp() {
        UserCenterActivity activity = open(UserCenterActivity.TARGET_PAGE_PROFILE);
        assertTrue(page(activity) instanceof ProfileFragment);
        assertTrue(Screen.texts(activity).contains(text(R.string.profile_title)));
        // The profile page switches to the sign-up page in the same activity rather than starting
        // a new one.
        click(activity, R.id.btnSignUp);
        assertTrue(page(activity) instanceof SignupFragment);
        assertTrue(Screen.texts(activity).contains(text(R.string.sign_up_title)));
    }

    @Test
    public void unknownTokenBringsSignIn() throws Exception {
        Session.signIn(server, "u400", "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the startup config to load, so the start requests it triggers are done before
        // they are cleared.
        assertTrue(Session.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return YHSLApplication.getInstance().mBasicConfigBean != null;
            }
        }, 10));
        assertFalse(controller.get().isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // After the server drops every token, pausing and resuming the main screen makes it ask
        // again, which yields the invalid-user toast and a start of the sign-in page.
        server.expireTokens();
        controller.pause().resume();
        assertTrue(awaitToast(text(R.string.tip_user_invalid)));
        Intent signIn = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(UserCenterActivity.TARGET_PAGE_SING_IN, signIn.getStringExtra(UserCenterActivity.EXTRA_TARGET_PAGE));
    }
}
