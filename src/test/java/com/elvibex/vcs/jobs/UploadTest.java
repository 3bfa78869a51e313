/*
 * Tests the Business form's submit checks and the upload service against a StubServer on port 8360
 * that keeps its files in a new temporary directory. setUp starts the server on that directory,
 * signs in emp7 and calls Drafts.wifi(). tearDown closes Drafts before stopping the server. The
 * first test steps through the form's refusals until an upload starts and shows under Mine. The
 * second test uploads a saved draft and uses cutWhen to stop the server at chosen points. Each
 * time, it restarts the server on the same directory so the upload resumes. At the end it checks
 * the committed records, the server's copies by MD5, and that the local files were deleted.
 */
package com.elvibex.vcs.jobs;

import android.view.View;

import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.event.BusEventVideo;
import com.elvibex.vcs.fragment.main.BusinessFragment;
import com.elvibex.vcs.fragment.main.MineFragment;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.host.Session;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 submit from the form, J20 the upload service against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Kept for the whole test, so a server restarted on it still holds the blocks and objects an
     * earlier instance received.
     */
    private File data;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Session.checkActivities();
        data = Files.createTempDirectory("stub-data").toFile();
        // The restarts in the resume test reuse this port and directory.
        server = StubServer.start(8360, data);
        Session.signIn(server, "emp7", "secret7");
        Drafts.wifi();
    }

    @After
    public void tearDown() {
        Drafts.close();
        server.stop();
    }

    /**
     * The object id is the file name with ".mp4" removed, e.g. "/tmp/a1.mp4" gives "a1"; the
     * videos' files must be named by Drafts.video for that to hold.
     */
    private static VideoBean clip(String type, String tip, String path) {
        VideoBean v = new VideoBean();
        v.setType(type);
        v.setDesc(tip);
        v.setVideoPath(path);
        v.setObjectId(new File(path).getName().replace(".mp4", ""));
        return v;
    }

    @Test
    public void submitChecksTheFormThenTheServerAndStartsTheUploadShownInMine() throws Exception {
        MainActivity main = Drafts.main();
        main.findViewById(R.id.tvTabBusiness).performClick();
        BusinessFragment form = (BusinessFragment) Drafts.current(main);
        View submit = main.findViewById(R.id.mBtnConfirmUpload);
        submit.performClick();
        // With no video posted yet, submit is refused at the first check, the missing-video toast.
        assertEquals(main.getString(R.string.transaction_tips_not_video), Drafts.toast());

        // the capture and trim screens hand their videos to the form as events
        EventBus.getDefault().post(new BusEventVideo(clip("ORIGINAL", null, Drafts.video(3))));
        for (String tip : YHSLApplication.getInstance().mBasicConfigBean.getProductList().get(0).getTips()) {
            EventBus.getDefault().post(new BusEventVideo(clip("EDITED", tip, Drafts.video(2))));
        }
        // Runs whatever the event handlers posted to the main looper before submit is pressed
        // again.
        ShadowLooper.idleMainLooper();
        submit.performClick();
        assertEquals(main.getString(R.string.transaction_tips_completed_attr), Drafts.toast());
        // The missing-attribute refusal must come before anything starts the upload service.
        assertNull(shadowOf(Drafts.app()).peekNextStartedService());

        // Only after the form's attribute fields are filled does submit get past both checks.
        Drafts.fill(form.getAttrList());
        submit.performClick();
        Drafts.awaitUploadStarted();
        assertEquals(main.getString(R.string.tips_create_upload_task_success), Drafts.toast());
        // The first transaction of emp7 with state 1 is taken as the one just created.
        TransactionBean t = TransactionRepository.getByUserNameAndStatus("emp7", 1).get(0);
        // The server itself must have recorded the transaction as CHECKED, not only the app.
        assertEquals("CHECKED", server.transaction(t.getTransactionId()).get("state").getAsString());
        assertTrue(Drafts.current(main) instanceof MineFragment);
        main.findViewById(R.id.rbTabUploading).performClick();
        assertEquals(t.getThem(), Drafts.text(Drafts.rows(main, false).get(0), R.id.tvTitle));
    }

    /** Stops the server on its own thread as soon as the condition holds, while the upload runs. */
    private void cutWhen(final Callable<Boolean> condition) {
        // Captured in a local so that reassigning the server field after a restart cannot change
        // which instance this thread stops.
        final StubServer running = server;
        final long end = System.currentTimeMillis() + 60000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!condition.call() && System.currentTimeMillis() < end) {
                        Thread.yield();
                    }
                } catch (Exception ignored) {
                }
                running.stop();
            }
        }).start();
    }

    @Test
    public void uploadShowsProgressAndResumedUploadsSendEveryUnfinishedFileWhole() throws Exception {
        MainActivity main = Drafts.main();
        TransactionBean t = Drafts.saveDraft(8, 2);
        Map<String, String> md5s = new HashMap<>();
        List<String> paths = new ArrayList<>();
        String original = null;
        String originalStream = null;
        String clip = null;
        for (VideoBean v : VideoRepository.getByTransactionId(t.getId())) {
            paths.add(v.getVideoPath());
            if ("ORIGINAL".equals(v.getType())) {
                original = v.getObjectId();
                originalStream = Drafts.streamMd5(v.getVideoPath());
            } else {
                clip = clip == null ? v.getObjectId() : clip;
                md5s.put(v.getObjectId(), Drafts.md5(v.getVideoPath()));
            }
        }
        final String firstClip = clip;
        final String firstPhoto = PhotoRepository.getByTransactionId(t.getId()).get(0).getObjectId();
        for (PhotoBean p : PhotoRepository.getByTransactionId(t.getId())) {
            paths.add(p.getPhotoPath());
            md5s.put(p.getObjectId(), Drafts.md5(p.getPhotoPath()));
        }
        // Starts the upload of the saved draft from its row's upload button.
        Drafts.rows(main, true).get(0).findViewById(R.id.btnUpload).performClick();
        Drafts.awaitUploadStarted();

        // the server goes away after the original has merged and transcoded, once it holds a block of the first clip
        cutWhen(() -> server.blockProfile(firstClip) != null);
        main.findViewById(R.id.rbTabUploading).performClick();
        final MainActivity shown = main;
        final List<String> states = new ArrayList<>();
        // The callback samples the first Uploading row's state text each time Drafts invokes it,
        // so the progress shown during the run is recorded.
        Drafts.runStartedService(new Runnable() {
            @Override
            public void run() {
                List<View> rows = Drafts.rows(shown, false);
                if (!rows.isEmpty()) {
                    states.add(Drafts.text(rows.get(0), R.id.tvState));
                }
            }
        });
        // The integer part must be 1-9 or two digits, e.g. "(12.3%)Uploading" matches, but a
        // sample showing only "(0.4%)" or "(100.0%)" does not.
        assertTrue(states.toString(), states.toString().matches(".*\\((\\d\\d|[1-9])\\.\\d%\\)Uploading.*"));
        View row = Drafts.rows(main, true).get(0);
        // After the cut the row shows the percentage reached and a failed state, with the button
        // offering to continue.
        assertTrue(Drafts.text(row, R.id.tvState), Drafts.text(row, R.id.tvState).matches("\\(\\d+\\.\\d%\\)Upload failed"));
        assertEquals(main.getString(R.string.btn_continue_upload), Drafts.text(row, R.id.btnUpload));

        // resumed: it sends the clip's missing blocks, then goes away once the first photo has merged
        server = StubServer.start(8360, data);
        // One character per block of the first clip; the code below reads '0' as a block the
        // server lacks, e.g. "1101" gives missing block "2".
        String held = server.blockProfile(firstClip);
        // The original already carries its fops, so it was merged and transcoded before the cut.
        assertNotNull(server.objectInfo(original).get("fops"));
        // The completeness header must be "no" exactly when the profile still lacks a block, and
        // "yes" otherwise.
        assertEquals(held.contains("0") ? "no" : "yes", RetrofitManage.getInstance().create(server.baseUrl(), ApiService.class)
                .headCompleteStatus(firstClip).execute().headers().get("X-Ycore-Blocks-Complete"));
        main = Drafts.relaunch();
        Drafts.awaitUploadStarted();
        // This time the server stops once the first photo exists as an object, so the clip's
        // remaining blocks were sent before it.
        cutWhen(() -> server.objectInfo(firstPhoto) != null);
        Drafts.runStartedService(null);
        List<String> sent = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith("POST /rbu/" + firstClip + "/block/")) {
                // For "POST /rbu/a1/block/3 HTTP/1.1" the fifth "/" piece is "3 HTTP", and its
                // first word is the block number "3".
                sent.add(request.split("/")[4].split(" ")[0]);
            }
        }
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < held.length(); i++) {
            if (held.charAt(i) == '0') {
                missing.add(String.valueOf(i));
            }
        }
        // A list comparison, so the resumed run must have sent exactly the missing blocks, each
        // once, in ascending order, and none it already held.
        assertEquals(missing, sent);

        // resumed again: the second photo, then the commit
        server = StubServer.start(8360, data);
        main = Drafts.relaunch();
        Drafts.awaitUploadStarted();
        Drafts.runStartedService(null);
        main.findViewById(R.id.rbTabUploading).performClick();
        // After the final run nothing remains under Uploading, and the transaction appears under
        // Uploaded.
        assertTrue(Drafts.rows(main, false).isEmpty());
        main.findViewById(R.id.rbTabUploaded).performClick();
        assertEquals(t.getThem(), Drafts.text(Drafts.rows(main, false).get(0), R.id.tvTitle));

        JsonObject tx = server.transaction(t.getTransactionId());
        assertEquals("COMMITTED", tx.get("state").getAsString());
        // One record per clip and photo collected in md5s, plus one for the original, which was
        // left out of that map.
        assertEquals(md5s.size() + 1, tx.getAsJsonObject("committed").getAsJsonArray("records").size());
        for (JsonElement e : tx.getAsJsonObject("committed").getAsJsonArray("records")) {
            String id = e.getAsJsonObject().get("recordID").getAsString();
            if (id.equals(original)) {
                // The original must have been transcoded with this exact fops string, saved under
                // its own id.
                assertEquals("format/mp4/vcodec/copy/saveBucket/vcs_record_original/saveKey/" + id,
                        server.objectInfo(id).get("fops").getAsString());
                // The original is compared by the MD5 of its stream rather than of its bytes.
                assertEquals(originalStream, Drafts.streamMd5(server.objectFile(id).getPath()));
            } else {
                // remove() means each id may match only once, and any id still left fails the
                // isEmpty check below.
                assertEquals(md5s.remove(id), Drafts.md5(server.objectBytes(id)));
            }
        }
        assertTrue(md5s.isEmpty());
        // Every local video and photo file of the draft must be deleted after the commit.
        for (String path : paths) {
            assertFalse(path, new File(path).exists());
        }
    }
}
