/*
 * Drives MainActivity against a StubServer as the signed-in user u1. It covers the tabs and exit
 * prompt, the config download and cache, rejected transactions pulled from the server, uploads
 * resumed by network changes, and the Mine list's state pages. setUp starts the server and signs
 * in before each test, and tearDown closes any screen Drafts opened, then stops the server.
 * launch() gives the app up to its wait limit to ask the server for rejected transactions, without
 * failing if it does not. local() writes transaction rows directly, and their state and
 * uploadState pick the Mine page and decide whether an upload resumes.
 */
package com.elvibex.vcs.jobs;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.UserCenterActivity;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.host.Screen;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.model.basicConfig.BasicConfigBean;
import com.elvibex.vcs.service.UploadService;
import com.elvibex.vcs.utils.AppConfig;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 main screen, J9 config, J10 rejected forms, J21 resumed uploads, J22 my transactions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StubServer server;
    private YHSLApplication app;

    @Before
    public void setUp() throws Exception {
        Session.checkActivities();
        server = Session.startServer();
        Session.signIn(server, "u1", "pw");
        app = YHSLApplication.getInstance();
    }

    @After
    public void tearDown() {
        Drafts.close();
        server.stop();
    }

    /**
     * Kept so that a test can pause, stop and resume the same activity it launched.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // The result is not asserted, so a missing request only costs the wait.
        Session.await(() -> server.requests().toString().contains("RejectTransaction"), 5);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** -1 none, 0 mobile, 1 wifi; with a connectivity broadcast as the system sends it. */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type == 1 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The app sees the change only through the broadcast; draining the looper lets its
        // receivers run before network() returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The title serves both as the UUID transactionId and as the displayed title; the local row id
     * is returned.
     */
    private long local(String title, int state, int uploadState) {
        TransactionBean t = new TransactionBean();
        t.setUserName("u1");
        t.setTransactionId(title);
        t.setThem(title);
        t.setProductId("P-CAR");
        t.setState(state);
        t.setUploadState(uploadState);
        t.setCreateTime(new Date());
        t.setVisibility(1);
        return TransactionRepository.insertOrUpdate(t);
    }

    private static boolean back(MainActivity main) {
        // Toasts are reset first, so the latest toast text is whatever this back press showed, or
        // null if none.
        ShadowToast.reset();
        boolean consumed = main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        return consumed;
    }

    @Test
    public void signedInMainShowsMineTabsPromptAndExit() throws Exception {
        MainActivity main = launch();
        assertEquals("Transactions of u1 cn", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(main.findViewById(R.id.tvTabMine).isSelected());
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permission.getComponent().getClassName());
        // Starting the signed-in main screen asks for the camera permission.
        assertTrue(permission.getExtras().toString().contains("android.permission.CAMERA"));

        main.findViewById(R.id.tvTabSettings).performClick();
        assertTrue(main.findViewById(R.id.tvTabSettings).isSelected());
        assertTrue(Screen.texts(main).contains(main.getString(R.string.label_sign_out)));
        main.findViewById(R.id.tvTabBusiness).performClick();
        assertEquals(main.getString(R.string.business_title), ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        main.findViewById(R.id.tvTabMine).performClick();
        assertTrue(Screen.texts(main).contains(main.getString(R.string.label_not_uploaded)));

        View prompt = main.findViewById(R.id.tvPrompt);
        assertEquals(View.GONE, prompt.getVisibility());
        // Going offline shows the prompt, and clicking it opens the system settings. Wifi
        // returning hides it again.
        network(-1);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        network(1);
        assertEquals(View.GONE, prompt.getVisibility());

        // The first back press only shows the exit toast and keeps the task in front.
        assertTrue(back(main));
        assertEquals(main.getString(R.string.string_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // the shared toast outlives the screen, so it holds the application, not the activity
        Field toastContext = Toast.class.getDeclaredField("mContext");
        toastContext.setAccessible(true);
        assertTrue(toastContext.get(ShadowToast.getLatestToast()) instanceof Application);
        // A press 2100 ms later again only shows the toast. The press right after it shows no
        // toast and moves the task back without finishing.
        Thread.sleep(2100);
        assertTrue(back(main));
        assertEquals(main.getString(R.string.string_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        assertTrue(back(main));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void configIsDownloadedAndCached() throws Exception {
        // Offline at launch: the prompt shows and no config request reaches the server. On mobile
        // data the next launch downloads the config.
        network(-1);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tvPrompt).getVisibility());
        assertFalse(server.requests().toString().contains("basicConfig"));
        network(0);
        MainActivity main = launch();
        assertEquals("tenant-zj", app.mBasicConfigBean.getTenantId());
        assertEquals(2, app.mBasicConfigBean.getProductList().size());
        BasicConfigBean stored = (BasicConfigBean) ACache.get(app).getAsObject("baseconfig");
        // The upload policy cached from the download points at the stub server.
        assertEquals(server.baseUrl(), stored.getOrg().getOrgUploadPolicy().transaction);
        assertFalse(main.isFinishing());
    }

    @Test
    public void cachedConfigIsAppliedBeforeTheDownloadAnswers() throws Exception {
        BasicConfigBean cached = new BasicConfigBean();
        cached.tenantId = "cached";
        ACache.get(app).put("baseconfig", cached);
        server.stop();
        MainActivity main;
        // A listening socket on local port 8360 that never answers leaves requests to it pending.
        // The tenant checked inside the block can only come from the cache.
        try (ServerSocket silent = new ServerSocket(8360, 50, InetAddress.getByName("127.0.0.1"))) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("cached", app.mBasicConfigBean.getTenantId());
        }
        // Once the socket is closed, the screen finishes and sends the user to sign-in.
        signInAfter(main);
    }

    private void signInAfter(MainActivity main) throws Exception {
        // Session.await has to report true within its limit of 5.
        assertTrue(Session.await(main::isFinishing, 5));
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(UserCenterActivity.TARGET_PAGE_SING_IN, signIn.getStringExtra(UserCenterActivity.EXTRA_TARGET_PAGE));
    }

    private static void pull(View layout) {
        // One gesture, with x fixed at the layout's centre: down at y 10, a move every 20 pixels
        // up to y 600 at times t+20 to t+600, then up at t+700.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // the spinner settles (and calls the refresh listener) as frames are drawn
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static RecyclerView list(MainActivity main) {
        ShadowLooper.idleMainLooper();
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.swipe_target);
        // Laid out at 480 by 800, so a position below 800 pixels has no view holder, and row()
        // then throws NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private static View row(MainActivity main, int position) {
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rejectedTransactionShowsAfterPullToRefresh() throws Exception {
        // the pull-to-refresh spinner calls its listener when its animation ends, so frames are drawn
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        // The finally resets both static flags, so later tests run without real animations or
        // draws.
        try {
            rejectedAfterPull();
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    private void rejectedAfterPull() throws Exception {
        // the app uploads a draft from the list, then the operator rejects it on the server
        Drafts.wifi();
        MainActivity main = Drafts.main();
        // Two frames keep the ORIGINAL video small.
        TransactionBean sent = Drafts.saveDraft(2, 0);
        Drafts.rows(main, true).get(0).findViewById(R.id.btnUpload).performClick();
        Drafts.awaitUploadStarted();
        Drafts.runStartedService(null);
        // and one of the other product, whose form has no plate number
        TransactionBean life = Drafts.saveDraft(2, 0, 1);
        Drafts.rows(main, true).get(0).findViewById(R.id.btnUpload).performClick();
        Drafts.awaitUploadStarted();
        Drafts.runStartedService(null);
        // a second draft is opened in the edit page and left as it was
        TransactionBean kept = Drafts.saveDraft(2, 0);
        // The kept draft's OCR text is captured now, to check at the end that the refresh left it
        // alone.
        String keptOcr = ocr(kept.getId());
        Drafts.rows(main, true).get(0).performClick();
        assertEquals(main.getString(R.string.business_modify_title), title(main));
        main.findViewById(R.id.tvTabMine).performClick();
        assertTrue(server.reject(sent.getTransactionId(), "投保人签名缺失，请重新录制双录视频"));
        assertTrue(server.reject(life.getTransactionId(), null));
        // Before the pull only the kept draft is listed, since both uploaded drafts have left the
        // page. The two rejections join it after the refresh, giving 3.
        assertEquals(1, list(main).getAdapter().getItemCount());
        pull(main.findViewById(R.id.swipeToLoadLayout));
        assertTrue(Session.await(() -> list(main).getAdapter().getItemCount() == 3, 5));
        View row = row(main, 1);
        assertEquals(sent.getThem(), ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvTag).getVisibility());
        // The server's reason is shown shortened after a "Rejected: " prefix.
        assertEquals("Rejected: 投保人签名...", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        // The subtitle comes from the insuranceapplyno value, the JSON array holding A123.
        assertEquals("No. A123", ((TextView) row.findViewById(R.id.tvSubTitle)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());
        TransactionBean local = TransactionRepository.getByTransactionId(sent.getTransactionId());
        // The rejected transaction is back as version 1 with state 0, the draft state, with its
        // attribute values restored from the server.
        assertEquals(Integer.valueOf(1), local.getVersion());
        assertEquals(Integer.valueOf(0), local.getState());
        String values = attributes(local.getId());
        assertTrue(values, values.contains("plateNo=粤A12345;"));
        values = attributes(TransactionRepository.getByTransactionId(life.getTransactionId()).getId());
        // The other product's form has no plate value, so its attribute comes back empty.
        assertTrue(values, values.contains("plateNo=;"));
        assertEquals("张三", OcrAttrRepository.getByTransactionId(local.getId()).get(0).getValue());
        // Four OCR rows return, and the first holds the filled name value.
        assertEquals(4, OcrAttrRepository.getByTransactionId(local.getId()).size());
        assertEquals(4, OcrAttrRepository.getByTransactionId(kept.getId()).size());
        assertEquals(keptOcr, ocr(kept.getId()));
    }

    private static String attributes(long transactionId) {
        String values = "";
        for (TransactionAttributeBean a : TransactionAttributeRepository.getByTransactionId(transactionId)) {
            // Builds key=value; pairs in repository order. An empty value gives "key=;" and a null
            // gives "key=null;".
            values += a.getKey() + "=" + a.getValue() + ";";
        }
        return values;
    }

    private static String ocr(long transactionId) {
        String values = "";
        for (OcrAttributeBean o : OcrAttrRepository.getByTransactionId(transactionId)) {
            values += o.getKey() + "=" + o.getValue() + ";";
        }
        return values;
    }

    @Test
    public void uploadLeftInStateOneRestartsOnResumeAndWhenNetworkReturns() throws Exception {
        // Only the row with state 1 and uploadState -1 is resumed. The draft with state 0 starts
        // no service.
        long id = local("T-U", 1, -1);
        local("T-D", 0, 0);
        network(1);
        MainActivity main = launch();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        assertEquals(id, service.getLongExtra("transactionId", 0));
        // Only one service is started for the two rows.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Resuming 1 upload(s)", ShadowToast.getTextOfLatestToast());
        // The resumed row's uploadState is reset to 0.
        assertEquals(Integer.valueOf(0), TransactionRepository.getById(id).getUploadState());

        network(-1);
        assertNull(shadowOf(app).getNextStartedService());
        // With the wifi-only setting on, mobile data shows a toast and starts nothing. Wifi
        // resumes the upload.
        network(0);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.string_only_wifi_upload), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        network(1);
        assertEquals(id, shadowOf(app).getNextStartedService().getLongExtra("transactionId", 0));
        // With the setting OFF, mobile data also resumes it.
        AppConfig.getInstance().save("only_wifi_upload", "OFF");
        network(0);
        assertEquals(id, shadowOf(app).getNextStartedService().getLongExtra("transactionId", 0));

        // restored while the new form is open: back still leads to the Mine tab
        main.findViewById(R.id.tvTabBusiness).performClick();
        network(1);
        assertEquals(id, shadowOf(app).getNextStartedService().getLongExtra("transactionId", 0));
        // The home button returns to the Mine title instead of finishing the screen.
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        assertFalse(main.isFinishing());
        assertEquals("Transactions of u1 cn", title(main));
    }

    @Test
    public void minePagesListByStateAndRowsOpenFormOrViewer() throws Exception {
        // States 0, 1 and 2 land on the Not uploaded, Uploading and Uploaded pages.
        local("Draft", 0, 0);
        long sendingId = local("Sending", 1, 2);
        local("Done", 2, 3);
        MainActivity main = launch();
        assertEquals("Draft", ((TextView) row(main, 0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, list(main).getAdapter().getItemCount());
        main.findViewById(R.id.rbTabUploaded).performClick();
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Done", ((TextView) row(main, 0).findViewById(R.id.tvTitle)).getText().toString());
        row(main, 0).performClick();
        // Clicking an uploaded row changes nothing: the title stays on the Mine list.
        assertEquals("Transactions of u1 cn", title(main));
        main.findViewById(R.id.rbTabUploading).performClick();
        View sending = row(main, 0);
        assertEquals("Sending", ((TextView) sending.findViewById(R.id.tvTitle)).getText().toString());
        // uploadState 2 with no progress yet reads 0.0%.
        assertEquals("(0.0%)Uploading", ((TextView) sending.findViewById(R.id.tvState)).getText().toString());
        sending.performClick();
        assertEquals(main.getString(R.string.business_viewer_title), title(main));
        main.findViewById(R.id.tvTabMine).performClick();
        // Returning to the Mine tab keeps the Uploading page selected.
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.rbTabUploading)).isChecked());
        main.findViewById(R.id.rbTabNotUploaded).performClick();
        row(main, 0).performClick();
        assertEquals(main.getString(R.string.business_modify_title), title(main));

        // the upload ends while the app is in the background: back on the Uploading tab, the empty hint shows
        main.findViewById(R.id.tvTabMine).performClick();
        main.findViewById(R.id.rbTabUploading).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.tvEmpty).getVisibility());
        // Stopping before the database change means only the resume can show the now-empty
        // Uploading page.
        controller.pause().stop();
        TransactionBean sent = TransactionRepository.getById(sendingId);
        sent.setState(2);
        TransactionRepository.insertOrUpdate(sent);
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmpty).getVisibility());
    }
}
